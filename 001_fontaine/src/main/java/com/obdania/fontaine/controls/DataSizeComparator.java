/*
 * Orders data-size strings such as "1.5KB" or "900B" by their byte count. Strings that are null,
 * empty or not starting with a digit fall back to lexicographic order, with null read as "".
 * Otherwise the unit suffix is split off and resolved through Spring's DataUnit, and the number is
 * scaled by the bytes in one such unit.
 */
package com.obdania.fontaine.controls;

import java.util.Comparator;

import org.springframework.util.unit.DataSize;
import org.springframework.util.unit.DataUnit;

public class DataSizeComparator implements Comparator<String> {

    @Override
    public int compare(String o1, String o2) {
        if (o1 == null || o2 == null || o1.isEmpty() || o2.isEmpty() || notStartWithDigit(o1) || notStartWithDigit(o2)) {
            if (o1 == null) o1 = "";
            if (o2 == null) o2 = "";
            return o1.compareTo(o2);
        }

        String unit1 = unit(o1), unit2 = unit(o2);
        DataUnit dataUnit1 = DataUnit.fromSuffix(unit1),
                dataUnit2 = DataUnit.fromSuffix(unit2);

        String value1 = o1.substring(0, o1.length() - unit1.length()),
                value2 = o2.substring(0, o2.length() - unit2.length());

        double data1 = Double.parseDouble(value1), data2 = Double.parseDouble(value2);

        // Example: "1KB" against "900B" compares 1 * 1024 = 1024 with 900 * 1 = 900, so the result
        // is positive.
        return Double.compare(
                data1 * DataSize.of(1, dataUnit1).toBytes(),
                data2 * DataSize.of(1, dataUnit2).toBytes());
    }

    private boolean notStartWithDigit(String c) {
        return !Character.isDigit(c.charAt(0));
    }

    // Collects the trailing non-digit characters, i.e. the unit suffix
    private String unit(String data) {
        char[] chars = data.toCharArray();
        StringBuilder sb = new StringBuilder();
        // The loop stops before index 0, so the first character never joins the suffix and the
        // numeric part keeps at least one character.
        for (int i = chars.length - 1; i > 0; i--) {
            if (Character.isDigit(chars[i]))
                break;
            sb.insert(0, chars[i]);
        }

        return sb.toString();
    }
}
