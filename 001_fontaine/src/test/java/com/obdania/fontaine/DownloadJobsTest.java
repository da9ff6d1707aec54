/*
 * Starts the whole program against a local stub server, logs in, and drives downloads through
 * controllers, buttons and the local records in seven ordered tests that build on one another.
 * Setup writes two large random files into the served data, restarts the stub server on the same
 * port, routes setOverrideOssEndpoint through a throttled local relay, and records ObjectStorage
 * log events. The batch, file and finished helpers read state from the data service; row, click
 * and refresh read the downloading table; waitUntil polls both. Test 5 expects the batches left by
 * tests 1 to 4, test 6 writes an old-format data file while logged out, and test 7 ends the
 * program.
 */
package com.obdania.fontaine;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.obdania.fontaine.config.CurrentSettings;
import com.obdania.fontaine.controller.GUIControl;
import com.obdania.fontaine.controller.MainController;
import com.obdania.fontaine.controller.dialogs.DeletionConfirmDialogController;
import com.obdania.fontaine.controller.dialogs.DownloadDialogController;
import com.obdania.fontaine.controller.tables.DownloadTableController;
import com.obdania.fontaine.controller.tables.ProjectTableController;
import com.obdania.fontaine.controller.tables.TransferredTableController;
import com.obdania.fontaine.core.FileTaskInfo;
import com.obdania.fontaine.entity.DownloadTableItemEntity;
import com.obdania.fontaine.service.FileService;
import com.obdania.fontaine.service.entity.BatchFileEntity;
import com.obdania.fontaine.service.vo.BatchRecordsQuery;
import com.obdania.fontaine.stubs.ObjectStorage;
import com.obdania.fontaine.stubs.StubServer;
import com.obdania.fontaine.view.MainView;
import com.jfoenix.controls.JFXButton;

import de.felixroske.jfxsupport.GUIState;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;


import javafx.application.Platform;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.slf4j.LoggerFactory;
import org.springframework.context.ConfigurableApplicationContext;

import static com.obdania.fontaine.RunningProgram.answerAlert;
import static com.obdania.fontaine.RunningProgram.bean;
import static com.obdania.fontaine.RunningProgram.logOut;
import static com.obdania.fontaine.RunningProgram.onFx;
import static com.obdania.fontaine.RunningProgram.shows;
import static com.obdania.fontaine.RunningProgram.toast;
import static com.obdania.fontaine.RunningProgram.waitUntil;
import static org.assertj.core.api.Assertions.assertThat;

/**
 * Downloads from the stand-in's OSS and MinIO storage through the program's dialog, engine and tables; the old
 * version's records imported at login; closing the program while a download runs.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DownloadJobsTest {
    /**
     * One MiB; file sizes and progress thresholds below are given in these units.
     */
    private static final int MB = 1 << 20;
    /**
     * Test 2 reads the fourth argument of each recorded event as a byte range and checks that none
     * starts at byte 0.
     */
    private static final ListAppender<ILoggingEvent> gets = new ListAppender<>();
    private static GUIControl control;
    private static DownloadTableController downloads;
    private static Path big;
    private static Path target;
    private static ConfigurableApplicationContext program;

    @BeforeAll
    static void start() throws Exception {
        program = RunningProgram.start("--user.auto-save=false");
        // files of more than two 8 MiB blocks, made in the data copy; the stand-in is started again to serve them
        big = write(RunningProgram.data.resolve("projects/GN2026001/files/reads/lane1/sample_big.fq"), 160);
        write(RunningProgram.data.resolve("projects/GN2026002/files/counts/batch1/counts_big.tsv"), 20);
        // The same port is reused, so the address the program already uses still reaches the
        // restarted server.
        int port = URI.create(RunningProgram.server.baseUrl()).getPort();
        RunningProgram.server.close();
        RunningProgram.server = StubServer.start("127.0.0.1", port, RunningProgram.data);
        // OSS objects come through a slow link, so that a download can be paused in the middle
        bean(CurrentSettings.class).setOverrideOssEndpoint("127.0.0.1:" + slowLink(port));
        // A ListAppender records only after it is started.
        gets.start();
        ((Logger) LoggerFactory.getLogger(ObjectStorage.class)).addAppender(gets);
        target = Files.createDirectories(RunningProgram.home.resolve("downloads"));
        control = bean(GUIControl.class);
        downloads = bean(DownloadTableController.class);
        logIn();
    }

    @AfterAll
    static void exit() throws Exception {
        RunningProgram.stop();
    }

    @Test
    @Order(1)
    void downloadsOssAndMinioProjectsThroughTheDialog() throws Exception {
        ProjectTableController projects = bean(ProjectTableController.class);
        DownloadDialogController dialog = bean(DownloadDialogController.class);
        waitUntil("both projects listed", () -> projects.table.getItems().size() == 2, 30);
        fx(() -> {
            projects.table.getSelectionModel().selectAll();
            projects.btnDownload.fire();
        });
        waitUntil("the dialog", () -> dialog.txtName != null && dialog.txtName.getScene().getWindow().isShowing(), 30);
        assertThat(onFx(() -> dialog.downloadContent.getText())).isEqualTo("9 file(s) will be downloaded.");
        fx(() -> {
            dialog.txtName.setText("both");
            // The folder does not exist yet, so the first confirm must be refused.
            dialog.txtDownloadPath.setText(target.resolve("missing").toString());
            dialog.btnConfirm.fire();
        });
        assertThat(onFx(() -> dialog.txtName.getScene().getWindow().isShowing())).as("a missing folder is refused").isTrue();
        fx(() -> {
            dialog.txtDownloadPath.setText(target.toString());
            dialog.btnConfirm.fire();
        });
        for (FileTaskInfo f : finished("both").<FileTaskInfo>getFiles()) {
            // Maps a server path to its source, for example /GN2026001/README.txt to
            // projects/GN2026001/files/README.txt: the regex puts files/ after the first segment.
            // A mismatch of -1 means the bytes are identical.
            Path source = RunningProgram.data.resolve("projects" + f.getServerPath().replaceFirst("/([^/]+)/", "/$1/files/"));
            assertThat(Path.of(f.getClientPath())).isEqualTo(target.resolve("both" + f.getServerPath()));
            assertThat(Files.mismatch(Path.of(f.getClientPath()), source)).as(f.getServerPath()).isEqualTo(-1L);
        }
        waitUntil("the download counts rise", () -> {
            // The API cache is cleared on each poll, so fresh download counts are read; only items
            // of storage type 1 are checked.
            control.apiCacheClear();
            return bean(FileService.class).readProjectDeliveryFilesFromCache(102).stream()
                    .filter(i -> i.getStorageType() == 1).allMatch(i -> i.getDownloadCount() == 1);
        }, 30);
    }

    @Test
    @Order(2)
    void pausedMultiBlockFileResumesFromItsDoneBlocks() throws Exception {
        // with a small file that finishes first: it keeps its progress when the batch is started again
        control.startNewDownload("paused", target.toFile(), 101, "Rice", List.of(1010001L, 1010006L));
        refresh();
        // file(name) is the batch's last file, the big one here, so this waits until it has more
        // than 40 MiB.
        waitUntil("five blocks done", () -> file("paused").getTransferred() > 40 * MB, 60);
        click("paused", downloads.btnPause);
        waitUntil("paused", () -> file("paused").getStatus() == 300, 30);
        // Paused part-way: some progress is kept and the 160 MiB file is not complete.
        assertThat(file("paused").getTransferred()).isBetween(16L * MB, 160L * MB - 1);
        assertThat(onFx(() -> row("paused").getDownloadSize())).isPositive();
        // Cleared so that only requests made after the pause are checked against a fetch from byte
        // 0.
        gets.list.clear();
        // started, paused and started again as soon as the buttons allow
        click("paused", downloads.btnStart);
        click("paused", downloads.btnPause);
        waitUntil("paused again", () -> file("paused").getStatus() == 300, 30);
        click("paused", downloads.btnStart);
        assertBytes("paused");
        // The first file, 101 bytes, is still fully transferred after two restarts.
        assertThat(batch("paused").<FileTaskInfo>getFiles().get(0).getTransferred()).isEqualTo(101);
        assertThat(gets.list).as("no block is fetched again from the start")
                .noneMatch(e -> String.valueOf(e.getArgumentArray()[3]).startsWith("bytes=0-"));
    }

    @Test
    @Order(3)
    void downloadStoppedByLogoutResumesAfterLogin() throws Exception {
        // with one thread a file, as the settings file allows: its blocks are written one after another
        CurrentSettings settings = bean(CurrentSettings.class);
        // Saved so the setting can be put back for the later tests.
        int threads = settings.getEachFileDownloadThreads();
        settings.setEachFileDownloadThreads(1);
        control.startNewDownload("restart", target.toFile(), 101, "Rice", List.of(1010006L));
        waitUntil("two blocks done", () -> file("restart").getTransferred() > 24 * MB, 60);
        // Logging out stops the running download; the records must then show it as paused, status
        // 300.
        logOutAndIn();
        assertThat(file("restart").getStatus()).isEqualTo(300);
        // Opens the downloading view, so its table loads the records again after login.
        fx(() -> bean(MainController.class).onDownloading(null));
        waitUntil("the paused batch with its progress", () -> row("restart") != null && row("restart").getDownloadSize() > 0, 30);
        click("restart", downloads.btnStart);
        assertBytes("restart");
        settings.setEachFileDownloadThreads(threads);
    }

    @Test
    @Order(4)
    void changedServerBytesFailVerificationAndAreCanceled() throws Exception {
        Path readme = RunningProgram.data.resolve("projects/GN2026001/files/README.txt");
        byte[] changed = Files.readAllBytes(readme);
        // XOR with 0x20 flips one bit of the first byte: the length stays the same but the
        // checksum no longer matches.
        changed[0] ^= 0x20; // the stand-in still gives the CRC-64 of the bytes it started with
        Files.write(readme, changed);
        control.startNewDownload("changed", target.toFile(), 101, "Rice", List.of(1010001L));
        // Status 500 is what this test waits on as a failed verification, and 700 as canceled.
        waitUntil("verification failed", () -> file("changed").getStatus() == 500, 60);
        refresh();
        waitUntil("its status text", () -> row("changed") != null && "File verification failed".equals(row("changed").getErrMsg()), 30);
        click("changed", downloads.btnCancel);
        waitUntil("canceled", () -> file("changed").getStatus() == 700, 30);
        refresh();
        waitUntil("gone from the downloading table", () -> downloads.table.getItems().isEmpty(), 30);
    }

    @Test
    @Order(5)
    void transferredListIsSearchedAndDeleted() throws Exception {
        TransferredTableController done = bean(TransferredTableController.class);
        fx(() -> bean(MainController.class).onTransferred(null));
        // Newest batch first; the canceled batch is listed with the finished ones.
        waitUntil("the finished and canceled batches", () -> names(done).equals(List.of("changed", "restart", "paused", "both")), 30);
        // The search matches file paths: both, paused and restart each hold sample_big.fq, and
        // changed does not.
        search(done, "sample_big");
        waitUntil("the big file of each batch", () -> names(done).size() == 3
                && names(done).stream().allMatch(n -> n.endsWith("/sample_big.fq")), 30);
        search(done, "");
        // With the batch folder moved away, opening it must give the missing-folder toast; row 3
        // is both, the oldest batch.
        Files.move(target.resolve("both"), target.resolve("moved"));
        waitUntil("four batches", () -> names(done).size() == 4, 30);
        fx(() -> {
            done.table.getSelectionModel().select(3);
            done.onOpenDir(null);
        });
        waitUntil("the missing-folder toast", () -> "The target folder no longer exists.".equals(toast(done.window())), 10);
        // Moved back, so the test can check that deletion with cbLocal ticked removes the files.
        Files.move(target.resolve("moved"), target.resolve("both"));
        DeletionConfirmDialogController confirm = bean(DeletionConfirmDialogController.class);
        fx(() -> {
            done.table.getSelectionModel().select(3);
            done.onDelete(null);
            confirm.cbLocal.setSelected(true);
            confirm.onConfirm(null);
        });
        waitUntil("deleted", () -> names(done).equals(List.of("changed", "restart", "paused")), 30);
        assertThat(target.resolve("both")).as("its files, ticked to go too").doesNotExist();
        assertThat(target.resolve("paused")).as("the other downloads' files").isNotEmptyDirectory();
        // After a new login the records still lack both, so the deletion was stored and not just
        // shown.
        logOutAndIn();
        assertThat(control.dataService().queryBatch(BatchRecordsQuery.downloadQuery))
                .extracting(BatchFileEntity::getBatchName).containsExactly("changed", "restart", "paused");
    }

    @Test
    @Order(6)
    void oldRecordsAreImportedAtLoginOnConfirm() throws Exception {
        // Logged out first, so the old data file exists before the next login looks for it.
        logOut();
        Path old = RunningProgram.home.resolve("genean/data/1/genean.data");
        String root = target.resolve("old").toString();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + old); Statement s = c.createStatement()) {
            // The old tables are made by hand with the columns and order that the import reads.
            s.execute("create table download_batch (id text, name text, root text, mark text, type int)");
            s.execute("create table download_file (batchId text, fileId bigint, type int, uploadId text, deliveryId text,"
                    + " projectName text, projectId int, \"key\" text, clientPath text, serverPath text, size bigint,"
                    + " status int, flag int, transferred bigint, finishedTime bigint, createTime bigint)");
            // Two old batches under the same root: one finished and one part-way through.
            s.execute("insert into download_batch values ('o1', 'old-done', '" + root + "', null, 1),"
                    + " ('o2', 'old-half', '" + root + "', null, 1)");
            // old-done has status 600 with 101 of 101 bytes; old-half has status 100 with 40 of
            // 100 bytes.
            s.execute("insert into download_file values"
                    + " ('o1', 1010001, 1, null, 'DL101', 'Rice', 101, 'GN2026001/README.txt', '" + root + "/README.txt',"
                    + " '/GN2026001/README.txt', 101, 600, 4, 101, 1700000100000, 1700000000000),"
                    + " ('o2', 1010004, 1, null, 'DL101', 'Rice', 101, 'GN2026001/reads/lane1/sampleA_R1.fq',"
                    + " '" + root + "/sampleA_R1.fq', '/GN2026001/reads/lane1/sampleA_R1.fq', 100, 100, 0, 40, 0, 1700000200000)");
        }
        logIn();
        // Button 0 accepts the import; the old file is gone once it has been read in.
        answerAlert(bean(MainController.class).getResourceBundle().getString("txt.old-data.msg"), 0);
        waitUntil("the old file imported", () -> !Files.exists(old), 30);
        TransferredTableController done = bean(TransferredTableController.class);
        fx(() -> bean(MainController.class).onTransferred(null));
        waitUntil("the finished one transferred", () -> names(done).contains("old-done"), 30);
        refresh();
        // The part-done file comes back paused, status 300, keeping its 40 bytes.
        waitUntil("the unfinished one paused", () -> row("old-half") != null && row("old-half").getStatus() == 300
                && row("old-half").getDownloadSize() == 40, 30);
    }

    @Test
    @Order(7)
    void closeAsksFirstAndEndsTheProgramOnConfirmOnly() throws Exception {
        // The big file is still downloading when close is pressed, which makes the program ask
        // first.
        control.startNewDownload("closing", target.toFile(), 101, "Rice", List.of(1010006L));
        waitUntil("downloading", () -> file("closing").getStatus() == 100 && file("closing").getTransferred() > 0, 60);
        String ask = bean(MainController.class).getResourceBundle().getString("txt.exit.confirm");
        JFXButton close = RunningProgram.titleButton("CLOSE");
        // runLater rather than onFx: the question blocks the FX thread in a nested loop, so a call
        // that waits for it would hang.
        Platform.runLater(close::fire); // the question waits in a nested event loop
        // Button 1 declines; after a second the window and the download, status 100, must still be
        // running.
        answerAlert(ask, 1);
        Thread.sleep(1000);
        assertThat(onFx(() -> GUIState.getStage().isShowing() && shows(MainView.class))).isTrue();
        assertThat(file("closing").getStatus()).as("still downloading").isEqualTo(100);
        Platform.runLater(close::fire);
        answerAlert(ask, 0);
        // Polls every 100 ms and fails if the context is still active after 30 s.
        for (long deadline = System.currentTimeMillis() + 30_000; program.isActive(); Thread.sleep(100)) {
            assertThat(System.currentTimeMillis()).as("the program ends").isLessThan(deadline);
        }
    }

    /**
     * Unlike Runnable, it may throw checked exceptions, so test code can call blocking helpers.
     */
    private interface FxAction { // also the body of a daemon thread
        void run() throws Exception;
    }

    /**
     * Runs the action on the FX thread and waits for it; onFx is given a result of null.
     */
    private static void fx(FxAction action) throws Exception {
        onFx(() -> {
            action.run();
            return null;
        });
    }

    private static Path write(Path file, int mb) throws Exception {
        byte[] chunk = new byte[MB];
        // Seeded with the size, so a file of the same size always has the same bytes.
        Random random = new Random(mb);
        try (OutputStream out = Files.newOutputStream(file)) {
            for (int i = 0; i < mb; i++) {
                random.nextBytes(chunk);
                out.write(chunk);
            }
        }
        return file;
    }

    /** A TCP link to the port, about 16 MB/s a connection towards the client. */
    private static int slowLink(int port) throws Exception {
        // Port 0 takes any free port; the relay listens on loopback only, with a backlog of 50.
        ServerSocket link = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (true) {
                Socket client = link.accept();
                Socket server = new Socket(InetAddress.getLoopbackAddress(), port);
                // Requests go to the server unthrottled; only the data sent back to the client is
                // slowed.
                daemon(() -> pipe(client.getInputStream(), server.getOutputStream(), 0));
                daemon(() -> pipe(server.getInputStream(), client.getOutputStream(), 4));
            }
        });
        return link.getLocalPort();
    }

    private static void pipe(InputStream in, OutputStream out, int msPer64k) throws Exception {
        byte[] buffer = new byte[65536];
        // Both streams close when the sender ends its stream, which ends the other direction's
        // copy with an exception that daemon discards.
        try (in; out) {
            for (int n; (n = in.read(buffer)) > 0; Thread.sleep(msPer64k)) {
                out.write(buffer, 0, n);
            }
        }
    }

    private static void daemon(FxAction action) {
        // Exceptions are dropped, so closed sockets end relay threads quietly; daemon threads do
        // not keep the JVM alive.
        Thread thread = new Thread(() -> {
            try {
                action.run();
            } catch (Exception ignored) {
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private static void logIn() throws Exception {
        RunningProgram.logIn("alice@genean.test", "alice-pass");
        waitUntil("the main window", () -> shows(MainView.class), 30);
    }

    /** Logout from the main window's menu: as a quit, it stops the downloads and closes the records. */
    private static void logOutAndIn() throws Exception {
        logOut();
        logIn();
    }

    /**
     * Read from the stored records, not the UI, so state is seen even when no table shows it; null
     * if no batch has that name.
     */
    private static BatchFileEntity batch(String name) {
        return control.dataService().queryBatch(BatchRecordsQuery.downloadQuery).stream()
                .filter(b -> b.getBatchName().equals(name)).findFirst().orElse(null);
    }

    private static FileTaskInfo file(String name) {
        BatchFileEntity batch = batch(name);
        // Returns an empty FileTaskInfo before the batch exists, so polling lambdas read default
        // fields instead of failing on null.
        return batch == null ? new FileTaskInfo() : batch.<FileTaskInfo>getFiles().get(batch.getFiles().size() - 1);
    }

    private static BatchFileEntity finished(String name) throws Exception {
        // Waits up to 120 s for the batch status to reach 600.
        waitUntil(name + " finished", () -> batch(name) != null && batch(name).getStatus() == 600, 120);
        return batch(name);
    }

    private static void assertBytes(String name) throws Exception {
        finished(name);
        // Compares with the big file, so it applies only to batches whose last file is
        // sample_big.fq.
        assertThat(Files.mismatch(Path.of(file(name).getClientPath()), big)).isEqualTo(-1L);
    }

    private static DownloadTableItemEntity row(String name) {
        return downloads.table.getItems().stream().filter(r -> r.getName().equals(name)).findFirst().orElse(null);
    }

    private static void refresh() throws Exception {
        fx(() -> downloads.onRefresh(null));
    }

    /** Selects the batch's row in the downloading table and clicks the button once it is enabled. */
    private static void click(String name, JFXButton button) throws Exception {
        // The row may not be in the table until a refresh after the batch starts.
        if (onFx(() -> row(name) == null)) {
            refresh();
        }
        waitUntil(name + " can be clicked", () -> {
            // The row is selected again on each poll because a refresh replaces the items, and
            // button state follows the selection.
            downloads.table.getSelectionModel().clearSelection();
            if (row(name) != null) {
                downloads.table.getSelectionModel().select(row(name));
            }
            return !button.isDisabled();
        }, 30);
        fx(button::fire);
    }

    private static void search(TransferredTableController done, String word) throws Exception {
        fx(() -> {
            done.txtSearch.setText(word);
            // Calls the field's action handler directly with a null event, as pressing Enter
            // would.
            done.txtSearch.getOnAction().handle(null);
        });
    }

    private static List<String> names(TransferredTableController done) {
        return done.table.getItems().stream().map(DownloadTableItemEntity::getName).collect(Collectors.toList());
    }
}
