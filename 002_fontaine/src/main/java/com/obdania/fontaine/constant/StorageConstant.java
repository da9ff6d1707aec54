/*
 * Mutable static defaults for storage endpoints, download threads and buffer sizes. Sizes are
 * megabytes cast to int bytes; for example, 8 MB gives 8388608.
 */
package com.obdania.fontaine.constant;

import org.springframework.util.unit.DataSize;

public class StorageConstant {
    /**
     * Built once when this class loads, so later changes to ENDPOINT_PROTOCOL do not alter it.
     */
    public static String DEF_OSS_ENDPOINT = SystemConstant.ENDPOINT_PROTOCOL + "://oss-cn-shenzhen.aliyuncs.com";
    public static String DEF_S3_ENDPOINT = "us-east-1";

    public static int DEF_MAX_DOWNLOAD_THREADS = 3;

    public static int MIN_BLOCK_SIZE = (int) DataSize.ofMegabytes(8).toBytes();
    public static int DEF_BUFFER_SIZE = (int) DataSize.ofMegabytes(5).toBytes();
    public static int READ_BUFFER_SIZE = (int) DataSize.ofMegabytes(16).toBytes();
    public static int DEF_BLOCK_COUNT = 1000;
}
