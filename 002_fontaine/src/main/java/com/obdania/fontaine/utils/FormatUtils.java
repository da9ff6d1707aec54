package com.obdania.fontaine.utils;

import java.util.Locale;

public final class FormatUtils {
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    private FormatUtils() {
    }

    /**
     * @param bytes data size
     * @return size in 1024-based units, e.g. "512B", "1.5MB" (the form DataSizeComparator reads)
     */
    public static String humanReadableSize(long bytes) {
        if (bytes > -1024 && bytes < 1024) {
            return bytes + UNITS[0];
        }
        double value = bytes;
        int unit = 0;
        while (Math.abs(value) >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.ROOT, "%.1f%s", value, UNITS[unit]);
    }

    /**
     * @param seconds remaining seconds
     * @return HH:mm:ss, "--:--:--" when unknown (negative)
     */
    public static String remainsTimeFormat(long seconds) {
        if (seconds < 0) {
            return "--:--:--";
        }
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
    }
}
