/*
 * Collects a name and a target directory for downloading fileCount files and passes both to a
 * callback when the dialog closes with a path. showDialog opens the dialog once, and blocks
 * confirming when the counts differ. onChoosePath fills the path from a directory chooser.
 * checkDirOverride shows a warning when name resolved under the directory exists and is not empty.
 * onConfirm stores the path as the dialog result. tipShowTime, shared by checkDirOverride and
 * onConfirm, makes a first confirm click wait until the warning has been visible for
 * minTipShowDuration.
 */
package com.obdania.fontaine.controller.dialogs;

import com.obdania.fontaine.GUIUtils;
import com.obdania.fontaine.framework.annotation.RefreshScope;
import com.obdania.fontaine.utils.FileUtils;
import com.obdania.fontaine.view.dialogs.DownloadChooserDialog;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXTextField;

import de.felixroske.jfxsupport.FXMLController;
import de.felixroske.jfxsupport.GUIState;

import java.io.File;
import java.net.URL;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.BiConsumer;

import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextFormatter;
import javafx.stage.DirectoryChooser;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

@FXMLController
@RefreshScope
public class DownloadDialogController implements Initializable {
    private static final Logger log = LoggerFactory.getLogger(DownloadDialogController.class);
    public Label downloadContent;

    public JFXTextField txtDownloadPath;
    public JFXTextField txtName;
    public JFXButton btnConfirm;
    public Label txtError;
    public Label txtOverride;

    private String contentEtcFormat;
    private String chooseDirTitle;
    private Dialog<Object> dialog;
    private File lastSelectPath;
    /**
     * Epoch millis when the override tip last went from hidden to visible; 0 until that first
     * happens.
     */
    private long tipShowTime = 0;

    /**
     * Make user still can see the tip for a while
     * if user not leave the download name input area.
     */
    private final long minTipShowDuration = Duration.ofSeconds(2).toMillis();

    public void showDialog(int fileCount, int distinctCount, BiConsumer<String, File> callback) {
        if (dialog == null) {
            // Different counts mean some names repeat, e.g. 5 files with 4 distinct names. The
            // error label shows and Confirm is disabled, and nothing else in this controller
            // enables it again.
            boolean duplicated = fileCount != distinctCount;
            Dialog<Object> dialog = GUIUtils.showDialog(DownloadChooserDialog.class);
            this.dialog = dialog;
            TextFormatter<?> textFormatter = txtName.getTextFormatter();
            if (textFormatter == null) {
                GUIUtils.blankInputNotAllow(txtName);
            }
            String content = String.format(contentEtcFormat, fileCount);
            // Only the name is cleared here, so a path left from an earlier confirmed showing
            // stays prefilled; onCancel empties it.
            txtName.setText("");
            downloadContent.setText(content);
            txtError.setVisible(duplicated);
            btnConfirm.setDisable(duplicated);
            dialog.setOnHidden(event -> {
                // onConfirm stores the path String and onCancel an empty String. Anything else,
                // including null, counts as empty and skips the callback, which gets the untrimmed
                // name text.
                Object result = dialog.getResult();
                String res = "";
                if (result instanceof String) {
                    res = (String) result;
                }
                if (!res.isEmpty()) {
                    File file = new File(res);
                    callback.accept(txtName.getText(), file);
                }
                this.dialog = null;
            });
        }
    }

    public void onChoosePath(ActionEvent actionEvent) {
        DirectoryChooser chooser = new DirectoryChooser();
        if (null != chooseDirTitle) {
            chooser.setTitle(chooseDirTitle);
        }
        // Initial directory: an existing typed path, else the last directory picked here if it
        // still exists, else the chooser's default. A typed path that no longer exists is cleared.
        boolean setInitPath = false;
        String path = txtDownloadPath.getText();
        if (StringUtils.hasText(path)) {
            File dir = new File(path);
            if (dir.exists()) {
                chooser.setInitialDirectory(dir);
                setInitPath = true;
            } else {
                txtDownloadPath.clear();
            }
        }
        if (!setInitPath && lastSelectPath != null && lastSelectPath.exists()) {
            chooser.setInitialDirectory(lastSelectPath);
        }
        // The owner is the dialog's window while the dialog sits in a scene, otherwise the
        // application's main stage.
        Window window = Optional.ofNullable(dialog)
                .map(Dialog::getDialogPane)
                .map(Node::getScene)
                .map(Scene::getWindow)
                .orElse(GUIState.getStage());
        File dir = chooser.showDialog(window);
        if (null != dir) {
            lastSelectPath = dir;
            txtDownloadPath.setText(dir.getAbsolutePath());
            checkDirOverride();
        }
    }

    public void onConfirm(ActionEvent actionEvent) {
        if (txtName.validate() && txtDownloadPath.validate()) {
            // Rerun because the target may have appeared or filled up since the last check.
            checkDirOverride();
            // A recently shown tip swallows the click. For example, with the tip shown at 1000 ms,
            // a click at 2500 ms gives passed=1500 < 2000 and does nothing, while a click at 3100
            // ms confirms.
            if (txtOverride.isVisible()) {
                long passed = System.currentTimeMillis() - tipShowTime;
                if (passed < minTipShowDuration) {
                    return;
                }
            }
            if (null != dialog) {
                dialog.setResult(txtDownloadPath.getText());
            }
        }
    }

    public void onCancel(ActionEvent actionEvent) {
        if (null != dialog) {
            dialog.setResult("");
        }
        txtDownloadPath.resetValidation();
        txtDownloadPath.setText("");
        downloadContent.setText("");
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        contentEtcFormat = resources.getString("fmt.download.etc");
        chooseDirTitle = resources.getString("txt.choose.download-path.title");
        // Leaving the name field is the main point where the tip can first appear and set
        // tipShowTime.
        txtName.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                // losing focus
                txtName.validate();
                checkDirOverride();
            }
        });
    }

    /**
     * For example, dir /tmp/out and name data check /tmp/out/data; the tip shows only if it exists
     * and dirIsEmpty returns false. tipShowTime changes only on a hidden-to-visible change, so
     * repeated checks do not restart the wait.
     */
    private void checkDirOverride() {
        String dir = txtDownloadPath.getText().trim();
        String name = txtName.getText().trim();
        if (StringUtils.hasText(dir) && StringUtils.hasText(name)) {
            File file = Paths.get(dir).resolve(name).toFile();
            if (file.exists()) {
                boolean empty = FileUtils.dirIsEmpty(file);
                boolean tipVisible = txtOverride.isVisible();
                txtOverride.setVisible(!empty);
                if (!empty && !tipVisible) {
                    // tip show only
                    this.tipShowTime = System.currentTimeMillis();
                }
            } else {
                txtOverride.setVisible(false);
            }
        } else {
            txtOverride.setVisible(false);
        }
    }
}
