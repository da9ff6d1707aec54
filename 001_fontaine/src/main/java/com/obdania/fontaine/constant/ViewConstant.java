/*
 * Holds a single shared view constant, RESIZE_FIRE_WIDTH, set to 5.
 */
package com.obdania.fontaine.constant;

public class ViewConstant {

    public static final int RESIZE_FIRE_WIDTH = 5;

}
