/*
 * Integer timeout values for download reads, connections and requests; their unit is set by the
 * code that reads them.
 */
package com.obdania.fontaine.constant;

public class DownloadConstant {
    public static final int READ_TIMEOUT = 180000;

    public static final int CONNECTION_TIMEOUT = 60000;

    public static final int REQUEST_TIMEOUT = 45000;
}
