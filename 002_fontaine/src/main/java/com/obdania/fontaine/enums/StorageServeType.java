/*
 * Lists the supported object storage services, each with fixed transfer limits: minimum download
 * and upload block sizes in bytes, a maximum upload block count and a v2 support flag.
 */
package com.obdania.fontaine.enums;

import org.springframework.util.unit.DataSize;

public enum StorageServeType {

    /**
     * Every service uses 8 MiB blocks and at most 8000 upload blocks, so blocks of the minimum
     * size cover up to 8 MiB × 8000 = 62.5 GiB; only AmazonS3 and OBS set the v2 flag.
     */
    AmazonS3(DataSize.ofMegabytes(8).toBytes(), DataSize.ofMegabytes(8).toBytes(), 8000, true),
    MinIO(DataSize.ofMegabytes(8).toBytes(), DataSize.ofMegabytes(8).toBytes(), 8000, false),
    OBS(DataSize.ofMegabytes(8).toBytes(), DataSize.ofMegabytes(8).toBytes(), 8000, true),
    AliyunOSS(DataSize.ofMegabytes(8).toBytes(), DataSize.ofMegabytes(8).toBytes(), 8000, false),
    ;

    private final int minDownloadBlockSize;
    private final int minUploadBlockSize;
    private final int maxUploadBlockCount;
    private final boolean v2support;

    StorageServeType(long minDownloadBlockSize,
                     long minUploadBlockSize,
                     int maxUploadBlockCount,
                     boolean v2support) {
        // DataSize hands the byte counts over as long and they are narrowed to int, so a size
        // above Integer.MAX_VALUE (about 2 GiB) would wrap; 8 MiB is 8,388,608 and fits.
        this.minDownloadBlockSize = (int) minDownloadBlockSize;
        this.minUploadBlockSize = (int) minUploadBlockSize;
        this.maxUploadBlockCount = maxUploadBlockCount;
        this.v2support = v2support;
    }

    public int getMinDownloadBlockSize() {
        return minDownloadBlockSize;
    }

    public int getMinUploadBlockSize() {
        return minUploadBlockSize;
    }

    public int getMaxUploadBlockCount() {
        return maxUploadBlockCount;
    }

    public boolean isV2support() {
        return v2support;
    }
}
