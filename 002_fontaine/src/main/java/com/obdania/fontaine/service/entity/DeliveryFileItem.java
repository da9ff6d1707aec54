/*
 * Describes one file in a project's delivery listing, the item type that deliveryFileList and
 * readProjectDeliveryFilesFromCache return. Every setter returns this, so the fields can be set in
 * one chain. All numeric fields are primitives, so any left unset read as 0 rather than null.
 */
package com.obdania.fontaine.service.entity;

public class DeliveryFileItem {
    /**
     * fileId is a primitive long, so an item built without setFileId reports id 0, which cannot be
     * told apart from a real id 0.
     */
    private long fileId;
    private String name;
    private String key;
    private int storageType;
    private long fileSize;
    private String path;
    private int projectId;
    private long parentId;
    private int createUserId;
    private String suffix;
    private int downloadCount;
    private int status;
    /**
     * createTime and updateTime are raw long values, stored and returned with no unit or
     * conversion applied here.
     */
    private long createTime;
    private long updateTime;
    /**
     * deliveryId is a String, the same type as the deliveryId carried by DownloadFileInfo download
     * tasks.
     */
    private String deliveryId;

    public long getFileId() {
        return fileId;
    }

    /**
     * Fluent setters like this one let a caller write new
     * DeliveryFileItem().setFileId(7).setName("a") as one expression.
     */
    public DeliveryFileItem setFileId(long fileId) {
        this.fileId = fileId;
        return this;
    }

    public String getName() {
        return name;
    }

    public DeliveryFileItem setName(String name) {
        this.name = name;
        return this;
    }

    public String getKey() {
        return key;
    }

    public DeliveryFileItem setKey(String key) {
        this.key = key;
        return this;
    }

    public int getStorageType() {
        return storageType;
    }

    public DeliveryFileItem setStorageType(int storageType) {
        this.storageType = storageType;
        return this;
    }

    public long getFileSize() {
        return fileSize;
    }

    public DeliveryFileItem setFileSize(long fileSize) {
        this.fileSize = fileSize;
        return this;
    }

    public String getPath() {
        return path;
    }

    public DeliveryFileItem setPath(String path) {
        this.path = path;
        return this;
    }

    public int getProjectId() {
        return projectId;
    }

    public DeliveryFileItem setProjectId(int projectId) {
        this.projectId = projectId;
        return this;
    }

    public long getParentId() {
        return parentId;
    }

    public DeliveryFileItem setParentId(long parentId) {
        this.parentId = parentId;
        return this;
    }

    public int getCreateUserId() {
        return createUserId;
    }

    public DeliveryFileItem setCreateUserId(int createUserId) {
        this.createUserId = createUserId;
        return this;
    }

    public String getSuffix() {
        return suffix;
    }

    public DeliveryFileItem setSuffix(String suffix) {
        this.suffix = suffix;
        return this;
    }

    public int getDownloadCount() {
        return downloadCount;
    }

    public DeliveryFileItem setDownloadCount(int downloadCount) {
        this.downloadCount = downloadCount;
        return this;
    }

    public int getStatus() {
        return status;
    }

    public DeliveryFileItem setStatus(int status) {
        this.status = status;
        return this;
    }

    public long getCreateTime() {
        return createTime;
    }

    public DeliveryFileItem setCreateTime(long createTime) {
        this.createTime = createTime;
        return this;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public DeliveryFileItem setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
        return this;
    }

    public String getDeliveryId() {
        return deliveryId;
    }

    public DeliveryFileItem setDeliveryId(String deliveryId) {
        this.deliveryId = deliveryId;
        return this;
    }

    /**
     * Prints only fileId, name, storageType, path, projectId and parentId, leaving out key, size,
     * suffix, counts, status, times and deliveryId. Two items that differ only in the omitted
     * fields therefore print the same. A null name or path prints as name='null' inside the
     * quotes.
     */
    @Override
    public String toString() {
        return "File{" +
                "fileId=" + fileId +
                ", name='" + name + '\'' +
                ", storageType=" + storageType +
                ", path='" + path + '\'' +
                ", projectId=" + projectId +
                ", parentId=" + parentId +
                '}';
    }
}
