/*
 * Drives the application self-update dialog. checkUpdate asks the GUI control for the latest
 * version and, depending on the silent and force flags, calls the callbacks and opens the dialog
 * through showDialog. onConfirm either opens the full package URL in the browser or starts a
 * standalone download, using this controller's own block manager and adapter, and binds progress
 * and speed to the resulting entity. downloadFinished unpacks and moves the file and points the
 * app config at it. The confirm button's user data tracks the phase: null means idle or failed,
 * true means downloading, and false means ready to restart.
 */
package com.obdania.fontaine.controller.dialogs;

import com.obdania.fontaine.GUIUtils;
import com.obdania.fontaine.constant.BatchRecordType;
import com.obdania.fontaine.controller.BaseController;
import com.obdania.fontaine.controller.GUIControl;
import com.obdania.fontaine.controls.progress.TextProgressBar;
import com.obdania.fontaine.core.FileBlockManager;
import com.obdania.fontaine.core.FileTaskStatus;
import com.obdania.fontaine.download.DownloadRecordEntityAdapter;
import com.obdania.fontaine.entity.DownloadFileEntity;
import com.obdania.fontaine.framework.Action;
import com.obdania.fontaine.framework.annotation.RefreshScope;
import com.obdania.fontaine.service.entity.BatchFileEntity;
import com.obdania.fontaine.service.entity.DownloadFileInfo;
import com.obdania.fontaine.service.entity.VersionInfo;
import com.obdania.fontaine.util.AppConfigUtil;
import com.obdania.fontaine.utils.FileUtils;
import com.obdania.fontaine.utils.FormatUtils;
import com.obdania.fontaine.view.dialogs.UpdaterDialog;
import com.jfoenix.controls.JFXButton;

import de.felixroske.jfxsupport.FXMLController;
import de.felixroske.jfxsupport.GUIState;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.binding.StringBinding;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogEvent;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.VBox;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.util.StringUtils;

/**
 * 更新向导对话框
 */
@FXMLController
@RefreshScope
public class UpdaterDialogController implements Initializable {
    private static final Logger log = LoggerFactory.getLogger(UpdaterDialogController.class);
    /**
     * Public controls matching the FXML view; the FXML loader fills them when UpdaterDialog is
     * loaded, so they are null before initialize runs.
     */
    public JFXButton btnConfirm;
    public TextArea logTxt;
    public TextProgressBar progress;
    public Label speedTxt;
    public VBox downloadInfo;
    public Label txtVersion;
    public Label txtDate;
    public JFXButton btnCancel;
    public Button btnClose;
    /**
     * Lazily injected so the GUI control is resolved on first use rather than when this controller
     * is created.
     */
    @Resource
    @Lazy
    private GUIControl control;
    /**
     * Set by initialize, or taken from the parent controller in checkUpdate if that runs first;
     * every label text in this class reads from it.
     */
    private ResourceBundle resourceBundle;
    /**
     * Non-null only while the dialog is showing; the onHidden handler resets it, which is what
     * lets showDialog build a new dialog next time.
     */
    private Dialog<Object> dialog;
    private VersionInfo currentInfo;
    /**
     * The single active download task; backendStop on it is how cancel, stop and hide interrupt
     * the transfer.
     */
    private DownloadFileInfo info;
    /**
     * UI-side view of the download created by the adapter; the progress and speed bindings read
     * its properties.
     */
    private DownloadFileEntity entity;

    /**
     * Private block manager and adapter built in init, so the update download is tracked apart
     * from the main window's downloads.
     */
    private FileBlockManager fileBlockManager;
    private DownloadRecordEntityAdapter adapter;

    /**
     * 显示对话框
     * @param info 版本信息
     */
    public void showDialog(VersionInfo info) {
        // A second call while the dialog is open does nothing, and the new version info is
        // dropped.
        if (null == dialog) {
            Dialog<Object> dia = GUIUtils.showDialog(UpdaterDialog.class, false);
            dialog = dia;

            //显示信息
            txtVersion.setText(String.format("%s (Build.%d)", info.getTag(), info.getBuild()));
            // The timestamp is treated as epoch milliseconds and formatted in the default time
            // zone.
            txtDate.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(info.getTimestamp())));
            logTxt.setText(info.getLog());
            currentInfo = info;

            // Skipping is hidden only when downloads are free and the update is forced:
            // isFreeDownload true and isForce true gives false || false = false; any other pairing
            // shows the cancel button.
            boolean canSkip = !control.isFreeDownload() || !info.isForce();
            btnCancel.setVisible(canSkip);
            btnCancel.setManaged(canSkip);
            btnClose.setTooltip(new Tooltip(resourceBundle.getString("txt.tip.cancel")));
            // Auto updates download a patch in place; otherwise the confirm button opens the full
            // package link in the browser.
            if(info.isAutoUpdate()){ //自动更新
                btnConfirm.setText(resourceBundle.getString("txt.update.confirm"));
            } else { //使用浏览器下载最新版完整版本
                btnConfirm.setText(resourceBundle.getString("txt.update.open"));
            }
            downloadInfo.setVisible(false);
            btnConfirm.setDisable(false);

            // Cleanup on hide, including close from onCancel: stops a running download, drops the
            // bindings so the controls can be set directly again, and empties the adapter.
            dia.setOnHidden((DialogEvent e) -> {
                dialog = null;
                currentInfo = null;
                if (this.info != null) {
                    this.info.backendStop();
                }
                this.info = null;
                progress.progressProperty().unbind();
                speedTxt.textProperty().unbind();
                adapter.cleanData();
            });
        }
    }

    /**
     * 获取最新版本信息
     * @param parent 主窗体控制器
     * @param silent 是否静默
     * @param noUpdate 无更新的回调
     * @param update 有更新的回调
     */
    public void checkUpdate(BaseController parent, boolean silent, Action noUpdate, Action update){
        // Needed when checkUpdate runs before initialize has provided the bundle.
        if(resourceBundle == null) {
            resourceBundle = parent.getResourceBundle();
        }
        Task<VersionInfo> task = control.checkVersion();
        parent.startTask(task, version -> {
            // A null version means no update: the success toast appears only when not silent, and
            // noUpdate is called either way.
            if (version == null) {
                if(!silent) {
                    parent.window().toastSuccess(resourceBundle.getString("txt.update.ignore"));
                }
                if(noUpdate != null) {
                    noUpdate.act();
                }
            } else {
                // Forced updates ignore silent and always open the dialog, unless the tag is
                // empty, which is reported as a failure.
                if (version.isForce()) {
                    if (StringUtils.isEmpty(version.getTag())) {
                        parent.window().toastError(resourceBundle.getString("txt.error.failed"));
                    } else {
                        if(update != null) {
                            update.act();
                        }
                        showDialog(version);
                    }
                } else {
                    // In silent mode an available optional update is handled as "no update": only
                    // noUpdate runs and no dialog appears.
                    if (silent) {
                        if(noUpdate != null) {
                            noUpdate.act();
                        }
                    } else {
                        // An empty tag on an optional update is reported as a network error rather
                        // than a generic failure.
                        if (StringUtils.isEmpty(version.getTag())) {
                            parent.window().toastError(resourceBundle.getString("txt.error.network"));
                        } else {
                            if(update != null) {
                                update.act();
                            }
                            showDialog(version);
                        }
                    }
                }
            }
        });
    }

    /**
     * 应用程序配置更新
     * @param name 新主程序文件名
     */
    private void writeAppConfig(String name) {
        // Points the app configuration at the new main jar name so a restart loads the downloaded
        // build.
        AppConfigUtil.replaceMainJar(name);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        resourceBundle = resources;
        // Builds the standalone download machinery once per controller instance.
        init();
    }

    /**
     * Stops any download, resets the confirm button to its idle state, and closes the dialog with
     * a null result, which also triggers the onHidden cleanup.
     */
    public void onCancel(ActionEvent actionEvent) {
        if(info != null) {
            info.backendStop();
            log.info("Update progress canceled.");
        }
        downloadInfo.setVisible(false);
        btnConfirm.setUserData(null);
        btnConfirm.setText(resourceBundle.getString("txt.update.restart"));
        dialog.setResult(null);
        dialog.close();
    }

    public void onClose(ActionEvent actionEvent) {
        onCancel(actionEvent);
    }

    public void onConfirm(ActionEvent actionEvent) {
        // Disabled while a click is handled; the finally block re-enables it on every path,
        // including the early return and exceptions.
        btnConfirm.setDisable(true);
        speedTxt.setStyle("-fx-text-fill: #4f96cb;");
        speedTxt.setTooltip(null);
        // Phase flag: null means start a download, true means one is running and this click stops
        // it, false means the update is installed and this click restarts the app.
        Boolean mode = (Boolean) btnConfirm.getUserData();
        try {
            // Non-auto updates only open the full package URL through the host services; nothing
            // is downloaded here.
            if(!currentInfo.isAutoUpdate()){ //直接下载完整版本
                if (log.isDebugEnabled() && currentInfo != null) {
                    log.debug("[FullPackage Update] Tag={}, Build={}, Url={}", currentInfo.getTag(), currentInfo.getBuild(), currentInfo.getFullPackageUrl());
                }
                if(StringUtils.hasText(currentInfo.getFullPackageUrl())) {
                    GUIState.getHostServices().showDocument(currentInfo.getFullPackageUrl());
                } else {
                    log.error("[FullPackage Update] empty url.");
                }
                return;
            }
            if(mode != null) { //进行过更新
                if(mode){ //更新已经开始
                    info.backendStop(); //中断更新
                    downloadInfo.setVisible(false);
                    btnConfirm.setText(resourceBundle.getString("txt.update.confirm"));
                    btnConfirm.setUserData(null);
                    // Only for optional updates: here isForce is false, so canSkip comes out true
                    // and the cancel button is shown again. For forced updates it stays hidden.
                    if(!currentInfo.isForce()) {
                        boolean canSkip = !control.isFreeDownload() || !currentInfo.isForce();
                        btnCancel.setVisible(canSkip);
                        btnCancel.setManaged(canSkip);
                    }
                } else { //更新已经完成,需要自动重启
                    // Download, move and config write have all succeeded, because downloadFinished
                    // sets false only after those steps work.
                    AppConfigUtil.restart();
                }
            } else { //开始更新
                // Skipping is not allowed once a download starts; stopping goes through the
                // confirm button instead.
                btnCancel.setVisible(false);
                btnCancel.setManaged(false);
                info = new DownloadFileInfo();
                info.setStatus(FileTaskStatus.WAITING);
                // The target name carries the build number, e.g. build 512 gives a name ending
                // "-512".
                info.setClientPath(FileUtils.createCurrentFile(String.format("genean-app-%d", currentInfo.getBuild()), "update").toString());
                info.setBatchId(currentInfo.getTag()).setFileId(0L).setProjectId(0);
                info.setUrl(currentInfo.getPatchUrl());
                // The ".zip" suffix is added whenever the patch URL contains ".zip", so
                // downloadFinished can spot the archive by its file name ending.
                if(currentInfo.getPatchUrl().contains(".zip")) { //压缩包重命名
                    info.setClientPath(info.getClientPath() + ".zip");
                }
                // Runs downloadFinished with the downloaded file once the transfer completes.
                info.setOnFinished(this::downloadFinished);
                info.setTransferred(0L);
                // Starts the task at 0 of 1 transferred; the download updates the real size.
                info.setSize(1L);

                // Starts the transfer with the private block manager, so it stays outside the main
                // download list.
                control.startAloneDownload(info, this.fileBlockManager);
                BatchFileEntity batchEntity = new BatchFileEntity(BatchRecordType.DOWNLOAD);
                batchEntity.setBatchId(currentInfo.getTag());
                batchEntity.setFiles(Collections.singletonList(info));

                // The adapter is cleared first so it holds only this one batch, and get(0) below
                // is that single file's entity.
                adapter.cleanData();
                //绑定进度条
                adapter.downloadingRecordEntity(Collections.singletonList(batchEntity), resourceBundle);
                List<DownloadFileEntity> fileEntities = adapter.downloadingFileEntity(batchEntity, resourceBundle);
                entity = fileEntities.get(0);
                progress.setPrefWidth(downloadInfo.getWidth());
                // Progress is download size over total size, capped at 1.0, so the bar never
                // overshoots when the reported size lags the bytes received.
                DoubleBinding doubleBinding = Bindings.createDoubleBinding(() -> {
                    double x = ((double) entity.getDownloadSize()) / entity.getTotalSize();
                    return x > 1.0 ? 1.0 : x;
                }, entity.downloadSizeProperty(), entity.totalSizeProperty());
                GUIUtils.attachEmptyListener(doubleBinding);
                StringBinding speedBind = Bindings.createStringBinding(() -> {
                    long speed = entity.getSpeed();
                    int status = entity.getStatus();
                    String txt;
                    // Order matters: CANCELED and FINISHED are matched exactly before the
                    // ERROR..FINISHED range is checked, and anything below RUNNING counts as
                    // waiting.
                    if (status == FileTaskStatus.CANCELED) {
                        txt = resourceBundle.getString("txt.download.cancel");
                    } else if (status == FileTaskStatus.FINISHED) {
                        txt = resourceBundle.getString("txt.download.finished");
                    } else if (status >= FileTaskStatus.ERROR && status < FileTaskStatus.FINISHED) {
                        txt = resourceBundle.getString("txt.download.error");
                    } else if (status < FileTaskStatus.RUNNING) {
                        txt = resourceBundle.getString("txt.download.waiting");
                    } else {
                        txt = resourceBundle.getString("txt.download.running");
                    }
                    return FormatUtils.humanReadableSize(speed) + "/s (" + txt + ")";
                }, entity.speedProperty(), entity.statusProperty());
                GUIUtils.attachEmptyListener(speedBind);
                progress.progressProperty().bind(doubleBinding);
                speedTxt.textProperty().bind(speedBind);
                downloadInfo.setVisible(true);

                // Marks the running phase, so the next click stops the download.
                btnConfirm.setUserData(true);
                btnConfirm.setText(resourceBundle.getString("txt.update.stop"));
            }
        } catch(Exception e){
            log.error("Error start update progress. targetBuild={}", currentInfo == null ? "null" : currentInfo.getBuild(), e);
        } finally {
            btnConfirm.setDisable(false);
        }

    }

    /**
     * 更新包下载完成
     * @param file 文件
     */
    private void downloadFinished(File file){
        // All control changes here go through Platform.runLater, so they run on the JavaFX
        // application thread whatever thread calls this; -1 puts the bar into indeterminate mode
        // while the file is prepared.
        Platform.runLater(() -> {
            progress.progressProperty().unbind();
            progress.setProgress(-1.0);
        });
        if(file.exists()) { //准备更新下载的文件
            String name = String.format("genean-app-%d", currentInfo.getBuild());
            // For an archive, the first file entry becomes the update file. An archive with no
            // file entries makes get(0) throw, which ends up as the format error below.
            if(file.getName().endsWith(".zip")) { //解压压缩包
                File packFile = file;
                try {
                    List<File> files = unpack(file);
                    file = files.get(0);
                } catch(Exception e) {
                    log.error("Unable to resolve packed file. ", e);
                    Platform.runLater(() -> {
                        speedTxt.setStyle("-fx-text-fill: #EF5852;");
                        progress.setProgress(0.0);
                        speedTxt.textProperty().unbind();
                        speedTxt.setText(resourceBundle.getString("txt.error.update-file-format"));
                        speedTxt.setTooltip(new Tooltip(speedTxt.getText()));
                        btnConfirm.setUserData(null);
                        btnConfirm.setText(resourceBundle.getString("txt.update.restart"));
                    });
                    return;
                } finally {
                    // The archive is deleted whether unpacking worked or not.
                    packFile.delete();
                }
            }
            // Picks an unused name by adding a counter: name, then name0, name1 and so on until no
            // file exists.
            File target = FileUtils.createCurrentFile(name);
            int t = 0;
            while(target.exists()){
                target = FileUtils.createCurrentFile(name + (t++));
            }
            boolean moved = FileUtils.moveTo(file, target, true);
            // The config is rewritten only after a successful move; if the write fails, the user
            // sees a config error and the phase resets to idle.
            if(moved) {
                try {
                    writeAppConfig(target.getName());
                } catch (Exception e) {
                    log.error("Unable to write appConfig. ", e);
                    Platform.runLater(() -> {
                        speedTxt.setStyle("-fx-text-fill: #EF5852;");
                        progress.setProgress(0.0);
                        speedTxt.textProperty().unbind();
                        speedTxt.setText(resourceBundle.getString("txt.error.config-write"));
                        speedTxt.setTooltip(new Tooltip(speedTxt.getText()));
                        btnConfirm.setUserData(null);
                        btnConfirm.setText(resourceBundle.getString("txt.update.restart"));
                    });
                    return;
                }
            }
            log.info("Updater package downloaded and moved: {}", moved);
            Platform.runLater(() -> {
                progress.progressProperty().unbind();
                progress.setProgress(1.0);
                // A failed move shows a write error and resets to idle; success sets the phase to
                // false so the next confirm restarts the app.
                if(!moved) {
                    speedTxt.setStyle("-fx-text-fill: #EF5852;");
                    speedTxt.textProperty().unbind();
                    speedTxt.setText(resourceBundle.getString("txt.error.update-file-write"));
                    speedTxt.setTooltip(new Tooltip(speedTxt.getText()));
                    btnConfirm.setUserData(null);
                    btnConfirm.setText(resourceBundle.getString("txt.update.restart"));
                } else {
                    btnConfirm.setUserData(false);
                    btnConfirm.setText(resourceBundle.getString("txt.update.apply"));
                }
            });
        } else {
            // The download reported completion, but no file exists at the given path.
            log.error("Updater package downloaded and not found.");
            Platform.runLater(() -> {
                speedTxt.setStyle("-fx-text-fill: #EF5852;");
                progress.setProgress(0.0);
                speedTxt.textProperty().unbind();
                speedTxt.setText(resourceBundle.getString("txt.error.update-file-missing"));
                speedTxt.setTooltip(new Tooltip(speedTxt.getText()));
                btnConfirm.setUserData(null);
                btnConfirm.setText(resourceBundle.getString("txt.update.restart"));
            });
        }
    }

    /**
     * 解压包文件
     * @param file 文件
     * @return 解压后文件
     */
    private static List<File> unpack(File file){
        List<File> files = new ArrayList<>();
        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            try (ZipInputStream zipInputStream = new ZipInputStream(fileInputStream)) {

                ZipEntry zipEntry;
                while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                    String name = zipEntry.getName();
                    // Each entry is resolved against the archive's own directory.
                    File to = file.toPath().getParent().resolve(name).toFile();
                    //拒绝解压到目标目录之外的条目
                    if (!to.toPath().normalize().startsWith(file.toPath().getParent().normalize())) {
                        throw new IOException("Illegal zip entry: " + name);
                    }
                    if (zipEntry.isDirectory()) {
                        // mkdir creates only one directory level, so a file entry whose parent
                        // directories were not listed as entries may fail to be created.
                        to.mkdir();
                    } else {
                        // Any existing file is replaced, so unpacking again overwrites earlier
                        // output.
                        if (to.exists()) {
                            to.delete();
                        }
                        to.createNewFile();
                        try (FileOutputStream fout = new FileOutputStream(to)) {
                            try (BufferedOutputStream bos = new BufferedOutputStream(fout)) {
                                byte[] bytes = new byte[1024];
                                int c;
                                while ((c = zipInputStream.read(bytes)) != -1) {
                                    bos.write(bytes, 0, c);
                                }
                            }
                        }
                        // Only regular files are collected, in archive order; directories are left
                        // out of the result.
                        files.add(to);
                    }
                    zipInputStream.closeEntry();
                }
            }
        } catch (IOException e){
            // IOExceptions are wrapped unchecked; downloadFinished catches them through its
            // generic Exception handler.
            throw new RuntimeException("Unable to unpack file: " + file, e);
        }
        return files;
    }

    /**
     * 此对话框只单独支持一个下载任务,不会与主窗口的下载管理器相关联,独立更新使用
     */
    private void init(){
        // The fixed block size is set to Integer.MAX_VALUE - 1 (2147483646), and the singleton
        // factory hands this one creator to every request.
        fileBlockManager = new FileBlockManager(null);
        FileBlockManager.FixSizeBlockCreator blockCreator = new FileBlockManager.FixSizeBlockCreator();
        blockCreator.setBlockSize(Integer.MAX_VALUE - 1);
        fileBlockManager.setBlockCreatorFactory(new FileBlockManager.SingletonBlockCreatorFactory(blockCreator));
        // Turns the raw download task into the bindable entity used by onConfirm, and is emptied
        // again when the dialog hides.
        adapter = new DownloadRecordEntityAdapter();
    }
}
