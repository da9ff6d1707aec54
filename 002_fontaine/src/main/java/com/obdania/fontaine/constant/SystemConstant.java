/*
 * Shared timeouts, retry limits and intervals, client-version header names and the endpoint
 * protocol. The non-final fields can be reassigned at runtime.
 */
package com.obdania.fontaine.constant;

import java.time.Duration;

public class SystemConstant {
    public static final Duration TIMEOUT_CONNECT = Duration.ofSeconds(10);
    public static final Duration TIMEOUT_READ = Duration.ofSeconds(30);

    /**
     * Converted once to milliseconds, so 10 seconds becomes 10000.
     */
    public static long DB_SAVER_DELAY = Duration.ofSeconds(10).toMillis();

    public static final String HEADER_GUI_VERSION_TAG = "Client-Version-Tag";
    public static final String HEADER_GUI_VERSION_BUILD = "Client-Version";
    public static final String HEADER_GUI_VERSION = "CLV-MC";

    public static int MAX_RETRY = 6;

    public static Duration RETRY_MIN_INTERVAL = Duration.ofMillis(600);
    public static Duration RETRY_MAX_INTERVAL = Duration.ofSeconds(2);

    public static long THREAD_WAIT_MS = 1000L;

    //region: endpoint
    public static final String _ENDPOINT_PROTOCOL_NORMAL = "http";
    public static final String _ENDPOINT_PROTOCOL_SSL = "https";

    /**
     * Defaults to plain http. StorageConstant reads it only when its own class loads, so a later
     * change does not reach DEF_OSS_ENDPOINT.
     */
    public static String ENDPOINT_PROTOCOL = _ENDPOINT_PROTOCOL_NORMAL;
    //endregion
}
