package com.obdania.fontaine.service.impl;

import com.obdania.fontaine.constant.BatchRecordType;
import com.obdania.fontaine.constant.SystemConstant;
import com.obdania.fontaine.core.FileTaskInfo;
import com.obdania.fontaine.service.CurrentSession;
import com.obdania.fontaine.service.FileService;
import com.obdania.fontaine.service.entity.BatchFileEntity;
import com.obdania.fontaine.service.entity.DownloadFileInfo;
import com.obdania.fontaine.service.entity.UserToken;
import com.obdania.fontaine.service.vo.BatchRecordsQuery;
import com.obdania.fontaine.utils.FileUtils;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.jdbc.UncategorizedSQLException;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.anyList;
import static org.mockito.Mockito.*;

class DefaultSqliteDataServiceTest {

    @TempDir
    Path home;
    final FileService fileService = mock(FileService.class);
    final DefaultSqliteDataService service = new DefaultSqliteDataService(fileService);
    final long saverDelay = SystemConstant.DB_SAVER_DELAY;

    @BeforeEach
    void login() {
        ReflectionTestUtils.setField(FileUtils.class, "USER_PATH", home.toString());
        CurrentSession.setToken(new UserToken().setUserId(7));
    }

    @AfterEach
    void logout() {
        service.close();
        SystemConstant.DB_SAVER_DELAY = saverDelay;
        CurrentSession.setToken(null);
        ReflectionTestUtils.setField(FileUtils.class, "USER_PATH", null);
    }

    private static DownloadFileInfo file(String batchId, long fileId, int status) {
        return (DownloadFileInfo) new DownloadFileInfo().setDeliveryId("d" + fileId)
                .setBatchId(batchId).setFileId(fileId).setProjectId(3).setClientPath("/tmp/f" + fileId).setStatus(status);
    }

    private static BatchFileEntity batch(String id, DownloadFileInfo... files) {
        return (BatchFileEntity) new BatchFileEntity(BatchRecordType.DOWNLOAD).setBatchName("n-" + id).setRoot("/tmp")
                .setBatchId(id).setFiles(new ArrayList<>(List.of(files)));
    }

    private List<Integer> statuses(String batchId) {
        return service.getBatchById(batchId).orElseThrow().<FileTaskInfo>getFiles().stream()
                .map(FileTaskInfo::getStatus).collect(Collectors.toList());
    }

    /** @return the JDBC url of user 7's download records, where the service keeps them */
    private static String dbUrl() {
        return "jdbc:sqlite:" + CurrentSession.getUserDataFile("data/7/genean.db");
    }

    private void reopen() {
        service.close();
        service.open();
    }

    @Test
    void liveBatchesChangesAndDeletionsSurviveReopen() {
        service.open();
        DownloadFileInfo running = file("b1", 1, 0);
        BatchFileEntity b1 = batch("b1", running, file("b1", 2, 0), file("b1", 3, 450), file("b1", 4, 600));
        service.addBatch(b1);
        service.addBatch(batch("b2", file("b2", 1, 600)));
        assertSame(b1, service.getBatchById("b1").orElseThrow());
        assertSame(b1, service.queryBatch(BatchRecordsQuery.downloadQuery).get(1));

        running.setStatus(100).setTransferred(10).setErrMsg("e");
        b1.addRunningTime(5);
        reopen();
        BatchFileEntity loaded = service.getBatchById("b1").orElseThrow();
        assertNotSame(b1, loaded);
        assertSame(loaded, service.queryBatch(BatchRecordsQuery.downloadQuery).get(1));
        assertEquals(5, loaded.getRunningTime());
        DownloadFileInfo first = loaded.<DownloadFileInfo>getFiles().get(0);
        assertEquals(10, first.getTransferred());
        assertEquals("e", first.getLastErrMsg());
        assertEquals("d1", first.getDeliveryId());
        // stale waiting/running files load paused; errors and finished keep their status
        assertEquals(List.of(300, 300, 450, 600), statuses("b1"));

        service.deleteBatchFile("b1", 2L);
        service.deleteBatch("b2");
        assertEquals(List.of(300, 450, 600), statuses("b1"));
        reopen();
        assertEquals(List.of(300, 450, 600), statuses("b1"));
        assertTrue(service.getBatchById("b2").isEmpty());
        assertEquals(1, service.queryBatch(BatchRecordsQuery.downloadQuery).size());
    }

    @Test
    void finishedDownloadIsSyncedOnce() throws Exception {
        SystemConstant.DB_SAVER_DELAY = 50;
        doAnswer(inv -> {
            inv.<List<DownloadFileInfo>>getArgument(0).forEach(FileTaskInfo::setFlagSynced);
            return null;
        }).when(fileService).syncDownload(anyList());
        service.open();
        DownloadFileInfo f = file("b1", 1, 100);
        service.addBatch(batch("b1", f, file("b1", 2, 300)));
        f.setStatus(600);

        verify(fileService, timeout(2000)).syncDownload(List.of(f));
        Thread.sleep(300);
        reopen();
        assertTrue(service.getBatchById("b1").orElseThrow().<FileTaskInfo>getFiles().get(0).isFlagSynced());
        Thread.sleep(300);
        verify(fileService, times(1)).syncDownload(anyList());
    }

    @Test
    void changesOfASaveThatFailedAreSavedNextTime() throws Exception {
        service.open();
        DownloadFileInfo f = file("b1", 1, 0);
        service.addBatch(batch("b1", f));
        try (Connection other = DriverManager.getConnection(dbUrl())) {
            other.createStatement().execute("begin exclusive");
            f.setStatus(450);
            ReflectionTestUtils.invokeMethod(service, "saveAndSync"); // the database is locked
        }
        reopen();
        assertEquals(List.of(450), statuses("b1"));
    }

    @Test
    void openThatFailedCanBeRetried() throws Exception {
        try (Connection older = DriverManager.getConnection(dbUrl())) { // a batch table that lacks columns
            older.createStatement().execute("create table batch (batchId text primary key, type int not null)");
            older.createStatement().execute("insert into batch values ('b0', 1)");
        }
        assertThrows(UncategorizedSQLException.class, service::open);
        try (Connection older = DriverManager.getConnection(dbUrl())) {
            older.createStatement().execute("drop table batch");
        }
        service.open();
        service.addBatch(batch("b1", file("b1", 1, 0)));
        assertEquals(1, service.queryBatch(BatchRecordsQuery.downloadQuery).size());
    }
}
