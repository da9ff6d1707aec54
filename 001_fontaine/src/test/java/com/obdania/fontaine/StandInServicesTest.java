package com.obdania.fontaine;

import com.obdania.fontaine.service.CommonService;
import com.obdania.fontaine.service.CurrentSession;
import com.obdania.fontaine.service.FileService;
import com.obdania.fontaine.service.ProjectService;
import com.obdania.fontaine.service.UserService;
import com.obdania.fontaine.service.entity.DeliveryFileItem;
import com.obdania.fontaine.service.entity.DownloadFileInfo;
import com.obdania.fontaine.service.entity.ProjectItem;
import com.obdania.fontaine.service.entity.RetResultEntity;
import com.obdania.fontaine.service.entity.StsToken;
import com.obdania.fontaine.service.entity.VersionInfo;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The program's own services (its RestTemplate with the version and Auth headers) against the running stand-in.
 */
class StandInServicesTest {
    static UserService users;

    @BeforeAll
    static void start() throws Exception {
        RunningProgram.start();
        users = RunningProgram.bean(UserService.class);
    }

    @AfterAll
    static void exit() throws Exception {
        RunningProgram.stop();
    }

    static void loginAlice() {
        assertThat(users.login("alice@genean.test", "alice-pass", null).isSuccess()).isTrue();
    }

    @Test
    void loginWithWrongPasswordWithoutAndWithMailCode() {
        assertThat(users.login("alice@genean.test", "wrong", null).getRetCode()).isEqualTo(102011002);
        assertThat(users.login("carol@genean.test", "carol-pass", null).getRetCode()).isEqualTo(100540104);
        RetResultEntity<?> alice = users.login("alice@genean.test", "alice-pass", null);
        assertThat(alice.isSuccess()).isTrue();
        assertThat(CurrentSession.getToken().getUserId()).isEqualTo(1);
        assertThat(users.userInfo().getResult().getEmail()).isEqualTo("alice@genean.test");

        assertThat(users.login("bob@genean.test", "bob-pass", null).getRetCode()).isEqualTo(102011022);
        assertThat(users.sendMailCode("bob@genean.test", "bob-pass").isSuccess()).isTrue();
        String code = RunningProgram.server.lastMailCode("bob@genean.test");
        assertThat(code).matches("\\d{6}");
        assertThat(users.login("bob@genean.test", "bob-pass", code.equals("000000") ? "111111" : "000000").getRetCode())
                .isEqualTo(102011020);
        assertThat(users.login("bob@genean.test", "bob-pass", code).isSuccess()).isTrue();
        assertThat(CurrentSession.getToken().getUserId()).isEqualTo(2);
        assertThat(users.forgotPassword("nobody@genean.test").isSuccess()).isFalse();
    }

    @Test
    void projectsNeedLoginAndApplyTheSearchWord() {
        ProjectService projects = RunningProgram.bean(ProjectService.class);
        users.logout();
        assertThat(projects.queryDeliveryProjects(null, 1, 20).getRetCode()).isEqualTo(100510101);
        loginAlice();
        assertThat(projects.queryDeliveryProjects(null, 1, 20).getResult().getTotal()).isEqualTo(2);
        List<ProjectItem> wheat = projects.queryDeliveryProjects("wheat", 1, 20).getResult().getList();
        assertThat(wheat).extracting(ProjectItem::getProjectNo).containsExactly("GN2026002");
    }

    @Test
    void fileListTokensAndDownloadCallback() throws Exception {
        loginAlice();
        FileService files = RunningProgram.bean(FileService.class);
        files.clearCache();
        assertThat(files.deliveryFileList(101, null, 0L, 1, 20).getResult().getList())
                .extracting(DeliveryFileItem::getName).containsExactly("README.txt", "reads");
        DeliveryFileItem r1 = files.deliveryFileList(101, "R1", 0L, 1, 20).getResult().getList().get(0);
        assertThat(r1.getKey()).isEqualTo("GN2026001/reads/lane1/sampleA_R1.fq");
        assertThat(r1.getFileSize()).isEqualTo(Files.size(RunningProgram.data.resolve("projects/GN2026001/files/reads/lane1/sampleA_R1.fq")));

        StsToken oss = files.downloadToken(101, List.of(r1.getFileId())).getResult().get(0);
        assertThat(oss.getMediaType()).isEqualTo("oss");
        assertThat(oss.getEndpoint()).isEqualTo(RunningProgram.server.baseUrl());
        assertThat(oss.getBucket()).isEqualTo("genean-oss");
        assertThat(oss.getStsExpirationMillisSec()).isGreaterThan(System.currentTimeMillis());
        long minioFile = files.readProjectDeliveryFilesFromCache(102).stream().filter(f -> f.getName().equals("summary.txt"))
                .findFirst().orElseThrow().getFileId();
        StsToken minio = files.downloadToken(102, List.of(minioFile)).getResult().get(0);
        assertThat(minio.getMediaType()).isEqualTo("minio");
        assertThat(minio.getEndpoint()).isEqualTo(RunningProgram.server.minioEndpoint());

        List<DownloadFileInfo> done = files.queryDeliveryDownloadFiles(101, "batch1", r1.getFileId(),
                RunningProgram.home.toString());
        done.forEach(f -> f.setFinishedTime(System.currentTimeMillis()));
        files.syncDownload(done);
        assertThat(done).singleElement().matches(DownloadFileInfo::isFlagSynced);
        files.clearCache();
        assertThat(files.readProjectDeliveryFilesFromCache(101).stream().filter(f -> f.getFileId() == r1.getFileId())
                .findFirst().orElseThrow().getDownloadCount()).isEqualTo(r1.getDownloadCount() + 1);
    }

    @Test
    void serverTimeAndVersionCheck() throws Exception {
        CommonService common = RunningProgram.bean(CommonService.class);
        CommonService.ServerTime time = common.serverTime();
        assertThat(time.isCheckApiEnable()).isTrue();
        assertThat(Math.abs(time.getTime() - System.currentTimeMillis())).isLessThan(60_000);
        assertThat(common.checkVersion()).as("the client is as new as 1.1.0").isNull();

        long build = CurrentSession.getClientVersion();
        CurrentSession.setClientVersion(20260101000000L);
        try {
            VersionInfo update = common.checkVersion();
            assertThat(update.getTag()).isEqualTo("1.1.0");
            try (InputStream in = new URL(update.getPatchUrl()).openStream()) {
                assertThat(in.readAllBytes()).isEqualTo(Files.readAllBytes(RunningProgram.data.resolve("fontaine-1.1.0-patch.zip")));
            }
        } finally {
            CurrentSession.setClientVersion(build);
        }
    }
}
