/*
 * Drives the running client's settings and update dialogs through the login window's menu, then
 * checks the results in beans, in the saved settings file and on disk. Before the tests, the
 * settings file is deleted and the program is started. A copy of its data, whose
 * version.properties gains a higher build line, is served from a second StubServer. The tests run
 * in @Order and build on each other's state: saving and cancelling settings, switching language,
 * moving the visit node to the second server, updating from it, checking versions, then a
 * first-start style node choice. The helpers find dialog controls by row and by position inside
 * settingsContent.
 */
package com.obdania.fontaine;

import com.obdania.fontaine.config.CurrentSettings;
import com.obdania.fontaine.controller.GUIControl;
import com.obdania.fontaine.controller.LoginController;
import com.obdania.fontaine.controller.dialogs.SettingsController;
import com.obdania.fontaine.controller.dialogs.UpdaterDialogController;
import com.obdania.fontaine.service.CommonService;
import com.obdania.fontaine.service.CurrentSession;
import com.obdania.fontaine.service.entity.VersionInfo;
import com.obdania.fontaine.stubs.StubServer;

import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.zip.ZipInputStream;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.RadioButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.boot.context.properties.source.MapConfigurationPropertySource;
import org.springframework.util.FileSystemUtils;
import org.springframework.web.client.RestTemplate;

import static com.obdania.fontaine.RunningProgram.answerAlert;
import static com.obdania.fontaine.RunningProgram.bean;
import static com.obdania.fontaine.RunningProgram.onFx;
import static com.obdania.fontaine.RunningProgram.showingWindows;
import static com.obdania.fontaine.RunningProgram.waitUntil;
import static org.assertj.core.api.Assertions.assertThat;

/**
 * The settings dialog and the update dialog, driven from the login window's menu. A second stand-in offers a newer
 * build; the tests run in order (node change, then update from that node).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SettingsAndUpdateTest {
    /**
     * Deleted in start and in stop, so the first test begins with no saved file and readBack sees
     * only what the dialog wrote.
     */
    private static final Path SETTINGS = Paths.get(System.getenv("APPDATA"), "genean", "settings.properties");
    /**
     * Both paths are relative to the working directory; the update test expects CFG's app.mainjar
     * to be rewritten to APP's file name and the patch content to be written to APP.
     */
    private static final Path CFG = Paths.get("GENEAN.cfg"), APP = Paths.get("genean-app-20261215120000");
    private static StubServer newer;
    private static Path newerData;

    @BeforeAll
    static void start() throws Exception {
        Files.deleteIfExists(SETTINGS);
        // Starts the program with the task and thread settings switched on; the first test edits
        // two integer combos, in rows 3 and 4 of the dialog.
        RunningProgram.start("--settings.enable-task-settings=true", "--settings.enable-thread-settings=true");
        newerData = RunningProgram.home.resolve("newer-data");
        FileSystemUtils.copyRecursively(RunningProgram.data, newerData);
        // Properties.load keeps the last value of a repeated key, so build reads as 20261215120000
        // even if the copied file already has one; the leading newline keeps the line separate
        // from an unterminated last line.
        Files.writeString(newerData.resolve("version.properties"), "\nbuild=20261215120000\n", StandardOpenOption.APPEND);
        // Port 0 lets the server take any free port; baseUrl() later gives the address typed into
        // the node field.
        newer = StubServer.start("127.0.0.1", 0, newerData);
    }

    @AfterAll
    static void stop() throws Exception {
        RunningProgram.stop();
        newer.close();
        // Removes the folder the update uses, and the files the tests create, so a rerun starts
        // from the same state.
        FileSystemUtils.deleteRecursively(Paths.get("update"));
        for (Path p : List.of(CFG, APP, SETTINGS)) {
            Files.deleteIfExists(p);
        }
    }

    @Test
    @Order(1)
    void settingsAreSavedAndReadBackAndCancelKeepsThem() throws Exception {
        // The test later asserts that "xx" is saved unchanged, so confirming without touching the
        // language buttons keeps the current language.
        bean(CurrentSettings.class).setLanguage("xx"); // a language the dialog does not offer: no button is selected
        openSettings();
        onFx(() -> {
            ((CheckBox) value(2, 0)).setSelected(true);
            // Integer.valueOf picks select(T), which chooses the item equal to 2; a plain int
            // would pick select(int) and choose the item at index 2.
            combo(3).getSelectionModel().select(Integer.valueOf(2));
            combo(4).getSelectionModel().select(Integer.valueOf(4));
            bean(SettingsController.class).onConfirm(null);
            return null;
        });
        // Changing the download settings raises a confirmation alert; it is matched by its English
        // text and answered with choice 0.
        answerAlert(bundle("en").getString("txt.download-settings-change"), 0);
        // Binds the file as the next start would, so the asserts cover what persists and not only
        // the live bean.
        CurrentSettings back = readBack();
        assertThat(back.isUseSystemProxy()).isTrue();
        assertThat(back.getMaxDownloadFiles()).isEqualTo(2);
        assertThat(back.getEachFileDownloadThreads()).isEqualTo(4);
        // The node was not touched, so the node in use (the first server's) is what gets saved.
        assertThat(back.getVisitNode()).isEqualTo(RunningProgram.server.baseUrl());
        assertThat(back.getLanguage()).isEqualTo("xx");

        // Kept so the end of the test can prove that cancel wrote nothing.
        byte[] saved = Files.readAllBytes(SETTINGS);
        openSettings();
        onFx(() -> {
            ((CheckBox) value(2, 0)).setSelected(false);
            combo(4).getSelectionModel().select(Integer.valueOf(1));
            bean(SettingsController.class).onCancel(null);
            return null;
        });
        openSettings();
        // Reopening shows the saved state (checked, and 4), so cancel also discarded the edits
        // inside the dialog.
        assertThat(onFx(() -> ((CheckBox) value(2, 0)).isSelected() && combo(4).getValue() == 4)).isTrue();
        onFx(() -> {
            bean(SettingsController.class).onCancel(null);
            return null;
        });
        assertThat(Files.readAllBytes(SETTINGS)).isEqualTo(saved);
    }

    @Test
    @Order(2)
    void languageSwitchShowsTheOtherBundleAndBack() throws Exception {
        // Ends on "en", which the later tests rely on when they read English texts from the
        // dialogs.
        for (String language : List.of("zh", "en")) {
            openSettings();
            onFx(() -> {
                chooseLanguage(language);
                bean(SettingsController.class).onConfirm(null);
                return null;
            });
            ResourceBundle bundle = bundle(language);
            // The window is relabelled asynchronously, so the test polls until both the login
            // button and the first menu item carry the bundle's texts.
            waitUntil("the login window in " + language, () -> bundle.getString("txt.login").equals(login().btnLogin.getText())
                    && bundle.getString("txt.settings").equals(((Labeled) login().popList.getItems().get(0)).getText()), 20);
        }
    }

    @Test
    @Order(3)
    void visitNodeChangeReachesTheNewNode() throws Exception {
        openSettings();
        // Types the second server's address into the editable combo instead of choosing a listed
        // item.
        onFx(() -> {
            ((ComboBox<?>) value(0, 0)).getEditor().setText(newer.baseUrl());
            bean(SettingsController.class).onConfirm(null);
            return null;
        });
        // only the new node offers build 20261215120000
        CommonService common = bean(CommonService.class);
        // The switch to the new node happens asynchronously; the offered build number is the only
        // thing that tells the two servers apart.
        waitUntil("the new node answers", () -> common.checkVersion().getBuild() == 20261215120000L, 20);
        assertThat(bean(CurrentSettings.class).getVisitNode()).isEqualTo(newer.baseUrl());
        assertThat(readBack().getVisitNode()).isEqualTo(newer.baseUrl());
    }

    @Test
    @Order(4)
    void updateDialogDownloadsAndUnpacksThePatch() throws Exception {
        // Written fresh with another main jar name; after the update its single line must name
        // APP.
        Files.writeString(CFG, "app.mainjar=fontaine-gui-1.0.0.jar\n");
        Properties version = new Properties();
        try (Reader r = Files.newBufferedReader(newerData.resolve("version.properties"))) {
            version.load(r);
        }
        // Menu item 1 opens the update dialog; it shows the version the newer server offers.
        menu(1);
        UpdaterDialogController updater = bean(UpdaterDialogController.class);
        // txtVersion is null until the dialog has loaded; the expected text is the tag followed by
        // " (Build.20261215120000)".
        waitUntil("the update dialog", () -> updater.txtVersion != null && (version.getProperty("tag") + " (Build.20261215120000)")
                .equals(updater.txtVersion.getText()) && version.getProperty("log").equals(updater.logTxt.getText()), 20);
        onFx(() -> {
            updater.btnConfirm.fire();
            return null;
        });
        ResourceBundle en = bundle("en");
        // Finished means three things: the button relabelled to the apply text, the progress at
        // exactly 1.0, and the speed text ending with the finished label in parentheses.
        waitUntil("the patch in place", () -> en.getString("txt.update.apply").equals(updater.btnConfirm.getText())
                && updater.progress.getProgress() == 1.0
                && updater.speedTxt.getText().endsWith("(" + en.getString("txt.download.finished") + ")"), 30);
        assertThat(Files.readAllLines(CFG)).containsExactly("app.mainjar=" + APP);
        try (InputStream in = Files.newInputStream(newerData.resolve(version.getProperty("patch")));
             ZipInputStream zip = new ZipInputStream(in)) {
            // APP must equal the first entry of the patch zip byte for byte, and the download
            // folder must be left empty.
            zip.getNextEntry();
            assertThat(Files.readAllBytes(APP)).isEqualTo(zip.readAllBytes());
        }
        assertThat(Paths.get("update")).isEmptyDirectory();
        onFx(() -> {
            updater.onCancel(null);
            return null;
        });
    }

    @Test
    @Order(5)
    void versionCheckSendsTheClientBuildAndOffersOnlyANewerOne() {
        CommonService common = bean(CommonService.class);
        VersionInfo update = common.checkVersion();
        // At this point the client runs its own build, so the newer server offers tag 1.1.0.
        assertThat(update.getTag()).as("the client is older than 1.1.0").isEqualTo("1.1.0");
        long build = CurrentSession.getClientVersion();
        // With the client build equal to the offered one, checkVersion returns null, so only a
        // strictly newer build is offered. The finally block restores the build for the next test.
        CurrentSession.setClientVersion(update.getBuild());
        try {
            assertThat(common.checkVersion()).as("a client as new as 1.1.0").isNull();
        } finally {
            CurrentSession.setClientVersion(build);
        }
    }

    @Test
    @Order(6)
    void nodeAndLanguageChosenTogetherFromNoNodeGiveNoUnavailableAlert() throws Exception {
        // as at a first start: no node saved, and the template without a root
        bean(CurrentSettings.class).setVisitNode(null);
        // Takes a fresh RestTemplate's default handler, which drops any root URI, so requests have
        // no base until the dialog sets a node.
        bean(RestTemplate.class).setUriTemplateHandler(new RestTemplate().getUriTemplateHandler());
        // The wait below ends only once this flag is true again.
        GUIControl.VersionCheckEnable = false;
        menu(0);
        // Waits for two windows (login and settings) instead of the node text, which stays empty
        // here.
        waitUntil("the settings dialog", () -> showingWindows() == 2, 10);
        onFx(() -> {
            ((ComboBox<?>) value(0, 0)).getEditor().setText(RunningProgram.server.baseUrl());
            chooseLanguage("zh");
            bean(SettingsController.class).onConfirm(null);
            return null;
        });
        ResourceBundle zh = bundle("zh");
        waitUntil("the time answered to the login window in zh", () -> GUIControl.VersionCheckEnable
                && zh.getString("txt.login").equals(login().btnLogin.getText()), 20);
        // One showing window means only the login window is open, so no alert appeared.
        assertThat(onFx(RunningProgram::showingWindows)).as("no alert").isEqualTo(1);
    }

    /**
     * The language radio buttons sit in row 1's value box and carry their language tag as
     * userData; a tag that no button has selects nothing.
     */
    private static void chooseLanguage(String language) {
        ((HBox) row(1).getChildren().get(1)).getChildren().stream()
                .filter(n -> language.equals(n.getUserData())).forEach(n -> ((RadioButton) n).setSelected(true));
    }

    private static LoginController login() {
        return bean(LoginController.class);
    }

    /** Clicks an item of the login window's menu, once no dialog is showing. */
    private static void menu(int index) throws Exception {
        // Clicking only while the login window alone is showing keeps a click from landing while
        // an earlier dialog is still closing.
        waitUntil("no dialog", () -> showingWindows() == 1, 10);
        RunningProgram.clickMenu(login().popList, index);
    }

    /** Opens Settings from the menu and waits until it shows the node in use. */
    private static void openSettings() throws Exception {
        menu(0);
        // Non-empty node text is taken as the sign that the dialog has loaded its values.
        waitUntil("the settings dialog", () -> !((ComboBox<?>) value(0, 0)).getEditor().getText().isEmpty(), 10);
    }

    private static HBox row(int row) {
        // Each row is an HBox whose child 1 holds the value controls that value() indexes.
        return (HBox) bean(SettingsController.class).settingsContent.getChildren().get(row);
    }

    private static Node value(int row, int index) {
        return ((HBox) row(row).getChildren().get(1)).getChildren().get(index);
    }

    @SuppressWarnings("unchecked")
    private static ComboBox<Integer> combo(int row) {
        // The integer combos sit inside a StackPane as its first child.
        return (ComboBox<Integer>) ((StackPane) value(row, 0)).getChildren().get(0);
    }

    /** Binds the saved file as the program does at its next start. */
    private static CurrentSettings readBack() throws Exception {
        Properties saved = new Properties();
        try (Reader r = Files.newBufferedReader(SETTINGS)) {
            saved.load(r);
        }
        // Binds the keys under the "settings" prefix with Spring Boot's binder; get() throws if
        // nothing was bound.
        return new Binder(new MapConfigurationPropertySource(saved)).bind("settings", CurrentSettings.class).get();
    }

    private static ResourceBundle bundle(String language) {
        // The no-fallback control makes a missing language file fail, instead of silently giving
        // the default locale's texts.
        return ResourceBundle.getBundle("language.strings", Locale.forLanguageTag(language),
                ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
    }
}
