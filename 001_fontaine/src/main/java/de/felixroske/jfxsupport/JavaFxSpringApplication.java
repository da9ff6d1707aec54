/*
 * Starts the Spring context on its own thread during init while start shows the splash. Only when
 * both are done does the FX thread run the step that shows the first view and hides the splash.
 * The context lives in a static field that showView reads view beans from, so no view can be shown
 * before it is set. showView keeps one scene and swaps its root, calling listener hooks before and
 * after the stage is shown. A failure in either path ends in an error alert that exits the
 * application once answered.
 */
package de.felixroske.jfxsupport;

import com.obdania.fontaine.controls.ResourceBundleAware;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The application support the views are shown by: the Spring context starts while the splash shows, then the
 * start view is shown. Every view shown through {@link #showView(Class)} hands its bundle to a
 * {@link ResourceBundleAware} root and calls {@link SceneListener} on its root and its presenter.
 */
public abstract class JavaFxSpringApplication extends AbstractJavaFxApplicationSupport {
    private static final Logger log = LoggerFactory.getLogger(JavaFxSpringApplication.class);

    /**
     * Volatile because it is written on the spring-context thread and read on the FX thread.
     */
    private static volatile ConfigurableApplicationContext applicationContext;
    private static final List<Image> icons = new ArrayList<>();
    /**
     * Completed in start with the step that shows the first view; joined with the context future
     * so that step runs only once both are complete.
     */
    private final CompletableFuture<Runnable> splashIsShowing = new CompletableFuture<>();

    @Override
    public void init() {
        icons.addAll(loadDefaultIcons());
        String[] args = getParameters().getRaw().toArray(new String[0]);
        // a thread of its own keeps the launcher's context class loader (the one of a Spring Boot jar)
        CompletableFuture.supplyAsync(() -> SpringApplication.run(getClass(), args),
                        task -> new Thread(task, "spring-context").start())
                .whenComplete((ctx, error) -> {
                    // whenComplete passes the error on, so thenAcceptBoth never runs and the
                    // splash stays up until the alert exits the application.
                    if (error != null) {
                        log.error("Failed to load spring application context: ", error);
                        // The alert has to be built and shown on the FX thread.
                        Platform.runLater(() -> showErrorAlert(error));
                    } else {
                        applicationContext = ctx;
                    }
                })
                .thenAcceptBoth(splashIsShowing, (ctx, closeSplash) -> Platform.runLater(closeSplash));
    }

    @Override
    public void start(Stage stage) {
        GUIState.setStage(stage);
        GUIState.setHostServices(getHostServices());
        Stage splashStage = new Stage(StageStyle.TRANSPARENT);
        // Without a visible splash the stage is still made and the future still completed, so the
        // first view is shown the same way; hiding a stage that was never shown has no effect.
        if (splashScreen.visible()) {
            splashStage.setScene(new Scene(splashScreen.getParent(), Color.TRANSPARENT));
            splashStage.getIcons().addAll(icons);
            beforeShowingSplash(splashStage);
            splashStage.show();
        }
        // Whichever of the two futures completes last runs thenAcceptBoth's action, which posts
        // this step to the FX thread.
        splashIsShowing.complete(() -> {
            beforeInitialView(GUIState.getStage(), applicationContext);
            showView(savedInitialView);
            splashStage.hide();
            splashStage.setScene(null);
        });
    }

    @Override
    public void stop() throws Exception {
        super.stop();
        // Null when the context failed to start, or when stop comes before it is ready.
        if (applicationContext != null) {
            applicationContext.close();
        }
    }

    /**
     * Show the view the application started with.
     */
    public static void showStartView() {
        showView(savedInitialView);
    }

    /**
     * Show a view on the main stage.
     *
     * @param newView the view class, a Spring bean.
     */
    public static void showView(Class<? extends AbstractFxmlView> newView) {
        try {
            AbstractFxmlView view = applicationContext.getBean(newView);
            Parent root = view.getView();
            // The first view creates the one shared scene; later views only replace its root.
            if (GUIState.getScene() == null) {
                GUIState.setScene(new Scene(root));
            } else {
                GUIState.getScene().setRoot(root);
            }
            Stage stage = GUIState.getStage();
            stage.setScene(GUIState.getScene());
            // Icons are added only when the stage has none, so repeated calls don't pile them up.
            if (stage.getIcons().isEmpty()) {
                stage.getIcons().addAll(icons);
            }
            if (root instanceof ResourceBundleAware) {
                ((ResourceBundleAware) root).setBundle(view.getResourceBundle());
            }
            Object presenter = view.getPresenter();
            // Root and presenter each get afterViewLoad before the stage is shown and
            // afterViewShown after, if they implement the listener.
            for (Object listener : new Object[]{root, presenter}) {
                if (listener instanceof SceneListener) {
                    ((SceneListener) listener).afterViewLoad(view, stage);
                }
            }
            stage.show();
            for (Object listener : new Object[]{root, presenter}) {
                if (listener instanceof SceneListener) {
                    ((SceneListener) listener).afterViewShown(view, stage);
                }
            }
        } catch (Throwable t) {
            // Any error, including a missing bean or a context not yet set, is logged and shown in
            // the alert that exits the application.
            log.error("Failed to load application: ", t);
            showErrorAlert(t);
        }
    }

    private static void showErrorAlert(Throwable error) {
        Alert alert = new Alert(Alert.AlertType.ERROR, "Oops! An unrecoverable error occurred.\n"
                + "Please contact your software vendor.\n\nThe application will stop now.\n\nError: " + error.getMessage());
        alert.showAndWait().ifPresent(response -> Platform.exit());
    }
}
