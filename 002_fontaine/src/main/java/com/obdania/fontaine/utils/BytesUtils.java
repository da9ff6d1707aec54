/*
 * Strips trailing zero bytes and returns a shorter copy, or the same array when the last byte is
 * non-zero; an all-zero array becomes empty.
 */
package com.obdania.fontaine.utils;

public class BytesUtils {
    public static byte[] trimBytes(byte[] data) {
        int limit = data.length;
        for (int i = data.length - 1; i >= 0; i--) {
            int b = data[i];
            if (b == 0) {
                limit = i;
            } else {
                break;
            }
        }
        if (limit < data.length) {
            byte[] subData = new byte[limit];
            System.arraycopy(data, 0, subData, 0, limit);
            return subData;
        }
        return data;
    }
}
