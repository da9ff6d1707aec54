/*
 * Starts a Spring-backed JavaFX application and keeps a second copy from running. main sets the
 * HTTPS protocol property, takes an exclusive lock on an "app.pid" file, quiets the HTTP client
 * loggers and then launches with LoginView as the first view behind a custom splash screen.
 * beforeInitialView copies the version properties into CurrentSession, hands the context to
 * GUIUtils.initialize and makes the stage transparent. restart releases the pid lock before it
 * spawns the executable, so the new process can take the lock itself.
 */
package com.obdania.fontaine;

import ch.qos.logback.classic.Level;

import com.obdania.fontaine.constant.PropertiesNames;
import com.obdania.fontaine.custom.SplashScreenCustom;
import com.obdania.fontaine.service.CurrentSession;
import com.obdania.fontaine.utils.FileUtils;
import com.obdania.fontaine.utils.HostInfoUtil;
import com.obdania.fontaine.view.LoginView;

import de.felixroske.jfxsupport.JavaFxSpringApplication;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.util.StringUtils;

@SpringBootApplication
public class GUIApplication extends JavaFxSpringApplication {
    private static final Logger LOGGER = LoggerFactory.getLogger(GUIApplication.class);
    private static final String pidFileName    = "app.pid";
    /**
     * Static so the lock stays held for the whole process and restart can release it.
     */
    private static FileLock pidLock = null;

    /**
     * Spring and JavaFX will start here.
     * @param args command args.
     */
    public static void main(String[] args){
        // restrict https to TLS 1.1 and 1.2.
        System.setProperty("https.protocols","TLSv1.1,TLSv1.2");
        // Runs before launch, so a second instance exits with status 1 before any Spring context
        // or window is created.
        pidFileConfirm();
        disableHttpClientDebug();
        launch(GUIApplication.class, LoginView.class, new SplashScreenCustom(), args);
        System.out.println("Start system cleanUp....");
        // Runs once launch returns and ends the JVM even if other non-daemon threads are still
        // alive.
        System.exit(0);
    }

    @Override
    public void beforeInitialView(Stage stage, ConfigurableApplicationContext ctx) {
        String buildTime = ctx.getEnvironment().getProperty(PropertiesNames.VERSION_BUILD);
        String versionTag = ctx.getEnvironment().getProperty(PropertiesNames.VERSION_TAG);
        String mc = ctx.getEnvironment().getProperty(PropertiesNames.VERSION_MC);
        CurrentSession.setVersionTag(versionTag);
        CurrentSession.setVersionMc(mc);
        // Only the digits of the build string are kept, e.g. "1.2-b34" becomes 1234. A string with
        // no digits, or with more than 19, makes parseLong throw; the error is logged and the
        // client version stays unset.
        if(StringUtils.hasText(buildTime)){
            try {
                StringBuilder str = new StringBuilder();
                for (char c : buildTime.toCharArray()) {
                    if (Character.isDigit(c)) {
                        str.append(c);
                    }
                }
                long version = Long.parseLong(str.toString());
                CurrentSession.setClientVersion(version);
            } catch (Exception e) {
                LOGGER.error("client version read error: "+buildTime,e);
            }
        }
        LOGGER.info("#[System up. application build on: {} (Version: {}/{})]",buildTime,versionTag,mc);

        HostInfoUtil.printSystemInfo();
        GUIUtils.initialize(ctx);
        stage.initStyle(StageStyle.TRANSPARENT);
        stage.centerOnScreen();

        // The fill is set in the showing handler, when the stage has its scene; the transparent
        // stage style only shows through if the scene fill is transparent too.
        stage.setOnShowing((WindowEvent e) -> stage.getScene().setFill(Color.TRANSPARENT));

        // keep a maximized window within the screen's visual height.
        stage.heightProperty().addListener((observable, oldHeight, newHeight) -> {
            if(stage.isMaximized()){
                Screen primary = GUIUtils.getWindowScreen();
                double height = primary.getVisualBounds().getHeight();
                if(newHeight.doubleValue()>height) {
                    // Deferred with runLater so the height is not changed from inside its own
                    // change listener. For example, a visual height of 1040 with a new height of
                    // 1080 clamps the stage back to 1040.
                    Platform.runLater(() -> stage.setHeight(height));
                }
            }
        });
    }

    @Override
    public void beforeShowingSplash(Stage splashStage) {
    }

    @Override
    public Collection<Image> loadDefaultIcons() {
        return Collections.singleton(new Image("/assets/GENEAN.png"));
    }


    /**
     * pid file confirm.
     */
    private static void pidFileConfirm() {
        RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
        String processName = runtimeMXBean.getName();
        // The runtime name is split at the first '@' and the part before it is written as the pid;
        // a name without '@' is written whole.
        if(processName.indexOf('@')!=-1){
            processName = processName.substring(0,processName.indexOf('@'));
        }
        try {
            File pidSysFile = FileUtils.createUserFile(pidFileName);
            RandomAccessFile pidFile = new RandomAccessFile(pidSysFile, "rw");
            FileChannel channel = pidFile.getChannel();
            // tryLock returns null when another process holds the lock. The file and channel are
            // left open on purpose, because closing the channel would release the lock.
            pidLock = channel.tryLock();
            if(null == pidLock){
                System.err.println("Application already running.");
                System.exit(1);
            }else{
                // drop any longer pid left from an earlier run
                channel.truncate(0);
                channel.write(ByteBuffer.wrap(processName.getBytes(StandardCharsets.UTF_8)));
                // Forces both content and metadata to disk.
                channel.force(true);
            }
        } catch (IOException e) {
            // Wrapped as an unchecked exception, so main stops before launch.
            throw new RuntimeException("Unable to write pid file: " + e.getMessage(), e);
        }
    }

    /**
     * http log is too many.
     */
    private static void disableHttpClientDebug(){
        List<String> logs = Arrays.asList("org.apache.http", "groovyx.net.http");

        for (String log : logs) {
            // The cast needs Logback as the SLF4J backend. With additivity off, events from these
            // loggers no longer reach the appenders of their ancestor loggers.
            Logger logger = LoggerFactory.getLogger(log);
            ((ch.qos.logback.classic.Logger) logger).setLevel(Level.INFO);
            ((ch.qos.logback.classic.Logger) logger).setAdditive(false);
        }
    }

    public static void restart(){
        List<String> command = new ArrayList<>();
        // Falls back to "Windows" when the property is missing, so only an explicit non-Windows
        // name reaches the exception branch.
        String os = System.getProperty("os.name", "Windows").toLowerCase();

        if (os.contains("windows")) {
            String currentPath = FileUtils.getCurrentPath();
            Path exePath = Paths.get(currentPath);
            // The executable is resolved in the parent directory of the current path.
            exePath = exePath.getParent().resolve("GENEAN.exe");
            if (pidLock != null) {
                try {
                     pidLock.close();
                } catch (IOException e) {
                    LOGGER.error("Error unlock. ", e);
                } finally {
                    try {
                        // The channel is closed in finally even when the release failed.
                        pidLock.channel().close();
                    } catch (IOException ignored) {
                    }
                }
            }
            try {
                ProcessBuilder childBuilder = new ProcessBuilder();
                command.add(exePath.toString());
                childBuilder.command(command);
                childBuilder.redirectErrorStream(false);
                childBuilder.directory(exePath.getParent().toFile());
                childBuilder.start();
                LOGGER.debug("[Debug] run: {}", childBuilder.command());
            } catch (IOException e) {
                LOGGER.error("Error: Demon application start failed. ",e);
            }

            // Exits with status 2 whether or not the child process started.
            System.exit(2);
        } else {
            throw new UnsupportedOperationException("Unsupported platform: "+os);
        }
    }
}
