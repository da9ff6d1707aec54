/*
 * Holds one batch of file tasks on top of BatchFileTaskInfo, typed with String, and adds a batch
 * name, root, record type, mark and handle, all set through chained setters. Jackson builds it
 * through the type-only constructor and then fills the other properties. getStatus reduces the
 * statuses of the batch's files to one value for the whole batch.
 */
package com.obdania.fontaine.service.entity;

import com.obdania.fontaine.constant.BatchRecordType;
import com.obdania.fontaine.core.BatchFileTaskInfo;
import com.obdania.fontaine.core.FileTaskInfo;
import com.obdania.fontaine.core.FileTaskStatus;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class BatchFileEntity extends BatchFileTaskInfo<String> {

    private String batchName;
    private String root;
    private BatchRecordType type;

    private String mark;
    private String handle;

    /**
     * type is the only creator property, so JSON without a "type" field yields a null type, while
     * the other fields arrive through the setters.
     */
    @JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
    public BatchFileEntity(@JsonProperty("type") BatchRecordType type) {
        this.type = type;
    }

    public String getBatchName() {
        return batchName;
    }

    public BatchFileEntity setBatchName(String batchName) {
        this.batchName = batchName;
        return this;
    }

    public String getRoot() {
        return root;
    }

    public BatchFileEntity setRoot(String root) {
        this.root = root;
        return this;
    }

    public BatchRecordType getType() {
        return type;
    }

    public BatchFileEntity setType(BatchRecordType type) {
        this.type = type;
        return this;
    }

    public String getMark() {
        return mark;
    }

    public BatchFileEntity setMark(String mark) {
        this.mark = mark;
        return this;
    }

    public String getHandle() {
        return handle;
    }

    public BatchFileEntity setHandle(String handle) {
        this.handle = handle;
        return this;
    }

    /**
     * A null or empty file list counts as FINISHED. Otherwise each file's status is collected and
     * sorted with StatusComparator, and the first is returned. With files in two different
     * statuses, the batch reports whichever one the comparator puts ahead.
     */
    public int getStatus() {
        if (null == getFiles()) return FileTaskStatus.FINISHED;
        final List<Integer> statuses = new ArrayList<>();
        for (FileTaskInfo fileTaskInfo : getFiles()) {
            statuses.add(fileTaskInfo.getStatus());
        }
        if (statuses.isEmpty()) return FileTaskStatus.FINISHED;
        statuses.sort(new FileTaskStatus.StatusComparator());
        return statuses.get(0);
    }
}
