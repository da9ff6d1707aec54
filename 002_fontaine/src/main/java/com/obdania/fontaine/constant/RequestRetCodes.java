/*
 * Holds the server return code that credential resolution turns into a PermissionDeniedException.
 */
package com.obdania.fontaine.constant;

public class RequestRetCodes {

    public final static int NO_PERMISSION = 201001003;

}
