/*
 * Holds the observable state of one row in a download table. Selection, status, error text, sizes,
 * speed and remaining time are JavaFX properties that columns can bind to. Directory and
 * timestamps are plain fields with chainable setters. Speed can be set directly or through
 * pushAvgSpeed, which runs each sample through a per-row moving average before it reaches the
 * property.
 */
package com.obdania.fontaine.entity;

import com.obdania.fontaine.download.SpeedAvg;

import java.time.Duration;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * A row of the downloading and transferred tables: a download record or one of its files.
 */
public abstract class DownloadTableItemEntity implements TableItemEntity {

    /**
     * The check-box cells bind to this property both ways when a column serves it; it starts
     * unchecked.
     */
    private final BooleanProperty selected = new SimpleBooleanProperty(false);
    private final IntegerProperty status = new SimpleIntegerProperty(0);
    private final StringProperty errMsg = new SimpleStringProperty("");
    private final LongProperty totalSize = new SimpleLongProperty(0);
    private final LongProperty downloadSize = new SimpleLongProperty(0);
    private final LongProperty speed = new SimpleLongProperty(0);
    private final IntegerProperty remainsSeconds = new SimpleIntegerProperty(0);
    /**
     * The averaging window covers ten seconds and belongs to this row alone, so samples pushed for
     * one row never mix with another's.
     */
    private final SpeedAvg speedAvg = new SpeedAvg(Duration.ofSeconds(10));
    /**
     * Plain fields, not properties: a cell showing them does not refresh on its own when they
     * change.
     */
    private String dir;
    private long createTime;
    private long updateTime;

    @Override
    public BooleanProperty selectedProperty() {
        return selected;
    }

    public int getStatus() {
        return status.get();
    }

    public IntegerProperty statusProperty() {
        return status;
    }

    public void setStatus(int status) {
        this.status.set(status);
    }

    public String getErrMsg() {
        return errMsg.get();
    }

    public StringProperty errMsgProperty() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg.set(errMsg);
    }

    public long getTotalSize() {
        return totalSize.get();
    }

    public LongProperty totalSizeProperty() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize.set(totalSize);
    }

    public long getDownloadSize() {
        return downloadSize.get();
    }

    public LongProperty downloadSizeProperty() {
        return downloadSize;
    }

    public void setDownloadSize(long downloadSize) {
        this.downloadSize.set(downloadSize);
    }

    public long getSpeed() {
        return speed.get();
    }

    public LongProperty speedProperty() {
        return speed;
    }

    public void setSpeed(long speed) {
        this.speed.set(speed);
    }

    /**
     * Set the speed smoothed over the last pushed values: a pause in the reports does not drop it to 0 at once.
     */
    public void pushAvgSpeed(long speed) {
        // Each call pushes one sample and stores the value the averager returns, so the speed
        // property changes on every push.
        setSpeed(speedAvg.push(speed));
    }

    public int getRemainsSeconds() {
        return remainsSeconds.get();
    }

    public IntegerProperty remainsSecondsProperty() {
        return remainsSeconds;
    }

    public void setRemainsSeconds(int remainsSeconds) {
        this.remainsSeconds.set(remainsSeconds);
    }

    public String getDir() {
        return dir;
    }

    /**
     * Returns this for chaining; the declared type is the base class, so a chain started on a
     * subclass loses the subclass type.
     */
    public DownloadTableItemEntity setDir(String dir) {
        this.dir = dir;
        return this;
    }

    public long getCreateTime() {
        return createTime;
    }

    public DownloadTableItemEntity setCreateTime(long createTime) {
        this.createTime = createTime;
        return this;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public DownloadTableItemEntity setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
        return this;
    }
}
