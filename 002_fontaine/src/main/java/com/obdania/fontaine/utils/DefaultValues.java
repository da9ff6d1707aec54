/*
 * Maps each of the eight primitive classes to a zero-like boxed value in an unmodifiable map built
 * when the class loads. get returns null for every non-primitive type, wrappers such as
 * Integer.class included.
 */
package com.obdania.fontaine.utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 默认值
 *
 */
public class DefaultValues {
    private static final Map<Class<?>, Object> values;

    static {
        Map<Class<?>, Object> map = new HashMap<>();
        map.put(int.class, 0);
        map.put(short.class, (short) 0);
        map.put(long.class, (long) 0);
        map.put(byte.class, (byte) 0);
        map.put(boolean.class, false);
        map.put(char.class, ' ');
        map.put(double.class, 0d);
        map.put(float.class, 0f);
        values = Collections.unmodifiableMap(map);
    }

    /**
     * 基础类型默认值
     *
     * @param type type
     * @return 默认值
     */
    public static Object get(Class<?> type) {
        if (type.isPrimitive()) {
            return values.get(type);
        }
        return null;
    }
}
