/*
 * Writes an old-format SQLite genean.data for user 1 under a temporary user.home, then migrates it
 * into the database of a DefaultSqliteDataService. The test checks that the upload batch arrives
 * with its fields, and that the old file is removed and no longer reported by hasOldData. A second
 * migrate over an unreadable old file must throw, leave that file in place and keep the migrated
 * data readable.
 */
package com.obdania.fontaine.services;

import com.obdania.fontaine.service.CurrentSession;
import com.obdania.fontaine.service.FileService;
import com.obdania.fontaine.service.entity.UploadFileInfo;
import com.obdania.fontaine.service.entity.UserToken;
import com.obdania.fontaine.service.impl.DefaultSqliteDataService;
import com.obdania.fontaine.service.vo.BatchRecordsQuery;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.util.FileSystemUtils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.mock;

/**
 * The old version's genean.data of the logged-in user is moved into the new database (genean.db, same folder): its
 * upload records, which the GUI does not show, and a broken old file. DownloadJobsTest imports downloads at login.
 */
class OldSqliteDataRecoveryServiceTest {

    @Test
    void migratesOldUploadsAndKeepsABrokenOldFile() throws Exception {
        Path home = Files.createTempDirectory("fontaine-old-data");
        // Redirects the home folder, so the old file created below is the one hasOldData finds.
        System.setProperty("user.home", home.toString());
        // User id 1 selects the data folder "1" used in the path below.
        CurrentSession.setToken(new UserToken().setUserId(1).setToken("t"));
        Path old = home.resolve("genean/data/1/genean.data");
        Files.createDirectories(old.getParent());
        // Try-with-resources closes the connection, so the old database is complete on disk before
        // the service reads it.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + old); Statement s = c.createStatement()) {
            s.execute("create table download_batch (id text, name text, root text, mark text, type int)");
            s.execute("create table download_file (batchId text, fileId bigint, type int, uploadId text, deliveryId text,"
                    + " projectName text, projectId int, \"key\" text, clientPath text, serverPath text, size bigint,"
                    + " status int, flag int, transferred bigint, finishedTime bigint, createTime bigint)");
            // A batch of type 2 with one file of type 2 and status 0; the test treats these as
            // upload records.
            s.execute("insert into download_batch values ('b3', 'up', '/up', null, 2)");
            s.execute("insert into download_file values"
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
        // The upload batch does not appear in the download query.
        assertThat(data.queryBatch(BatchRecordsQuery.downloadQuery)).isEmpty();
        UploadFileInfo up = data.getBatchById("b3").orElseThrow().<UploadFileInfo>getFiles().get(0);
        // The old deliveryId becomes the task id, and the old status 0 comes back as 300, which is
        // PAUSED in FileTaskStatus.
        assertThat(List.of(up.getUploadId(), up.getTaskId(), up.getStatus())).containsExactly("u1", "task1", 300);

        // a broken old file fails the import (the GUI shows txt.old-data.error) and stays; the new database goes on
        Files.writeString(old, "not a database ".repeat(100));
        // Text repeated 100 times (1500 bytes) that SQLite cannot open as a database.
        assertThatThrownBy(() -> new OldSqliteDataRecoveryService(data).migrate()).isInstanceOf(RuntimeException.class);
        assertThat(old).exists();
        assertThat(data.getBatchById("b3")).isPresent();
        data.close();
        // Deletes the temporary home, including the old file left in place by the failed import.
        FileSystemUtils.deleteRecursively(home);
    }
}
