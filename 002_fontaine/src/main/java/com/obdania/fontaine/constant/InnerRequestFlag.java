/*
 * Holds one header-name constant, the flag for requests that skip auth.
 */
package com.obdania.fontaine.constant;

public final class InnerRequestFlag {
    public final static String HEADER_SKIP_AUTH = "@SKIP-AUTH";
}
