package com.obdania.fontaine.core;

import com.obdania.fontaine.enums.StorageServeType;

import org.springframework.lang.Nullable;

@FunctionalInterface
public interface FileTaskSettingsFactory {

    /**
     * @param type storage platform, null for URL or zero-size files
     * @param info the file task
     * @return new settings for the task
     */
    FileTaskSettings settings(@Nullable StorageServeType type, FileTaskInfo info);
}
