/*
 * Copies task data from a per-user legacy SQLite file into the current DataService, then deletes
 * that file. migrate first reads every download_file row into an upload or download task object,
 * chosen by its type column. It then reads download_batch rows, attaches the matching tasks to
 * each batch, and passes each batch to addBatch. The file path comes from the current session's
 * user data id, and hasOldData reports whether that file exists. If any step of the copy throws,
 * the old file is left in place.
 */
package com.obdania.fontaine.services;

import com.obdania.fontaine.constant.BatchRecordType;
import com.obdania.fontaine.core.FileTaskInfo;
import com.obdania.fontaine.core.FileTaskStatus;
import com.obdania.fontaine.service.CurrentSession;
import com.obdania.fontaine.service.DataService;
import com.obdania.fontaine.service.entity.BatchFileEntity;
import com.obdania.fontaine.service.entity.DownloadFileInfo;
import com.obdania.fontaine.service.entity.UploadFileInfo;
import com.obdania.fontaine.service.impl.DefaultSqliteDataService;
import com.zaxxer.hikari.HikariDataSource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.CollectionUtils;

/**
 *
 * 该service仅用于将旧版本软件数据库数据迁移进入新数据库，
 * 迁移完成后清除旧数据。
 */
@Deprecated
public class OldSqliteDataRecoveryService {
    /**
     * Logger for the migration steps.
     */
    private static final Logger log = LoggerFactory.getLogger(OldSqliteDataRecoveryService.class);

    /**
     * Destination for migrated batches.
     */
    private final DataService dataService;

    public OldSqliteDataRecoveryService(DataService dataService) {
        this.dataService = dataService;
    }

    public void migrate() {
        String path = getOldDataPath();
        // If there is no session path, createDataSource throws here; the catch below wraps that
        // error in a RuntimeException, and the pool is closed before deletion is attempted.
        try (HikariDataSource dataSource = createDataSource(path)) {
            final JdbcTemplate jdbc = new JdbcTemplate(dataSource);
            log.info("[Migrate] start data moving at: {}", path);

            // 迁移任务文件列表
            List<FileTaskInfo> fileList = jdbc.query("select * from download_file;", (rs, rowNum) -> {
                // The type column picks the concrete task class, so type-specific ids can be set
                // on it next.
                int type = rs.getInt("type");
                FileTaskInfo fileInfo = newData(type);
                setUploadId(fileInfo, rs.getString("uploadId"));
                setDeliveryId(fileInfo, rs.getString("deliveryId"));
                fileInfo.setProjectName(rs.getString("projectName"));
                fileInfo.setBatchId(rs.getString("batchId"));
                fileInfo.setFileId(rs.getLong("fileId"));
                fileInfo.setKey(rs.getString("key"));
                fileInfo.setProjectId(rs.getInt("projectId"));
                fileInfo.setClientPath(rs.getString("clientPath"));
                fileInfo.setServerPath(rs.getString("serverPath"));
                fileInfo.setSize(rs.getLong("size"));
                fileInfo.setStatus(rs.getInt("status"));
                // Any stored status lower than FileTaskStatus.PAUSED is raised to PAUSED; statuses
                // at or above it are kept as read.
                if (fileInfo.getStatus() < FileTaskStatus.PAUSED)
                    fileInfo.setStatus(FileTaskStatus.PAUSED);
                fileInfo.setFlags(rs.getInt("flag"));
                fileInfo.setTransferred(rs.getLong("transferred"));
                fileInfo.setFinishedTime(rs.getLong("finishedTime"));
                fileInfo.setCreateTime(rs.getLong("createTime"));
                // The start time is set to 1 for every migrated task, whatever the old row held.
                fileInfo.setStartTime(1);
                return fileInfo;
            });
            log.info("[Migrate] queried file list size={}", fileList.size());

            // 迁移任务表
            List<BatchFileEntity> batchList = jdbc.query("select * from download_batch;", (rs, rowNum) -> {
                int type = rs.getInt("type");
                BatchRecordType recordType = BatchRecordType.ofType(type);
                BatchFileEntity entity = new BatchFileEntity(recordType);
                entity.setBatchId(rs.getString("id"));
                entity.setBatchName(rs.getString("name"));
                entity.setRoot(rs.getString("root"));
                entity.setMark(rs.getString("mark"));
                entity.setType(recordType);
                // Each batch gets the tasks whose batchId equals its id column. A task whose batch
                // id matches no batch row is not migrated.
                if (!CollectionUtils.isEmpty(fileList)) {
                    entity.setFiles(
                            fileList.stream()
                                    .filter(f -> f.getBatchId().equals(entity.getBatchId()))
                                    .collect(Collectors.toList())
                    );
                } else {
                    // With no task rows at all, each batch still gets an empty, non-null list.
                    entity.setFiles(new ArrayList<>(0));
                }
                return entity;
            });
            log.info("[Migrate] queried batch list size={}", batchList.size());

            // Batches are added one at a time. An exception stops the loop and skips deletion, but
            // batches already added stay in the new store.
            for (BatchFileEntity entity : batchList) {
                dataService.addBatch(entity);
                log.info("[Migrate] moved batch: {} ({}), status={}", entity.getBatchId(), entity.getBatchName(), entity.getStatus());
            }
        } catch (Exception e) {
            log.error("[Migrate] failed to moving old data: {}", path, e);
            throw new RuntimeException(e);
        }

        try {
            // Deletion runs only after every batch was added. deleteIfExists returns false if the
            // file is already gone; that case is logged but does not throw.
            if (Files.deleteIfExists(Paths.get(path))) {
                log.info("[Migrate] cleared old data: {}", path);
            } else {
                log.error("[Migrate] failed to clean old data: {}", path);
            }
        } catch (IOException e) {
            log.error("[Migrate] failed to delete old data: {}", path, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Maps the stored type to UPLOAD or DOWNLOAD. Any other record type throws
     * IllegalArgumentException, which aborts the whole query and therefore the migration.
     */
    protected FileTaskInfo newData(int type) {
        BatchRecordType recordType = BatchRecordType.ofType(type);
        switch (recordType) {
            case UPLOAD:
                return new UploadFileInfo();
            case DOWNLOAD:
                return new DownloadFileInfo();
            default:
                throw new IllegalArgumentException("unknown batch record file task type: " + type);
        }
    }

    /**
     * Returns "" for anything that is not an UploadFileInfo.
     */
    protected String getUploadId(FileTaskInfo info) {
        if (info instanceof UploadFileInfo) {
            return ((UploadFileInfo) info).getUploadId();
        }
        return "";
    }

    /**
     * For uploads the delivery id is held in taskId; any other object is treated as a
     * DownloadFileInfo.
     */
    protected String getDeliveryId(FileTaskInfo info) {
        if (info instanceof UploadFileInfo) {
            return ((UploadFileInfo) info).getTaskId();
        } else {
            return ((DownloadFileInfo) info).getDeliveryId();
        }
    }

    /**
     * Download tasks have no upload id, so for them the value is dropped.
     */
    protected void setUploadId(FileTaskInfo info, String val) {
        if (info instanceof UploadFileInfo) {
            ((UploadFileInfo) info).setUploadId(val);
        }
    }

    /**
     * Mirrors getDeliveryId: the same column goes to taskId for uploads and to deliveryId for
     * downloads.
     */
    protected void setDeliveryId(FileTaskInfo info, String val) {
        if (info instanceof UploadFileInfo) {
            ((UploadFileInfo) info).setTaskId(val);
        } else {
            ((DownloadFileInfo) info).setDeliveryId(val);
        }
    }

    /**
     * Returns false when the session has no user data id, so no path can be built.
     */
    public static boolean hasOldData() {
        String path = getOldDataPath();
        if (path != null)
            return Files.exists(Paths.get(path));
        return false;
    }

    /**
     * The path is built as <data dir name>/<user data id>/genean.data and resolved by
     * CurrentSession; for example, "data" and id "42" give "data/42/genean.data" before
     * resolution. It returns null without a user data id.
     */
    private static String getOldDataPath() {
        String did = CurrentSession.getUserDataId();
        if (did != null) {
            String path = String.format("%s/%s/genean.data", CurrentSession.getDataDirName(), did);
            return CurrentSession.getUserDataFile(path).getAbsolutePath();
        }
        return null;
    }


    /**
     * A null or empty location means no user session, so no data source is created.
     */
    private HikariDataSource createDataSource(String dbLocation) {
        if (dbLocation != null && !dbLocation.isEmpty()) {
            return DefaultSqliteDataService.createDataSource(dbLocation);
        } else {
            throw new IllegalStateException("user session unknown.");
        }
    }

}
