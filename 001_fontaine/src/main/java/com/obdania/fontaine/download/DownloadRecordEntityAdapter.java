/*
 * Turns download batches and their file tasks into DownloadRecordEntity and DownloadFileEntity
 * view objects and keeps them refreshed. downloadingRecordEntity builds the batch entities and,
 * unless the adapter is readonly, registers each pair through addData; the overridden sync later
 * copies batch data again with dynamic set. The file entities of one batch are built on demand.
 * When not readonly, they are kept in fileEntityMap so eachSync can refresh them on the FX thread.
 * In readonly mode, batches are only stored in and looked up from recordMap.
 */
package com.obdania.fontaine.download;

import com.obdania.fontaine.core.FileTaskInfo;
import com.obdania.fontaine.core.FileTaskStatus;
import com.obdania.fontaine.entity.DownloadFileEntity;
import com.obdania.fontaine.entity.DownloadRecordEntity;
import com.obdania.fontaine.service.entity.BatchFileEntity;
import com.obdania.fontaine.service.entity.DownloadFileInfo;
import com.obdania.fontaine.transfer.DataSyncAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

import javafx.application.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadRecordEntityAdapter extends DataSyncAdapter<BatchFileEntity, DownloadRecordEntity> {

    private final static Logger log = LoggerFactory.getLogger(DownloadRecordEntityAdapter.class);
    /**
     * Batches keyed by batch id. downloadingRecordEntity rebuilds it, and readonly lookups read
     * it.
     */
    private final Map<String, BatchFileEntity> recordMap;
    /**
     * Maps each DownloadFileInfo to the entity shown for it. It is filled only when not readonly
     * and is read by eachSync.
     */
    private final Map<DownloadFileInfo, DownloadFileEntity> fileEntityMap = new ConcurrentHashMap<>();

    private final boolean readonly;

    public DownloadRecordEntityAdapter() {
        this(false);
    }

    public DownloadRecordEntityAdapter(boolean readonly) {
        super(readonly);
        this.recordMap = new ConcurrentHashMap<>();
        this.readonly = readonly;
        setSyncInterval(1000);
    }

    public List<DownloadFileEntity> downloadingFileEntity(DownloadRecordEntity record, ResourceBundle resource) {
        final String recordId = record.getId();
        Optional<BatchFileEntity> optional;
        if (readonly) {
            optional = Optional.ofNullable(recordMap.get(recordId));
        } else {
            // Outside readonly mode, the batch is found through the inherited find by matching its
            // batch id against the record's id.
            optional = find(record, (b, r) -> b.getBatchId().equals(recordId));
        }
        if (optional.isPresent()) {
            return fileEntityOfRecord(optional.get(), resource);
        }
        return new ArrayList<>();
    }

    public List<DownloadFileEntity> downloadingFileEntity(BatchFileEntity record, ResourceBundle resource) {
        final String recordId = record.getBatchId();
        // In readonly mode the batch is stored so a later lookup by record finds this copy.
        // Otherwise the matching registered record entity, if there is one, is updated from it.
        if (readonly) {
            recordMap.put(recordId, record);
        } else {
            final Optional<DownloadRecordEntity> optional = find(record);
            optional.ifPresent(downloadRecordEntity -> update(record, downloadRecordEntity));
        }
        return fileEntityOfRecord(record, resource);
    }

    public List<DownloadRecordEntity> downloadingRecordEntity(List<BatchFileEntity> records, ResourceBundle resource) {
        List<DownloadRecordEntity> entities = new ArrayList<>();
        // cleanData runs even for a null or empty list, while recordMap is cleared only when there
        // are batches to replace it with.
        cleanData();
        if (records != null && !records.isEmpty()) {
            recordMap.clear();
            for (final BatchFileEntity record : records) {
                recordMap.put(record.getBatchId(), record);
                final DownloadRecordEntity entity = new DownloadRecordEntity();
                entity.resource = resource;
                setValue(record, entity, false);
                entities.add(entity);
                if (!readonly) {
                    addData(record, entity);
                }
            }
        }
        return entities;
    }

    public List<DownloadFileEntity> fileEntities(Collection<FileTaskInfo> transferFiles, ResourceBundle resource) {
        List<DownloadFileEntity> entities = new ArrayList<>();
        if (transferFiles != null && !transferFiles.isEmpty()) {
            // The map is cleared only for a non-empty collection. A null or empty one returns an
            // empty list and leaves the earlier file entities registered for eachSync.
            this.fileEntityMap.clear();
            for (FileTaskInfo file : transferFiles) {
                final DownloadFileEntity fileEntity = new DownloadFileEntity();
                fileEntity.resource = resource;
                setValue(file, fileEntity, false);
                entities.add(fileEntity);
                if (!readonly && file instanceof DownloadFileInfo) {
                    fileEntityMap.put((DownloadFileInfo) file, fileEntity);
                }
            }
        }

        return entities;
    }

    public List<DownloadFileEntity> fileEntityOfRecord(BatchFileEntity record, ResourceBundle resource) {
        List<FileTaskInfo> transferFiles = record.getFiles();
        return fileEntities(transferFiles, resource);
    }

    @Override
    public void sync(BatchFileEntity from, DownloadRecordEntity to) {
        setValue(from, to, true);
    }

    private void setValue(BatchFileEntity record, DownloadRecordEntity entity, boolean dynamic) {
        long speed = 0, createTime = 0, updateTime = 0, transferred = 0, size = 0;
        int seconds = 0;
        // Aggregates over the files whose status is below CANCELED. It sums the speeds of running
        // files, sums sizes and transferred bytes, and keeps the latest create and finished times.
        for (FileTaskInfo f : record.getFiles()) {
            if (f.getStatus() >= FileTaskStatus.CANCELED) {
                continue;
            }
            if (f.getStatus() == FileTaskStatus.RUNNING) {
                speed += f.getTransferSpeed();
            }
            if (createTime < f.getCreateTime()) {
                createTime = f.getCreateTime();
            }
            if (updateTime < f.getFinishedTime()) {
                updateTime = f.getFinishedTime();
            }
            transferred += f.getTransferred();
            size += f.getSize();
        }
        final long remains = size - transferred;
        if (remains > 0 && speed > 0) {
            // Integer division gives whole seconds: size 1000, transferred 400 and speed 100 leave
            // 600 bytes, which is 6 seconds. With no speed or nothing left, the value stays 0.
            seconds = (int) (remains / speed);
        }
        final int status = record.getStatus();
        entity.setName(record.getBatchName());
        entity.setTotalSize(size);
        entity.setDownloadSize(transferred);
        entity.setRemainsSeconds(seconds);
        if (dynamic) {
            // During periodic syncs, a batch whose status is unchanged and at least PAUSED only
            // gets its speed refreshed and returns; directory, times, status, file count and
            // message stay as they were. Every other periodic sync hands the speed to pushAvgSpeed
            // instead.
            if (status == entity.getStatus() && status >= FileTaskStatus.PAUSED) {
                entity.setSpeed(speed);
                return;
            }
            entity.pushAvgSpeed(speed);
        } else {
            entity.setSpeed(speed);
        }
        entity.setDir(record.getRoot());
        entity.setId(record.getBatchId());
        entity.setCreateTime(createTime);
        entity.setStatus(status);
        entity.setUpdateTime(updateTime);
        entity.setFileCount(record.getFiles() == null ? 0 : record.getFiles().size());
        // Statuses from ERROR up to but not including FINISHED get a localized message keyed by
        // the status number, so status 5 reads txt.download.error-5. A missing key falls back to
        // txt.download.error-0, and without a bundle the message is cleared.
        if (entity.resource != null && entity.getStatus() >= FileTaskStatus.ERROR && entity.getStatus() < FileTaskStatus.FINISHED) {
            final String msgKey = String.format("txt.download.error-%d", entity.getStatus());
            if (entity.resource.containsKey(msgKey)) {
                entity.setErrMsg(entity.resource.getString(msgKey));
            } else {
                entity.setErrMsg(entity.resource.getString("txt.download.error-0"));
            }
        } else {
            entity.setErrMsg("");
        }
    }

    private void setValue(FileTaskInfo file, DownloadFileEntity entity, boolean dynamic) {
        entity.setName(file.getServerPath());
        entity.setProjectId(file.getProjectId());
        entity.setFileId(file.getFileId());
        entity.setTotalSize(file.getSize());
        if (dynamic) {
            // Same early return as for batches: an unchanged status at or above PAUSED refreshes
            // only the speed.
            if (file.getStatus() == entity.getStatus() && file.getStatus() >= FileTaskStatus.PAUSED) {
                entity.setSpeed(file.getTransferSpeed());
                return;
            }
            entity.pushAvgSpeed(file.getTransferSpeed());
        } else {
            entity.setSpeed(file.getTransferSpeed());
        }
        // Project name and record id come only from DownloadFileInfo; other task types keep the
        // entity's earlier values.
        if (file instanceof DownloadFileInfo) {
            entity.setProjectName(((DownloadFileInfo) file).getProjectName());
            entity.setRecordId(((DownloadFileInfo) file).getBatchId());
        }
        entity.setDir(file.getClientPath());
        entity.setStatus(file.getStatus());
        entity.setCreateTime(file.getCreateTime());
        entity.setDownloadSize(file.getTransferred());
        entity.setRemainsSeconds(file.getRemainTransferSeconds());
        entity.setUpdateTime(file.getFinishedTime());
        if (entity.resource != null && entity.getStatus() >= FileTaskStatus.ERROR && entity.getStatus() < FileTaskStatus.FINISHED) {
            final String msgKey = String.format("txt.download.error-%d", entity.getStatus());
            if (entity.resource.containsKey(msgKey)) {
                entity.setErrMsg(entity.resource.getString(msgKey));
            } else {
                entity.setErrMsg(entity.resource.getString("txt.download.error-0"));
            }
        } else {
            entity.setErrMsg("");
        }
    }

    @Override
    protected void doSyncValue(Runnable runnable) {
        // Posts each sync to the FX thread, so bound entity properties change there.
        Platform.runLater(runnable);
    }

    @Override
    protected void eachSync() {
        if (!fileEntityMap.isEmpty()) {
            // The map is read inside the posted task, so it reflects whatever fileEntities stored
            // by the time the task runs. ConcurrentHashMap allows that without locking.
            Platform.runLater(() -> {
                fileEntityMap.forEach((file, fileEntity) -> {
                    setValue(file, fileEntity, true);
                });
            });
        }
    }
}
