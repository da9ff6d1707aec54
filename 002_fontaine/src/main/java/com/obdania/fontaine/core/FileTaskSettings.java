/*
 * Holds the transfer settings of one file task; Lombok generates getters and setters, and the
 * setters return the object so calls chain. Unset fields keep Java's zero, false or null.
 */
package com.obdania.fontaine.core;

import com.obdania.fontaine.enums.StorageServeType;

import java.time.Duration;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Per-task transfer settings; created for each task by a {@link FileTaskSettingsFactory}.
 */
@Getter
@Setter
@Accessors(chain = true)
public class FileTaskSettings {
    private StorageServeType platform;
    private String endpointOverride;
    private boolean skipVerification;
    private boolean transferringVerification;
    private Duration notifyInterval;
    private Duration waitInterval;
    private int blockSizeFactor;
    private int parallelBlocks;
    private boolean sequencing;
    /**
     * minimum block size
     */
    private int blockSize;
    private int taskRetryTime;
    private int maxBlockCount;
}
