/*
 * Holds a batch's id, its file list and a running time, and keeps a dirty flag that is set when
 * the running time changes and cleared only by clearDirty. Equality and hashing use only the batch
 * id.
 */
package com.obdania.fontaine.core;

import java.util.List;
import java.util.Objects;

public class BatchFileTaskInfo<T> {

    private T batchId;

    private List<? extends FileTaskInfo> files;

    private volatile long runningTime;

    /**
     * Transient, so Java serialization leaves it out; the running-time setters set it and only
     * clearDirty resets it.
     */
    private transient volatile boolean dirty;


    public T getBatchId() {
        return batchId;
    }

    public BatchFileTaskInfo<T> setBatchId(T batchId) {
        this.batchId = batchId;
        return this;
    }

    /**
     * The cast is unchecked: the caller picks V, and a wrong pick shows up only as a
     * ClassCastException when an element is read.
     */
    @SuppressWarnings("unchecked")
    public <V extends FileTaskInfo> List<V> getFiles() {
        return (List<V>) files;
    }

    public <V extends FileTaskInfo> BatchFileTaskInfo<T> setFiles(List<V> files) {
        this.files = files;
        return this;
    }

    public long getRunningTime() {
        return runningTime;
    }

    public <V extends FileTaskInfo> BatchFileTaskInfo<T> setRunningTime(long runningTime) {
        // Once set, the flag stays set even if a later call restores the old value; setting 5 over
        // 5 leaves it clean, 7 over 5 sets it.
        if (!dirty) {
            dirty = !Objects.equals(this.runningTime, runningTime);
        }
        this.runningTime = runningTime;
        return this;
    }

    public synchronized <V extends FileTaskInfo> BatchFileTaskInfo<T> addRunningTime(long runningTime) {
        // Zero or negative amounts are ignored and leave the flag alone; synchronized so
        // concurrent calls to this method do not lose additions to the volatile field.
        if (runningTime > 0) {
            dirty = true;
            this.runningTime += runningTime;
        }
        return this;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void clearDirty() {
        this.dirty = false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BatchFileTaskInfo<?> that = (BatchFileTaskInfo<?>) o;
        return Objects.equals(batchId, that.batchId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(batchId);
    }
}
