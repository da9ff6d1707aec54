/*
 * Keeps one user's transfer batches and their files in a SQLite database and answers every read
 * from an in-memory map of the loaded entities. open resolves the database file from the current
 * session, creates the tables, loads all rows and starts one daemon thread that first reports
 * finished downloads through the FileService and then writes back the entities marked dirty.
 * Writes that add or delete go to the database under dbLock first and only then change the map
 * under its own lock, so the two locks are never held together. The write methods need an open
 * service and throw IllegalStateException otherwise.
 */
package com.obdania.fontaine.service.impl;

import com.obdania.fontaine.constant.BatchRecordType;
import com.obdania.fontaine.constant.SystemConstant;
import com.obdania.fontaine.core.FileTaskInfo;
import com.obdania.fontaine.core.FileTaskStatus;
import com.obdania.fontaine.service.CurrentSession;
import com.obdania.fontaine.service.DataService;
import com.obdania.fontaine.service.FileService;
import com.obdania.fontaine.service.entity.BatchFileEntity;
import com.obdania.fontaine.service.entity.DownloadFileInfo;
import com.obdania.fontaine.service.entity.UploadFileInfo;
import com.obdania.fontaine.service.vo.BatchRecordsQuery;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.sqlite.SQLiteDataSource;

/**
 * Batch records in a per-user SQLite database. The loaded entities stay cached: callers get the live
 * instances the transfer tasks update, and a saver writes the dirty ones every
 * {@link SystemConstant#DB_SAVER_DELAY} ms and on close. Block progress is not stored here, it lives in
 * the agent file of each task ({@link FileTaskInfo#getInfoFile()}).
 */
public class DefaultSqliteDataService implements DataService {
    private static final Logger log = LoggerFactory.getLogger(DefaultSqliteDataService.class);

    /**
     * Database file name, placed under the data directory and the user's data id when open builds
     * the path.
     */
    private static final String DB_NAME = "genean.db";

    /**
     * Run on every open; "if not exists" leaves existing tables and rows as they are. The
     * batch_file key (batchId, fileId) means a fileId identifies a file only within its own batch.
     */
    private static final String[] SCHEMA = {
            "create table if not exists batch (batchId text primary key, type int not null, batchName text, "
                    + "root text, mark text, handle text, runningTime bigint not null default 0)",
            "create table if not exists batch_file (batchId text not null, fileId bigint not null, type int not null, "
                    + "projectId int, projectName text, \"key\" text, clientPath text, serverPath text, size bigint, "
                    + "transferred bigint, status int, flags int, createTime bigint, startTime bigint, finishedTime bigint, "
                    + "errMsg text, lastErrMsg text, runningTime bigint, errorTimes int, submitTimes int, "
                    + "deliveryId text, uploadId text, taskId text, primary key (batchId, fileId))"
    };
    /**
     * Set list for UPDATE_FILE: its twenty columns take the first twenty values of fileArgs, and
     * the last three values fill type, batchId and fileId in the rest of that statement.
     */
    private static final String FILE_COLUMNS = "projectId=?, projectName=?, \"key\"=?, clientPath=?, serverPath=?, "
            + "size=?, transferred=?, status=?, flags=?, createTime=?, startTime=?, finishedTime=?, errMsg=?, "
            + "lastErrMsg=?, runningTime=?, errorTimes=?, submitTimes=?, deliveryId=?, uploadId=?, taskId=?";
    /**
     * Because batchId is the primary key, adding a batch whose id is already stored replaces that
     * row instead of failing.
     */
    private static final String INSERT_BATCH = "insert or replace into batch "
            + "(batchId, type, batchName, root, mark, handle, runningTime) values (?, ?, ?, ?, ?, ?, ?)";
    /**
     * The column order is exactly the order of the fileArgs array, so the same 23 values serve
     * this insert and UPDATE_FILE.
     */
    private static final String INSERT_FILE = "insert or replace into batch_file (projectId, projectName, \"key\", "
            + "clientPath, serverPath, size, transferred, status, flags, createTime, startTime, finishedTime, errMsg, "
            + "lastErrMsg, runningTime, errorTimes, submitTimes, deliveryId, uploadId, taskId, type, batchId, fileId) "
            + "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    /**
     * An update only changes rows that exist, so a save never recreates a file row removed by
     * deleteBatchFile or deleteBatch.
     */
    private static final String UPDATE_FILE = "update batch_file set " + FILE_COLUMNS
            + ", type=? where batchId=? and fileId=?";

    /**
     * Used only by syncFinished to report finished downloads.
     */
    private final FileService fileService;
    /**
     * live batches in insertion order, guarded by itself
     */
    private final Map<String, BatchFileEntity> batches = new LinkedHashMap<>();
    /**
     * guards database writes; open/close use the instance lock
     */
    private final Object dbLock = new Object();

    /**
     * Volatile so that jdbc() and save, which run without the instance lock, see the values set by
     * open and the nulls set by close.
     */
    private volatile HikariDataSource dataSource;
    private volatile JdbcTemplate jdbc;
    private volatile TransactionTemplate tx;
    /**
     * A new executor for each open; close shuts it down before the final save.
     */
    private ScheduledExecutorService saver;
    /**
     * set when a save failed, whose rows were no longer dirty: the next save writes all of them again
     */
    private boolean saveFailed;

    /**
     * Nothing is read or opened here; open must run before the data methods are used.
     */
    public DefaultSqliteDataService(FileService fileService) {
        this.fileService = fileService;
    }

    /**
     * Reopening is allowed: a service that is already open is closed first, with its final save,
     * and then opened on the file of the current session's user.
     */
    @Override
    public synchronized void open() {
        if (dataSource != null) {
            close();
        }
        // Without a user data id there is no file to open, so open fails before any pool is
        // created.
        String userDataId = CurrentSession.getUserDataId();
        if (userDataId == null) {
            throw new IllegalStateException("user session unknown.");
        }
        String path = CurrentSession.getUserDataFile(
                String.format("%s/%s/%s", CurrentSession.getDataDirName(), userDataId, DB_NAME)).getAbsolutePath();
        dataSource = createDataSource(path);
        jdbc = new JdbcTemplate(dataSource);
        tx = new TransactionTemplate(new DataSourceTransactionManager(dataSource));
        // Tables must exist before load queries them.
        for (String sql : SCHEMA) {
            jdbc.execute(sql);
        }
        // The map is filled before the saver is scheduled, so its first run already sees every
        // loaded entity.
        load();
        // Daemon thread, so a pending save never keeps the JVM from exiting.
        saver = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "db-saver");
            t.setDaemon(true);
            return t;
        });
        // Fixed delay: each run starts DB_SAVER_DELAY ms after the previous one ends, so two runs
        // never overlap.
        saver.scheduleWithFixedDelay(this::saveAndSync, SystemConstant.DB_SAVER_DELAY, SystemConstant.DB_SAVER_DELAY, TimeUnit.MILLISECONDS);
        log.info("[Data] opened {}, batches={}", path, batches.size());
    }

    @Override
    public synchronized void close() {
        if (dataSource == null) {
            return;
        }
        if (saver != null) {
            saver.shutdown();
            try {
                saver.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // The finally block closes the pool and empties the map even when the final save throws;
        // that exception then leaves close.
        synchronized (dbLock) {
            try {
                save();
            } finally {
                dataSource.close();
                dataSource = null;
                jdbc = null;
                tx = null;
                synchronized (batches) {
                    batches.clear();
                }
            }
        }
        log.info("[Data] closed.");
    }

    @Override
    public void addBatch(BatchFileEntity batch) {
        synchronized (dbLock) {
            JdbcTemplate jdbc = jdbc();
            batch.clearDirty();
            List<FileTaskInfo> files = batch.getFiles();
            List<Object[]> rows = new ArrayList<>(files.size());
            for (FileTaskInfo f : files) {
                f.clearDirty();
                rows.add(fileArgs(batch.getBatchId(), f));
            }
            tx.executeWithoutResult(s -> {
                jdbc.update(INSERT_BATCH, batch.getBatchId(), batch.getType().getType(), batch.getBatchName(),
                        batch.getRoot(), batch.getMark(), batch.getHandle(), batch.getRunningTime());
                jdbc.batchUpdate(INSERT_FILE, rows);
            });
        }
        synchronized (batches) {
            batches.put(batch.getBatchId(), batch);
        }
    }

    @Override
    public List<BatchFileEntity> queryBatch(BatchRecordsQuery query) {
        List<BatchFileEntity> list;
        synchronized (batches) {
            list = new ArrayList<>(batches.values());
        }
        // newest first
        Collections.reverse(list);
        return list.stream()
                .filter(b -> query.getType() == null || query.getType() == b.getType())
                .collect(Collectors.toList());
    }

    @Override
    public Optional<BatchFileEntity> getBatchById(String batchId) {
        synchronized (batches) {
            return Optional.ofNullable(batches.get(batchId));
        }
    }

    @Override
    public void deleteBatch(String batchId) {
        synchronized (dbLock) {
            JdbcTemplate jdbc = jdbc();
            tx.executeWithoutResult(s -> {
                jdbc.update("delete from batch_file where batchId=?", batchId);
                jdbc.update("delete from batch where batchId=?", batchId);
            });
        }
        synchronized (batches) {
            batches.remove(batchId);
        }
        log.info("[Data] deleted batch {}", batchId);
    }

    @Override
    public void deleteBatchFile(String batchId, Long fileId) {
        synchronized (dbLock) {
            jdbc().update("delete from batch_file where batchId=? and fileId=?", batchId, fileId);
        }
        getBatchById(batchId).ifPresent(b -> b.setFiles(b.<FileTaskInfo>getFiles().stream()
                .filter(f -> !fileId.equals(f.getFileId()))
                .collect(Collectors.toList())));
        log.info("[Data] deleted file {} of batch {}", fileId, batchId);
    }

    /**
     * Each step catches its own exception, so a failed sync does not skip the save, and no
     * exception reaches the scheduler, which would stop all later runs. The sync comes first so
     * that files it flags as synced are written in the same run.
     */
    private void saveAndSync() {
        try {
            syncFinished();
        } catch (Exception e) {
            log.error("[Data] sync finished files error.", e);
        }
        try {
            synchronized (dbLock) {
                save();
            }
        } catch (Exception e) {
            log.error("[Data] save records error.", e);
        }
    }

    /**
     * reports finished downloads to the server; on success they are flagged synced, so saved again.
     */
    private void syncFinished() {
        // Collects, across all download batches, the finished download files not yet flagged
        // synced; this runs without dbLock.
        List<DownloadFileInfo> files = queryBatch(BatchRecordsQuery.downloadQuery).stream()
                .flatMap(b -> b.<FileTaskInfo>getFiles().stream())
                .filter(f -> f instanceof DownloadFileInfo && f.getStatus() == FileTaskStatus.FINISHED && !f.isFlagSynced())
                .map(DownloadFileInfo.class::cast)
                .collect(Collectors.toList());
        // The FileService is not called when nothing is waiting to be reported.
        if (!files.isEmpty()) {
            fileService.syncDownload(files);
        }
    }

    /**
     * writes the dirty batches and files; the caller holds dbLock.
     */
    private void save() {
        // Returns when closed; close clears this field only after its own final save. Dirty flags
        // are cleared while rows are collected, before the write. saveFailed is set before the
        // transaction and reset only after it commits, so when the transaction throws it stays set
        // and the next run rewrites every batch and file, including the ones whose flags were
        // already cleared.
        JdbcTemplate jdbc = this.jdbc;
        if (jdbc == null) {
            return;
        }
        List<Object[]> batchRows = new ArrayList<>();
        List<Object[]> fileRows = new ArrayList<>();
        for (BatchFileEntity b : queryBatch(new BatchRecordsQuery(null))) {
            if (b.isDirty() || saveFailed) {
                b.clearDirty();
                batchRows.add(new Object[]{b.getRunningTime(), b.getBatchId()});
            }
            for (FileTaskInfo f : b.<FileTaskInfo>getFiles()) {
                f.getTransferred(); // refreshes from the agent
                if (f.isDirty() || saveFailed) {
                    f.clearDirty();
                    fileRows.add(fileArgs(b.getBatchId(), f));
                }
            }
        }
        // With nothing to write there is no transaction, and saveFailed keeps its value.
        if (batchRows.isEmpty() && fileRows.isEmpty()) {
            return;
        }
        saveFailed = true;
        tx.executeWithoutResult(s -> {
            // Only runningTime of a batch is updated here; its other columns are written by
            // addBatch alone.
            jdbc.batchUpdate("update batch set runningTime=? where batchId=?", batchRows);
            jdbc.batchUpdate(UPDATE_FILE, fileRows);
        });
        saveFailed = false;
        log.debug("[Data] saved batches={}, files={}", batchRows.size(), fileRows.size());
    }

    /**
     * Reads all file rows first and groups them by batchId, keeping rowid order within each group,
     * then reads the batches in rowid order and gives each one its files, or a new empty list.
     * File rows whose batchId has no batch row are read but attached to no batch. The map is
     * replaced as a whole under its lock.
     */
    private void load() {
        Map<String, List<FileTaskInfo>> files = jdbc.query("select * from batch_file order by rowid", (rs, n) -> readFile(rs))
                .stream().collect(Collectors.groupingBy(FileTaskInfo::getBatchId, LinkedHashMap::new, Collectors.toList()));
        List<BatchFileEntity> list = jdbc.query("select * from batch order by rowid", (rs, n) -> {
            BatchFileEntity b = new BatchFileEntity(BatchRecordType.ofType(rs.getInt("type")));
            b.setBatchName(rs.getString("batchName")).setRoot(rs.getString("root"))
                    .setMark(rs.getString("mark")).setHandle(rs.getString("handle"))
                    .setBatchId(rs.getString("batchId"))
                    .setRunningTime(rs.getLong("runningTime"))
                    .setFiles(files.getOrDefault(b.getBatchId(), new ArrayList<>()));
            // The setters above change a freshly read batch; its dirty state is cleared so the
            // first save does not write back an unchanged row.
            b.clearDirty();
            return b;
        });
        synchronized (batches) {
            batches.clear();
            list.forEach(b -> batches.put(b.getBatchId(), b));
        }
    }

    /**
     * The type column picks the subclass: UPLOAD rows become UploadFileInfo with uploadId and
     * taskId, any other type a DownloadFileInfo with deliveryId. projectId goes through getObject
     * because JDBC getInt returns 0 for SQL NULL; the other numeric columns do read NULL as 0.
     */
    private FileTaskInfo readFile(ResultSet rs) throws SQLException {
        FileTaskInfo f;
        if (BatchRecordType.ofType(rs.getInt("type")) == BatchRecordType.UPLOAD) {
            f = new UploadFileInfo().setUploadId(rs.getString("uploadId")).setTaskId(rs.getString("taskId"));
        } else {
            f = new DownloadFileInfo().setDeliveryId(rs.getString("deliveryId"));
        }
        f.setBatchId(rs.getString("batchId")).setFileId(rs.getLong("fileId"))
                .setProjectId(rs.getObject("projectId") == null ? null : rs.getInt("projectId"))
                .setProjectName(rs.getString("projectName")).setKey(rs.getString("key"))
                .setClientPath(rs.getString("clientPath")).setServerPath(rs.getString("serverPath"))
                .setSize(rs.getLong("size")).setTransferred(rs.getLong("transferred"))
                .setStatus(rs.getInt("status")).setFlags(rs.getInt("flags"))
                .setCreateTime(rs.getLong("createTime")).setStartTime(rs.getLong("startTime"))
                .setFinishedTime(rs.getLong("finishedTime")).setErrMsg(rs.getString("errMsg"))
                .setLastErrMsg(rs.getString("lastErrMsg")).setRunningTime(rs.getLong("runningTime"))
                .setErrorTimes(rs.getInt("errorTimes")).setSubmitTimes(rs.getInt("submitTimes"));
        // Cleared before the status adjustment below, so afterwards a file counts as dirty only
        // because of that adjustment.
        f.clearDirty();
        // nothing runs after a restart: waiting, running and verifying files load as paused (marked dirty)
        f.setStatusIfLessThen(FileTaskStatus.PAUSED, FileTaskStatus.PAUSED);
        return f;
    }

    /**
     * Builds the 23 values in INSERT_FILE order. The type comes from the runtime class:
     * UploadFileInfo gives UPLOAD with uploadId and taskId; DownloadFileInfo, or any other class,
     * gives DOWNLOAD. The batchId argument, not the file's own field, is written as the row key.
     */
    private static Object[] fileArgs(String batchId, FileTaskInfo f) {
        String deliveryId = null, uploadId = null, taskId = null;
        BatchRecordType type = BatchRecordType.DOWNLOAD;
        if (f instanceof DownloadFileInfo) {
            deliveryId = ((DownloadFileInfo) f).getDeliveryId();
        } else if (f instanceof UploadFileInfo) {
            uploadId = ((UploadFileInfo) f).getUploadId();
            taskId = ((UploadFileInfo) f).getTaskId();
            type = BatchRecordType.UPLOAD;
        }
        return new Object[]{f.getProjectId(), f.getProjectName(), f.getKey(), f.getClientPath(), f.getServerPath(),
                f.getSize(), f.getTransferred(), f.getStatus(), f.getFlags(), f.getCreateTime(), f.getStartTime(),
                f.getFinishedTime(), f.getErrMsg(), f.getLastErrMsg(), f.getRunningTime(), f.getErrorTimes(),
                f.getSubmitTimes(), deliveryId, uploadId, taskId, type.getType(), batchId, f.getFileId()};
    }

    /**
     * The volatile field is read once, so a concurrent close cannot null it between the check and
     * the use.
     */
    private JdbcTemplate jdbc() {
        JdbcTemplate jdbc = this.jdbc;
        if (jdbc == null) {
            throw new IllegalStateException("data service is not open.");
        }
        return jdbc;
    }

    /**
     * @param dbLocation the SQLite file.
     * @return a small pool over it (WAL, synchronous off), as the old version's records were opened.
     */
    public static HikariDataSource createDataSource(String dbLocation) {
        SQLiteDataSource dataSource = DataSourceBuilder.create(DefaultSqliteDataService.class.getClassLoader())
                .type(SQLiteDataSource.class)
                .driverClassName("org.sqlite.JDBC")
                .url("jdbc:sqlite:" + dbLocation)
                .build();
        dataSource.setCacheSize(4096);
        dataSource.setSynchronous("OFF");
        dataSource.setJournalMode("WAL");
        HikariConfig config = new HikariConfig();
        config.setDataSource(dataSource);
        config.setDriverClassName("org.sqlite.JDBC");
        config.setJdbcUrl("jdbc:sqlite:" + dbLocation);
        config.setMaximumPoolSize(3);
        return new HikariDataSource(config);
    }
}
