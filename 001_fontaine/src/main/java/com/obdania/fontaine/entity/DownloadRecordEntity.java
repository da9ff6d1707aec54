/*
 * Represents a download record as a parent row of the download table. Its name doubles as the
 * tooltip, and its project name is fixed as "--". Its file count lives in a JavaFX
 * IntegerProperty, so anything bound to it sees each change made through setFileCount.
 */
package com.obdania.fontaine.entity;

import java.util.ResourceBundle;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;

public class DownloadRecordEntity extends DownloadTableItemEntity {


    private String id;
    private String name;
    /**
     * Starts at 0. getFileCount, setFileCount and fileCountProperty all go through this one
     * property instance.
     */
    private final IntegerProperty fileCount = new SimpleIntegerProperty(0);

    public String getId() {
        return id;
    }

    public DownloadRecordEntity setId(String id) {
        this.id = id;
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

    public DownloadRecordEntity setName(String name) {
        this.name = name;
        return this;
    }

    public String getProjectName() {
        return "--";
    }

    public int getFileCount() {
        return fileCount.get();
    }

    public IntegerProperty fileCountProperty() {
        return fileCount;
    }

    public void setFileCount(int fileCount) {
        this.fileCount.set(fileCount);
    }

    @Override
    public boolean isParent() {
        return true;
    }

    public ResourceBundle resource;

    /**
     * Prints only id and name; the file count is left out.
     */
    @Override
    public String toString() {
        return "Record{" +
                "id=" + id +
                ", name='" + name + '\'' +
                '}';
    }
}
