/*
 * Upload-side task info. It adds the storage provider's multipart upload id and the server's task
 * id to FileTaskInfo. Each setter passes the old and new values to beforePropertyUpdate before
 * assigning. The info file sits next to the client path with a ".upload" suffix.
 */
package com.obdania.fontaine.service.entity;

import com.obdania.fontaine.core.FileTaskInfo;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.File;

public class UploadFileInfo extends FileTaskInfo {

    /**
     * multipart upload id of the storage provider
     */
    private String uploadId;
    /**
     * upload task id of the server
     */
    private String taskId;

    public String getUploadId() {
        return uploadId;
    }

    public UploadFileInfo setUploadId(String uploadId) {
        beforePropertyUpdate(this.uploadId, uploadId);
        this.uploadId = uploadId;
        return this;
    }

    public String getTaskId() {
        return taskId;
    }

    public UploadFileInfo setTaskId(String taskId) {
        beforePropertyUpdate(this.taskId, taskId);
        this.taskId = taskId;
        return this;
    }

    @JsonIgnore
    @Override
    public File getInfoFile() {
        return new File(getClientPath() + ".upload");
    }

    @JsonIgnore
    @Override
    public String getRecordId() {
        // File id 42 in batch abc gives "42(abc)".
        return String.format("%d(%s)", getFileId(), getBatchId());
    }
}
