/*
 * Smoke-tests the running program and its message bundles. The first test starts the program once
 * through RunningProgram with the system-proxy setting on. It checks that the setting reached the
 * JVM property and that the login controller got its controls and menu items. It also checks that
 * each listed view builds on the JavaFX thread and that its stylesheets resolve. The second test
 * needs no program: it scans the main Java sources for quoted message keys and requires each one
 * in both the English and zh bundles, which must hold the same keys.
 */
package com.obdania.fontaine;

import com.obdania.fontaine.controller.LoginController;
import com.obdania.fontaine.view.ForgetPasswordView;
import com.obdania.fontaine.view.MainView;
import com.obdania.fontaine.view.dialogs.DeletionConfirmDialog;
import com.obdania.fontaine.view.dialogs.DownloadChooserDialog;
import com.obdania.fontaine.view.dialogs.SecondlyAuthorityDialog;
import com.obdania.fontaine.view.dialogs.SettingsView;
import com.obdania.fontaine.view.dialogs.UpdaterDialog;

import de.felixroske.jfxsupport.AbstractFxmlView;
import de.felixroske.jfxsupport.FXMLView;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;


import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Starts the program as GUIApplication.main does (run it under Xvfb), set to use the system proxy, and loads every
 * view.
 */
class GUIApplicationTest {

    @Test
    void showsLoginAndLoadsEveryView() throws Exception {
        // The argument only takes effect on the first start in this JVM, since start otherwise
        // returns the context that is already running.
        ConfigurableApplicationContext context = RunningProgram.start("--settings.use-system-proxy=true");
        assertThat(System.getProperty("java.net.useSystemProxies")).as("the settings' system proxy").isEqualTo("true");
        LoginController login = context.getBean(LoginController.class);
        // A null here means the controller field for that control was never filled in when the
        // login view loaded.
        assertThat(List.of(login.txtEmail, login.txtPassword, login.btnLogin)).doesNotContainNull();
        assertThat(login.popList.getItems()).isNotEmpty();

        for (Class<? extends AbstractFxmlView> view : List.of(MainView.class, ForgetPasswordView.class,
                DeletionConfirmDialog.class, DownloadChooserDialog.class, SecondlyAuthorityDialog.class,
                SettingsView.class, UpdaterDialog.class)) {
            // getView runs through onFx so the view's nodes are built on the JavaFX thread, and
            // the view's simple name labels any failure.
            assertThat(RunningProgram.onFx(() -> context.getBean(view).getView())).as(view.getSimpleName()).isNotNull();
            // Each css path from the view's FXMLView annotation is resolved by Class.getResource,
            // relative to this class's package unless it starts with a slash, so a missing
            // stylesheet shows as null.
            for (String css : view.getAnnotation(FXMLView.class).css()) {
                assertThat(getClass().getResource(css)).as(css).isNotNull();
            }
        }
    }

    @Test
    void bundlesHoldEveryKeyTheCodeReads() throws Exception {
        // Matches only double-quoted literals that start with txt., msg., fmt. or prompt. and
        // continue with word characters, dots or hyphens; group 1 is the bare key, so
        // "msg.2fa.invalid" yields msg.2fa.invalid, and keys built by concatenation are not seen.
        Pattern key = Pattern.compile("\"((txt|msg|fmt|prompt)\\.[\\w.-]+)\"");
        Properties en = bundle("/language/strings.properties"), zh = bundle("/language/strings_zh.properties");
        // The path is relative to the working directory, so the test expects to run from the
        // module root.
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator) {
                Matcher m = key.matcher(Files.readString(file));
                while (m.find()) {
                    assertThat(en).as(file.getFileName() + " in strings").containsKey(m.group(1));
                    assertThat(zh).as(file.getFileName() + " in strings_zh").containsKey(m.group(1));
                }
            }
        }
        // Besides the keys the code uses, the two bundles must match each other, so a key present
        // in only one fails even if no code reads it.
        assertThat(zh.keySet()).containsExactlyInAnyOrderElementsOf(en.keySet());
    }

    @AfterAll
    static void exit() throws Exception {
        RunningProgram.stop();
    }

    private static Properties bundle(String path) throws Exception {
        Properties properties = new Properties();
        // Reading through a UTF-8 reader lets non-ASCII values load as written, whereas
        // Properties.load on a raw stream would decode ISO-8859-1.
        properties.load(new InputStreamReader(GUIApplicationTest.class.getResourceAsStream(path), StandardCharsets.UTF_8));
        return properties;
    }
}
