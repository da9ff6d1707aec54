package com.obdania.fontaine;

import com.obdania.fontaine.controller.LoginController;
import com.obdania.fontaine.controller.MainController;
import com.obdania.fontaine.controls.toast.JFXSnackbar;
import com.obdania.fontaine.custom.SplashScreenCustom;
import com.obdania.fontaine.stubs.StubServer;
import com.obdania.fontaine.view.LoginView;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.svg.SVGGlyph;

import de.felixroske.jfxsupport.AbstractFxmlView;
import de.felixroske.jfxsupport.GUIState;
import de.felixroske.jfxsupport.JavaFxSpringApplication;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Window;

import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.util.FileSystemUtils;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Starts the stand-in server on a copy of stubs/data and the program as GUIApplication.main does, pointed at it
 * (run under Xvfb, with openbox as the window manager that maximizes and minimizes). One program a JVM: surefire
 * forks a JVM for each test class.
 */
public final class RunningProgram {
    public static StubServer server;
    public static Path data;
    public static Path home;
    private static Process windowManager;
    /**
     * Volatile because it is set on the program's start thread and polled by the test thread.
     */
    private static volatile ConfigurableApplicationContext context;

    /** Hands the program's context to the tests (through context.initializer.classes). */
    public static class ContextCapture implements ApplicationContextInitializer<ConfigurableApplicationContext> {
        @Override
        public void initialize(ConfigurableApplicationContext ctx) {
            // Runs when the program's context is created; start() waits for it.
            context = ctx;
        }
    }

    private RunningProgram() {
    }

    /**
     * Starts the stand-in and the program once, and waits for the login window.
     *
     * @param args more program arguments, e.g. --user.auto-save=false
     * @return the program's context
     */
    public static synchronized ConfigurableApplicationContext start(String... args) throws Exception {
        // Only the first call starts anything. Later calls in the same JVM return the same context
        // and ignore their arguments.
        if (context != null) {
            return context;
        }
        home = Files.createTempDirectory("fontaine-home");
        // user.home points to the temporary directory so the program's files land there and stop()
        // deletes them.
        System.setProperty("user.home", home.toString());
        data = home.resolve("stubs-data");
        // Works on a copy so tests can change data without touching stubs/data. The path is
        // relative to the working directory.
        FileSystemUtils.copyRecursively(Paths.get("../stubs/data"), data);
        // Port 0 takes a free port; baseUrl() is then passed as the visit node.
        server = StubServer.start("127.0.0.1", 0, data);
        // The window manager's output is discarded so a full pipe cannot block it.
        windowManager = new ProcessBuilder("openbox").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        List<String> all = new ArrayList<>(List.of("--context.initializer.classes=" + ContextCapture.class.getName(),
                "--settings.visit-node=" + server.baseUrl(), "--settings.language=en"));
        all.addAll(Arrays.asList(args));
        Thread launcher = new Thread(() -> JavaFxSpringApplication.launch(GUIApplication.class, LoginView.class,
                new SplashScreenCustom(), all.toArray(new String[0])));
        // A daemon thread, so the JVM can exit even if the launch never returns.
        launcher.setDaemon(true);
        launcher.start();
        // Up to 60 seconds for the context and the scene, then up to 60 more for the login view.
        long deadline = System.currentTimeMillis() + 60_000;
        while (context == null || GUIState.getScene() == null) {
            assertThat(System.currentTimeMillis()).as("the program starts").isLessThan(deadline);
            Thread.sleep(100);
        }
        waitUntil("the login window shows", () -> GUIState.getStage().isShowing()
                && GUIState.getScene().getRoot() == context.getBean(LoginView.class).getView(), 60);
        return context;
    }

    public static <T> T bean(Class<T> type) {
        return context.getBean(type);
    }

    /** Runs on the JavaFX thread and returns its result. */
    public static <T> T onFx(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        // The 30-second cap makes a blocked JavaFX thread fail the test instead of hanging it.
        // Exceptions from the call arrive wrapped in an ExecutionException.
        return task.get(30, TimeUnit.SECONDS);
    }

    /** Waits until the condition, checked on the JavaFX thread, holds. */
    public static void waitUntil(String what, BooleanSupplier condition, int seconds) throws Exception {
        // The condition is checked every 100 ms and always at least once. Once the deadline has
        // passed it fails, described by "what".
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        while (!onFx(condition::getAsBoolean)) {
            assertThat(System.currentTimeMillis()).as(what).isLessThan(deadline);
            Thread.sleep(100);
        }
    }

    /** @return whether the window shows the view (call on the JavaFX thread). */
    public static boolean shows(Class<? extends AbstractFxmlView> view) {
        return GUIState.getScene().getRoot() == bean(view).getView();
    }

    /** @return how many windows show (call on the JavaFX thread). */
    public static long showingWindows() {
        return Window.getWindows().stream().filter(Window::isShowing).count();
    }

    /** Types the email and password into the login window and presses Log In. */
    public static void logIn(String email, String password) throws Exception {
        LoginController login = bean(LoginController.class);
        onFx(() -> {
            login.txtEmail.setText(email);
            login.txtPassword.setText(password);
            login.btnLogin.fire();
            return null;
        });
    }

    /** Clicks an item of a window's menu. */
    public static void clickMenu(ListView<?> popList, int index) throws Exception {
        onFx(() -> {
            popList.getSelectionModel().select(index);
            // The item is selected first, because the menu acts on the selection when it gets the
            // primary click.
            popList.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, true, false, false, null));
            return null;
        });
    }

    /** Logout from the main window's menu; waits for the login window. */
    public static void logOut() throws Exception {
        clickMenu(bean(MainController.class).popList, 0);
        waitUntil("the login window", () -> shows(LoginView.class), 30);
    }

    /** @return the title bar button of the window shown that shows the glyph (CLOSE, MINUS, RESIZE_MAX, RESIZE_MIN). */
    public static JFXButton titleButton(String glyph) throws Exception {
        return onFx(() -> GUIState.getScene().getRoot().lookupAll(".status-button").stream().map(b -> (JFXButton) b)
                .filter(b -> glyph.equals(((SVGGlyph) b.getGraphic()).getName())).findFirst().orElseThrow());
    }

    /** Waits for the alert that shows the text and presses its button: 0 Confirm, 1 Cancel. */
    public static void answerAlert(String text, int button) throws Exception {
        // Waits until the alert has more buttons than the index, so get(button) stays in range.
        waitUntil("alert: " + text, () -> alertButtons(text).size() > button, 10);
        onFx(() -> {
            alertButtons(text).get(button).fire();
            return null;
        });
    }

    private static List<ButtonBase> alertButtons(String text) {
        for (Window window : Window.getWindows()) {
            Parent root = window.getScene() == null ? null : window.getScene().getRoot();
            if (window.isShowing() && root != null && root.lookupAll(".label").stream()
                    .anyMatch(n -> n instanceof Labeled && text.equals(((Labeled) n).getText()))) {
                // Buttons come in lookup order: 0 is Confirm, 1 is Cancel.
                return root.lookupAll(".border-button").stream().map(n -> (ButtonBase) n).collect(Collectors.toList());
            }
        }
        return List.of();
    }

    /** @return the text of the toast the window shows now (lines joined by spaces), or null. */
    public static String toast(Node window) {
        // Only a snackbar with a current event counts; the first one found wins.
        return window.lookupAll("*").stream().filter(n -> n instanceof JFXSnackbar && ((JFXSnackbar) n).getCurrentEvent() != null)
                .map(n -> ((JFXSnackbar) n).getCurrentEvent().getMessage().replace('\n', ' ')).findFirst().orElse(null);
    }

    /** Stops the program and the stand-in. */
    public static synchronized void stop() throws Exception {
        if (context != null) {
            Platform.exit();
        }
        if (server != null) {
            server.close();
        }
        windowManager.destroy();
        try (Stream<Path> files = Files.walk(home)) {
            // Reverse path order deletes the children before their directory, so each directory is
            // empty when it is deleted.
            files.sorted((a, b) -> b.compareTo(a)).forEach(f -> f.toFile().delete());
        }
    }
}
