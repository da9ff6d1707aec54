/*
 * Orders arbitrary objects by one named value read from each, looked up by reflection at every
 * comparison as a Map entry, a no-argument getter or a field. The property name and the numeric
 * flag are JavaFX properties, so both can be set from FXML or bound, and they take effect on the
 * next compare call. Null objects and null values sort first. A pair whose value cannot be read
 * through reflection counts as equal.
 */
package com.obdania.fontaine.controls;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.springframework.util.ReflectionUtils;
import org.springframework.util.StringUtils;

/**
 * PropertyComparator: 按照某个属性进行排序
 */
public class PropertyComparator implements Comparator<Object> {

    /**
     * Empty or null means each object is compared as itself rather than by one of its values.
     */
    private final StringProperty property = new SimpleStringProperty();
    private final BooleanProperty number = new SimpleBooleanProperty();

    public String getProperty() {
        return property.get();
    }

    public StringProperty propertyProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property.set(property);
    }

    public boolean isNumber() {
        return number.get();
    }

    public BooleanProperty numberProperty() {
        return number;
    }

    public void setNumber(boolean number) {
        this.number.set(number);
    }

    @Override
    public int compare(Object o1, Object o2) {
        try {
            Object v1 = (o1 == null ? null : getPropertyValue(o1, getProperty()));
            Object v2 = (o2 == null ? null : getPropertyValue(o2, getProperty()));
            // Null values rank below any non-null value, and two nulls compare equal.
            if (v1 != null) {
                if (v1.equals(v2)) {
                    return 0;
                }
                if (v2 != null) {
                    // Numeric mode compares parsed doubles, so "10" follows "9". If either side
                    // does not parse, the code falls through to text order, where "10" precedes
                    // "9".
                    if (isNumber()) {
                        try {
                            double d1 = Double.parseDouble(v1.toString());
                            double d2 = Double.parseDouble(v2.toString());
                            return Double.compare(d1, d2);
                        } catch (Exception e) {
                        }
                    }
                    return v1.toString().compareTo(v2.toString());
                } else {
                    return 1;
                }
            } else {
                return v2 == null ? 0 : -1;
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
            // A getter that throws or cannot be accessed leaves the pair unordered instead of
            // failing the whole sort.
            return 0;
        }
    }

    /**
     * 读取属性值
     *
     * @param source   目标对象
     * @param property key for Map or Javabean's property
     * @return 值
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    private Object getPropertyValue(Object source, String property)
            throws IllegalAccessException, InvocationTargetException {
        if (StringUtils.isEmpty(property)) {
            return source;
        } else if (source instanceof Map) {
            return ((Map) source).get(property);
        }
        // For property "size" this looks up a no-argument getSize() on the class or its
        // superclasses. Only the "get" prefix is tried, and a field of the same name is the
        // fallback.
        String name = "get" + StringUtils.capitalize(property);
        Method method = ReflectionUtils.findMethod(source.getClass(), name);
        if (method != null) {
            method.setAccessible(true);
            return method.invoke(source);
        } else {
            Field field = ReflectionUtils.findField(source.getClass(), property);
            if (field != null) {
                field.setAccessible(true);
                return field.get(source);
            }
        }
        return null;
    }

}
