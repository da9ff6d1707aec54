/*
 * A single file download task built on FileTaskInfo, adding a delivery id, a URL, a completion
 * callback and a skip-if-exists flag. It derives its info file and record id from inherited
 * fields.
 */
package com.obdania.fontaine.service.entity;

import com.obdania.fontaine.core.FileTaskInfo;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.File;
import java.util.function.Consumer;

public class DownloadFileInfo extends FileTaskInfo {

    private String deliveryId;
    /**
     * Marked transient, so Java serialization leaves url, onFinished and skipIfExist out.
     */
    private transient String url;
    private transient Consumer<File> onFinished;
    private transient boolean skipIfExist = false;

    public String getDeliveryId() {
        return deliveryId;
    }

    public DownloadFileInfo setDeliveryId(String deliveryId) {
        // The old and new ids go to the inherited beforePropertyUpdate hook before the field
        // changes, so the hook still sees the previous value.
        beforePropertyUpdate(this.deliveryId, deliveryId);
        this.deliveryId = deliveryId;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public DownloadFileInfo setUrl(String url) {
        this.url = url;
        return this;
    }

    public Consumer<File> getOnFinished() {
        return onFinished;
    }

    public DownloadFileInfo setOnFinished(Consumer<File> onFinished) {
        this.onFinished = onFinished;
        return this;
    }

    public boolean isSkipIfExist() {
        return skipIfExist;
    }

    public DownloadFileInfo setSkipIfExist(boolean skipIfExist) {
        this.skipIfExist = skipIfExist;
        return this;
    }

    @JsonIgnore
    @Override
    public File getInfoFile() {
        // Appends ".download" to the client path, so /data/a.txt gives /data/a.txt.download;
        // @JsonIgnore keeps this out of JSON.
        return new File(getClientPath() + ".download");
    }

    @JsonIgnore
    @Override
    public String getRecordId() {
        // Joins the file id and batch id, so 42 and b7 give "42(b7)".
        return String.format("%d(%s)", getFileId(), getBatchId());
    }
}
