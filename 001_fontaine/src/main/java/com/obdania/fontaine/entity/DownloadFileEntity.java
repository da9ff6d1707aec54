/*
 * Holds one file row of the download table. Each setter returns the entity so calls can be
 * chained, and the name is also used as the tooltip text. A file row always reports a file count
 * of the text "1", while the project fields carry the project name and id given to it.
 */
package com.obdania.fontaine.entity;

import java.util.ResourceBundle;

public class DownloadFileEntity extends DownloadTableItemEntity {

    private Long fileId;
    private String name;
    private String projectName;
    private Integer projectId;

    public Long getFileId() {
        return fileId;
    }

    public DownloadFileEntity setFileId(Long fileId) {
        this.fileId = fileId;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String tooltip() {
        return getName();
    }

    public DownloadFileEntity setName(String name) {
        this.name = name;
        return this;
    }

    public String getProjectName() {
        return projectName;
    }

    public DownloadFileEntity setProjectName(String projectName) {
        this.projectName = projectName;
        return this;
    }

    public Integer getProjectId() {
        return projectId;
    }

    public DownloadFileEntity setProjectId(Integer projectId) {
        this.projectId = projectId;
        return this;
    }

    /**
     * Returns text, not a number, so this row yields the literal "1" where a record row returns an
     * int read from its property.
     */
    public String getFileCount() {
        return "1";
    }

    private String recordId;

    public String getRecordId() {
        return recordId;
    }

    public DownloadFileEntity setRecordId(String recordId) {
        this.recordId = recordId;
        return this;
    }

    public ResourceBundle resource;

}
