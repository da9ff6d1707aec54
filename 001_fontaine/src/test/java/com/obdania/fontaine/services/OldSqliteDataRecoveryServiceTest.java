package com.obdania.fontaine.services;

import com.obdania.fontaine.core.FileTaskInfo;
import com.obdania.fontaine.service.CurrentSession;
import com.obdania.fontaine.service.FileService;
import com.obdania.fontaine.service.entity.BatchFileEntity;
import com.obdania.fontaine.service.entity.DownloadFileInfo;
import com.obdania.fontaine.service.entity.UploadFileInfo;
import com.obdania.fontaine.service.entity.UserToken;
import com.obdania.fontaine.service.impl.DefaultSqliteDataService;
import com.obdania.fontaine.service.vo.BatchRecordsQuery;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.util.FileSystemUtils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;
import static org.mockito.Mockito.mock;

/**
 * The old version's genean.data of the logged-in user is moved into the new database (genean.db, same folder).
 */
class OldSqliteDataRecoveryServiceTest {

    @Test
    void migratesOldDownloadsIntoTheNewDatabaseAndRemovesTheOldFile() throws Exception {
        Path home = Files.createTempDirectory("fontaine-old-data");
        System.setProperty("user.home", home.toString());
        CurrentSession.setToken(new UserToken().setUserId(1).setToken("t"));
        Path old = home.resolve("genean/data/1/genean.data");
        Files.createDirectories(old.getParent());
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + old); Statement s = c.createStatement()) {
            s.execute("create table download_batch (id text, name text, root text, mark text, type int)");
            s.execute("create table download_file (batchId text, fileId bigint, type int, uploadId text, deliveryId text,"
                    + " projectName text, projectId int, \"key\" text, clientPath text, serverPath text, size bigint,"
                    + " status int, flag int, transferred bigint, finishedTime bigint, createTime bigint)");
            s.execute("insert into download_batch values ('b1', 'done', '/dl/1', null, 1), ('b2', 'half', '/dl/2', null, 1),"
                    + " ('b3', 'up', '/up', null, 2)");
            s.execute("insert into download_file values"
                    + " ('b1', 1010001, 1, null, 'DL101', 'Rice', 101, 'GN2026001/README.txt', '/dl/1/README.txt',"
                    + " '/GN2026001/README.txt', 101, 600, 4, 101, 1700000100000, 1700000000000),"
                    + " ('b2', 1010004, 1, null, 'DL101', 'Rice', 101, 'GN2026001/reads/lane1/sampleA_R1.fq',"
                    + " '/dl/2/sampleA_R1.fq', '/GN2026001/reads/lane1/sampleA_R1.fq', 100, 100, 0, 40, 0, 1700000200000),"
                    + " ('b3', 7, 2, 'u1', 'task1', 'Rice', 101, 'up/a.txt', '/up/a.txt', '/up/a.txt', 5, 0, 0, 0, 0, 0)");
        }
        DefaultSqliteDataService data = new DefaultSqliteDataService(mock(FileService.class));
        data.open();
        assertThat(OldSqliteDataRecoveryService.hasOldData()).isTrue();
        new OldSqliteDataRecoveryService(data).migrate();
        assertThat(old).doesNotExist();
        assertThat(OldSqliteDataRecoveryService.hasOldData()).isFalse();

        data.close();
        data.open(); // read back from genean.db
        List<BatchFileEntity> batches = data.queryBatch(BatchRecordsQuery.downloadQuery).stream()
                .sorted(Comparator.comparing(BatchFileEntity::getBatchId)).collect(Collectors.toList());
        assertThat(batches).extracting(BatchFileEntity::getBatchName, BatchFileEntity::getRoot, BatchFileEntity::getStatus)
                .containsExactly(tuple("done", "/dl/1", 600),
                        tuple("half", "/dl/2", 300));
        List<FileTaskInfo> files = batches.stream().flatMap(b -> b.<FileTaskInfo>getFiles().stream()).collect(Collectors.toList());
        assertThat(files).extracting(FileTaskInfo::getFileId, FileTaskInfo::getSize, FileTaskInfo::getTransferred,
                        FileTaskInfo::getStatus, FileTaskInfo::getClientPath)
                .containsExactly(tuple(1010001L, 101L, 101L, 600, "/dl/1/README.txt"),
                        tuple(1010004L, 100L, 40L, 300, "/dl/2/sampleA_R1.fq"));
        assertThat(files).allSatisfy(f -> assertThat(((DownloadFileInfo) f).getDeliveryId()).isEqualTo("DL101"));
        UploadFileInfo up = data.getBatchById("b3").orElseThrow().<UploadFileInfo>getFiles().get(0);
        assertThat(List.of(up.getUploadId(), up.getTaskId(), up.getStatus())).containsExactly("u1", "task1", 300);

        // a broken old file fails the import (the GUI shows txt.old-data.error) and stays; the new database goes on
        Files.writeString(old, "not a database ".repeat(100));
        assertThatThrownBy(() -> new OldSqliteDataRecoveryService(data).migrate()).isInstanceOf(RuntimeException.class);
        assertThat(old).exists();
        assertThat(data.queryBatch(BatchRecordsQuery.downloadQuery)).hasSize(2);
        data.close();
        FileSystemUtils.deleteRecursively(home);
    }
}
