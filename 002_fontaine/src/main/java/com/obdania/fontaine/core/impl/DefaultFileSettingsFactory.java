/*
 * Builds the FileTaskSettings for one upload or download task from the application's current
 * settings and the storage platform type. Common values come first: verification flags, notify and
 * wait intervals, and the endpoint override. Block size, factor, parallelism and sequencing then
 * depend on the task kind, and retries and max block count are added last. A null platform type
 * falls back to the StorageConstant limits.
 */
package com.obdania.fontaine.core.impl;

import com.obdania.fontaine.config.CurrentSettings;
import com.obdania.fontaine.constant.StorageConstant;
import com.obdania.fontaine.core.FileTaskInfo;
import com.obdania.fontaine.core.FileTaskSettings;
import com.obdania.fontaine.core.FileTaskSettingsFactory;
import com.obdania.fontaine.enums.StorageServeType;
import com.obdania.fontaine.service.entity.DownloadFileInfo;
import com.obdania.fontaine.service.entity.UploadFileInfo;

import java.time.Duration;

import org.springframework.lang.Nullable;

public class DefaultFileSettingsFactory implements FileTaskSettingsFactory {

    /**
     * Fixed intervals applied to every task: a progress notification every six seconds and a 320
     * ms wait interval.
     */
    private static final Duration DEF_NOTIFY_INTERVAL = Duration.ofSeconds(6);
    private static final Duration DEF_WAIT_TIMEOUT    = Duration.ofMillis(320);

    private final CurrentSettings settings;

    public DefaultFileSettingsFactory(CurrentSettings settings) {
        this.settings = settings;
    }

    @Override
    public FileTaskSettings settings(@Nullable StorageServeType type, FileTaskInfo info) {
        FileTaskSettings settings = defaultSettings(type);
        if (info instanceof UploadFileInfo) {
            // Uploads always use sequencing, while downloads take it from the current settings.
            // The block size is the platform's minimum for that direction.
            settings.setBlockSizeFactor(this.settings.getUploadBlockSizeFactor())
                    .setParallelBlocks(this.settings.getEachFileUploadThreads())
                    .setSequencing(true)
                    .setBlockSize(type == null ? StorageConstant.MIN_BLOCK_SIZE : type.getMinUploadBlockSize());
        } else if (info instanceof DownloadFileInfo) {
            settings.setBlockSizeFactor(this.settings.getDownloadBlockSizeFactor())
                    .setParallelBlocks(this.settings.getEachFileDownloadThreads())
                    .setSequencing(this.settings.isDownloadSequencing())
                    .setBlockSize(type == null ? StorageConstant.MIN_BLOCK_SIZE : type.getMinDownloadBlockSize());
        } else {
            // Any other task kind, including null, is rejected rather than given defaults.
            throw new IllegalArgumentException("unsupported file task: " + (info == null ? "null" : info.getClass()));
        }
        // The max block count comes from getMaxUploadBlockCount for uploads and downloads alike,
        // or from DEF_BLOCK_COUNT when there is no platform.
        return settings.setTaskRetryTime(this.settings.getTaskRetries())
                .setMaxBlockCount(type == null ? StorageConstant.DEF_BLOCK_COUNT : type.getMaxUploadBlockCount())
                ;
    }

    /**
     * default file task settings
     *
     * @param type storage platform type
     * @return default file settings
     */
    private FileTaskSettings defaultSettings(StorageServeType type) {
        FileTaskSettings settings = new FileTaskSettings().setPlatform(type);
        if (type != null) {
            // Only AmazonS3 and AliyunOSS get an endpoint override; other platforms and a null
            // type set none.
            switch (type) {
                case AmazonS3:
                    settings.setEndpointOverride(this.settings.getOverrideS3Endpoint());
                    break;
                case AliyunOSS:
                    settings.setEndpointOverride(this.settings.getOverrideOssEndpoint());
                    break;
                default:
                    break;
            }
        }
        return settings.setSkipVerification(this.settings.isSkipDownloadFileVerification())
                .setTransferringVerification(this.settings.isDownloadTransferringVerification())
                .setNotifyInterval(DEF_NOTIFY_INTERVAL)
                .setWaitInterval(DEF_WAIT_TIMEOUT)
                ;
    }
}
