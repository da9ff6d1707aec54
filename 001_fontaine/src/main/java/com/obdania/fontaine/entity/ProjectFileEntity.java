/*
 * Adapts a DeliveryFileItem from the service layer into a selectable table row, reading most
 * columns straight from the wrapped item. Items whose storage type equals FileStorageType.TYPE_DIR
 * count as folders: they are parent rows and show "--" for size and download count. The creator
 * name is not read from the item; it is set separately through the chained setter. The tooltip
 * joins the item's path with its name.
 */
package com.obdania.fontaine.entity;

import com.obdania.fontaine.constant.FileStorageType;
import com.obdania.fontaine.service.entity.DeliveryFileItem;

import java.nio.file.Paths;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectFileEntity implements TableItemEntity {

    private final static Logger log = LoggerFactory.getLogger(ProjectFileEntity.class);
    private final BooleanProperty selected = new SimpleBooleanProperty(false);
    private final DeliveryFileItem fileItem;
    private String createUser;

    public ProjectFileEntity(DeliveryFileItem fileItem) {
        this.fileItem = fileItem;
    }

    public DeliveryFileItem getFileItem() {
        return fileItem;
    }

    public Integer getStorageType() {
        return fileItem.getStorageType();
    }

    public Integer getProjectId() {
        return fileItem.getProjectId();
    }

    public Long getFileId() {
        return fileItem.getFileId();
    }

    public Long getParentFileId() {
        return fileItem.getParentId();
    }

    @Override
    public String getName() {
        return fileItem.getName();
    }

    public String getFileSize() {
        // storage type 4 is a folder
        if (fileItem.getStorageType() == FileStorageType.TYPE_DIR)
            return "--";
        return String.valueOf(fileItem.getFileSize());
    }

    /**
     * Uses the same folder test as getFileSize, so folders show "--" in both columns.
     */
    public String getDownloadCount() {
        if (fileItem.getStorageType() == FileStorageType.TYPE_DIR)
            return "--";
        return String.valueOf(fileItem.getDownloadCount());
    }

    public Long getUpdateTime() {
        return fileItem.getUpdateTime();
    }

    public Integer getStatus() {
        return fileItem.getStatus();
    }

    public String getCreateUser() {
        return createUser;
    }

    public ProjectFileEntity setCreateUser(String createUser) {
        this.createUser = createUser;
        return this;
    }

    @Override
    public BooleanProperty selectedProperty() {
        return selected;
    }

    @Override
    public boolean isParent() {
        return getStorageType() == FileStorageType.TYPE_DIR;
    }

    @Override
    public String tooltip() {
        try {
            // Paths.get throws for a null path or one the file system rejects, and resolve throws
            // for a null name. Any such case drops into the catch below.
            return Paths.get(fileItem.getPath()).resolve(fileItem.getName()).toString();
        } catch (Exception e) {
            // The exception is passed after the four placeholders, so SLF4J logs its stack trace
            // as well as the message.
            log.error("Error read file path, file={}, project={}, path={}, name={}",
                    fileItem.getFileId(), fileItem.getProjectId(), fileItem.getPath(), fileItem.getName(), e);
            // Plain concatenation is used here: path "a/b" and name "c.txt" give "a/bc.txt", and a
            // null path prints as "null".
            return fileItem.getPath() + getName();
        }
    }
}
