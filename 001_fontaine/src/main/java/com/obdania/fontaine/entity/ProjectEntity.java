/*
 * Wraps a ProjectItem from the service layer as a selectable parent row of the project table,
 * passing id, name and creator lookups through to it. Selection is a JavaFX BooleanProperty that
 * starts false. Columns with no project-level value return placeholders: null for file size and
 * "--" for download count.
 */
package com.obdania.fontaine.entity;

import com.obdania.fontaine.service.entity.ProjectItem;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

public class ProjectEntity implements TableItemEntity {

    private final BooleanProperty selected = new SimpleBooleanProperty(false);
    private final ProjectItem projectItem;

    public ProjectEntity(ProjectItem projectItem) {
        this.projectItem = projectItem;
    }

    public ProjectItem getProjectItem() {
        return projectItem;
    }

    @Override
    public BooleanProperty selectedProperty() {
        return selected;
    }

    public Integer getProjectId() {
        return projectItem.getProjectId();
    }

    public String getProjectName() {
        return projectItem.getProjectName();
    }

    public String getCreateUser() {
        return projectItem.getCreateUser();
    }

    public Long getFileSize() {
        return null;
    }

    public String getDownloadCount() {
        return "--";
    }

    @Override
    public String getName() {
        return getProjectName();
    }

    /**
     * Falls back to the creation time when the update time is null or not positive. For example,
     * an update time of 0 with a creation time of 500 gives 500.
     */
    public Long getUpdateTime() {
        if (projectItem.getUpdateTime() == null || projectItem.getUpdateTime() <= 0)
            return projectItem.getCreateTime();
        return projectItem.getUpdateTime();
    }

    @Override
    public boolean isParent() {
        return true;
    }

    @Override
    public String tooltip() {
        return getName();
    }
}
