package com.obdania.fontaine;

import com.obdania.fontaine.controller.LoginController;
import com.obdania.fontaine.custom.SplashScreenCustom;
import com.obdania.fontaine.view.ForgetPasswordView;
import com.obdania.fontaine.view.LoginView;
import com.obdania.fontaine.view.MainView;
import com.obdania.fontaine.view.dialogs.DeletionConfirmDialog;
import com.obdania.fontaine.view.dialogs.DownloadChooserDialog;
import com.obdania.fontaine.view.dialogs.SecondlyAuthorityDialog;
import com.obdania.fontaine.view.dialogs.SettingsView;
import com.obdania.fontaine.view.dialogs.UpdaterDialog;

import de.felixroske.jfxsupport.AbstractFxmlView;
import de.felixroske.jfxsupport.FXMLView;
import de.felixroske.jfxsupport.GUIState;
import de.felixroske.jfxsupport.JavaFxSpringApplication;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.Parent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Starts the program as GUIApplication.main does (run it under Xvfb) and loads every view.
 */
class GUIApplicationTest {

    private static volatile ConfigurableApplicationContext context;

    /** Hands the program's context to the test (through context.initializer.classes). */
    public static class ContextCapture implements ApplicationContextInitializer<ConfigurableApplicationContext> {
        @Override
        public void initialize(ConfigurableApplicationContext ctx) {
            context = ctx;
        }
    }

    @Test
    void showsLoginAndLoadsEveryView() throws Exception {
        String[] args = {"--context.initializer.classes=" + ContextCapture.class.getName()};
        Thread launcher = new Thread(() -> JavaFxSpringApplication.launch(GUIApplication.class, LoginView.class, new SplashScreenCustom(), args));
        launcher.setDaemon(true);
        launcher.start();

        long deadline = System.currentTimeMillis() + 60_000;
        while (GUIState.getScene() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        assertThat(context).as("the program's context").isNotNull();
        Parent root = onFx(() -> context.getBean(LoginView.class).getView()); // throws what stopped the login view
        while (!onFx(() -> GUIState.getStage().isShowing() && GUIState.getScene().getRoot() == root)) {
            assertThat(System.currentTimeMillis()).as("the login window shows within 60 s").isLessThan(deadline);
            Thread.sleep(200);
        }
        LoginController login = context.getBean(LoginController.class);
        assertThat(List.of(login.txtEmail, login.txtPassword, login.btnLogin)).doesNotContainNull();
        assertThat(login.popList.getItems()).isNotEmpty();

        for (Class<? extends AbstractFxmlView> view : List.of(MainView.class, ForgetPasswordView.class,
                DeletionConfirmDialog.class, DownloadChooserDialog.class, SecondlyAuthorityDialog.class,
                SettingsView.class, UpdaterDialog.class)) {
            assertThat(onFx(() -> context.getBean(view).getView())).as(view.getSimpleName()).isNotNull();
            for (String css : view.getAnnotation(FXMLView.class).css()) {
                assertThat(getClass().getResource(css)).as(css).isNotNull();
            }
        }
    }

    @Test
    void bundlesHoldEveryKeyTheCodeReads() throws Exception {
        Pattern key = Pattern.compile("\"((txt|msg|fmt|prompt)\\.[\\w.-]+)\"");
        Properties en = bundle("/language/strings.properties"), zh = bundle("/language/strings_zh.properties");
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator) {
                Matcher m = key.matcher(Files.readString(file));
                while (m.find()) {
                    assertThat(en).as(file.getFileName() + " in strings").containsKey(m.group(1));
                    assertThat(zh).as(file.getFileName() + " in strings_zh").containsKey(m.group(1));
                }
            }
        }
        assertThat(zh.keySet()).containsExactlyInAnyOrderElementsOf(en.keySet());
    }

    @AfterAll
    static void exit() {
        if (context != null) {
            Platform.exit();
        }
    }

    private static Properties bundle(String path) throws Exception {
        Properties properties = new Properties();
        properties.load(new InputStreamReader(GUIApplicationTest.class.getResourceAsStream(path), StandardCharsets.UTF_8));
        return properties;
    }

    private static <T> T onFx(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        return task.get(30, TimeUnit.SECONDS);
    }
}
