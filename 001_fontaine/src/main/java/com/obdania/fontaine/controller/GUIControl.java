package com.obdania.fontaine.controller;

import com.obdania.fontaine.GUIUtils;
import com.obdania.fontaine.config.CurrentSettings;
import com.obdania.fontaine.configuration.GUIBackgroundService;
import com.obdania.fontaine.constant.BatchRecordType;
import com.obdania.fontaine.controller.dialogs.DeletionConfirmDialogController;
import com.obdania.fontaine.controller.dialogs.DownloadDialogController;
import com.obdania.fontaine.controller.dialogs.SecondlyAuthorityController;
import com.obdania.fontaine.controller.dialogs.SettingsController;
import com.obdania.fontaine.controller.dialogs.UpdaterDialogController;
import com.obdania.fontaine.controller.tables.BaseTableController;
import com.obdania.fontaine.controller.tables.DownloadTableController;
import com.obdania.fontaine.controller.tables.ProjectTableController;
import com.obdania.fontaine.controller.tables.TransferredTableController;
import com.obdania.fontaine.controls.NormalizedWindow;
import com.obdania.fontaine.core.FileBlockManager;
import com.obdania.fontaine.core.FileTaskInfo;
import com.obdania.fontaine.core.FileTaskStatus;
import com.obdania.fontaine.core.download.DownloadManager;
import com.obdania.fontaine.exceptions.BGIRuntimeException;
import com.obdania.fontaine.framework.Action;
import com.obdania.fontaine.framework.annotation.RefreshScope;
import com.obdania.fontaine.service.CommonService;
import com.obdania.fontaine.service.CurrentSession;
import com.obdania.fontaine.service.DataService;
import com.obdania.fontaine.service.FileService;
import com.obdania.fontaine.service.ProjectService;
import com.obdania.fontaine.service.UserService;
import com.obdania.fontaine.service.entity.BatchFileEntity;
import com.obdania.fontaine.service.entity.DeliveryFileItem;
import com.obdania.fontaine.service.entity.DownloadFileInfo;
import com.obdania.fontaine.service.entity.PageResult;
import com.obdania.fontaine.service.entity.ProjectItem;
import com.obdania.fontaine.service.entity.RetResultEntity;
import com.obdania.fontaine.service.entity.UserDeliverSummary;
import com.obdania.fontaine.service.entity.UserToken;
import com.obdania.fontaine.service.entity.VersionInfo;
import com.obdania.fontaine.service.vo.BatchRecordsQuery;
import com.obdania.fontaine.utils.LoginUtil;
import com.obdania.fontaine.view.MainView;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jfoenix.svg.SVGGlyph;

import java.awt.AWTException;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Robot;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.concurrent.Task;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.client.RootUriTemplateHandler;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriTemplateHandler;

@Component
@RefreshScope
public class GUIControl {

    /**
     * Logger for this class.
     */
    private static final Logger log = LoggerFactory.getLogger(GUIControl.class);

    private DataService dataService;
    private GUIBackgroundService backgroundService;
    private UserService userService;
    private CommonService commonService;
    private ProjectService projectService;
    private FileService fileService;
    /**
     * RestTemplate whose URI template handler is replaced by the action from
     * refreshSettingsNodeAction when the visit node changes.
     */
    private RestTemplate template;
    /**
     * Not injected: setDownloadManager creates it, and isFreeDownload and
     * preventSystemSleepByMoveMouse treat a null manager as idle.
     */
    private DownloadManager downloadManager;
    /**
     * Holds the encoded saved login, the visit node and the prevent-sleep flag; changes are
     * written back with CurrentSettings.save.
     */
    private CurrentSettings settings;

    /**
     * Set from the server response in syncServerTime and read by isVersionCheckEnable,
     * initUpdateMenu and showUpdateDialog; it is written on a background thread and read on the FX
     * thread, hence volatile, and static so every instance sees the same value.
     */
    public static volatile boolean VersionCheckEnable = false;

    // other controller for some views
    private SecondlyAuthorityController twoFAController;
    private UpdaterDialogController updaterDialogController;
    private SettingsController settingsController;
    private DownloadDialogController downloadDialogController;
    private DeletionConfirmDialogController deletionConfirmDialogController;
    private ForgetPasswordController forgetPasswordController;

    /**
     * Used to choose the active window and the resource bundle; the login controller is tried
     * first in resourceBundle, and its auto-save checkbox state gates reLogin.
     */
    private LoginController loginController;
    private MainController mainController;

    // table controller
    private DownloadTableController downloadTableController;
    private ProjectTableController projectTableController;
    private TransferredTableController transferredTableController;

    // mouse control.
    private final Robot robot;
    // has moved down?
    private volatile boolean movedDown = false;

    // update available flag.
    private final Label updatePopMenu;
    /**
     * Source of the label's text through a binding, switched between the bundle keys txt.update
     * and txt.update.new.
     */
    private final StringProperty updatePopMenuText = new SimpleStringProperty();
    /**
     * Length of the label text when the menu was last measured; a different length makes
     * initUpdateMenu measure the item widths again.
     */
    private volatile int updatePopMenuSize = 0;
    /**
     * Widest measured item width in pixels, kept between calls so the list can be resized without
     * measuring again.
     */
    private volatile double updatePopMenuWidth = 0;
    /**
     * Callback told whether checkVersion found version info; it is read when the posted FX
     * runnable runs, so the latest registered consumer is the one called.
     */
    private volatile Consumer<Boolean> onUpdateCheck;

    /**
     * Starts true so the first initUpdateMenu call always measures the items.
     */
    private volatile boolean popMenuChanged = true;

    /**
     * One AtomicBoolean per class, handed out by initTypeFlag.
     */
    private final Map<Class<?>, AtomicBoolean> flags = new ConcurrentHashMap<>();

    /**
     * Constructor.
     */
    public GUIControl() {
        // AWTException from the Robot constructor is turned into an unchecked BGIRuntimeException,
        // so the component cannot be created without a working Robot.
        try {
            robot = new Robot();
        } catch (AWTException e) {
            throw new BGIRuntimeException("Unable to init halt.", 0);
        }

        // Builds the update menu graphic from two glyphs of sizes 8 and 15 laid over each other in
        // a StackPane, which centres its children.
        Label item = new Label();
        StackPane graph = new StackPane();
        SVGGlyph g1 = new SVGGlyph("M513.61792 284.040192l40.225792 40.226816L694.636544 465.05984c11.108352 11.108352 11.108352 29.11744 0 40.225792-11.108352 11.108352-29.118464 11.108352-40.226816 0l-114.37056-114.37056V710.7072c0 15.70816-12.734464 28.443648-28.443648 28.443648-15.709184 0-28.444672-12.734464-28.444672-28.443648V394.958848l-110.32576 110.326784c-11.109376 11.108352-29.119488 11.108352-40.226816 0-11.108352-11.108352-11.108352-29.11744 0-40.225792l140.792832-140.792832 40.225792-40.226816z", Color.BLACK);
        SVGGlyph g2 = new SVGGlyph("M512 910.222336c219.931648 0 398.222336-178.290688 398.222336-398.222336 0-219.931648-178.290688-398.222336-398.222336-398.222336-219.931648 0-398.222336 178.290688-398.222336 398.222336 0 219.931648 178.290688 398.222336 398.222336 398.222336z m0 56.88832C260.64896 967.110656 56.889344 763.35104 56.889344 512S260.64896 56.889344 512 56.889344 967.110656 260.64896 967.110656 512 763.35104 967.110656 512 967.110656z", Color.BLACK);
        g1.setSize(8);
        g2.setSize(15);
        graph.getChildren().addAll(g1, g2);
        item.setGraphic(graph);
        // After binding, the label text follows updatePopMenuText; calling setText on a bound
        // property throws, so text changes must go through updatePopMenuText.
        item.textProperty().bind(updatePopMenuText);
        updatePopMenu = item;
    }

    /**
     * Synchronized so the containsKey check and the put happen as one step; every call for the
     * same class returns the same AtomicBoolean, which starts false, so a flag set by one caller
     * is seen by later callers.
     */
    public synchronized AtomicBoolean initTypeFlag(Class<?> type) {
        if (flags.containsKey(type)) {
            return flags.get(type);
        } else {
            AtomicBoolean flag = new AtomicBoolean(false);
            flags.put(type, flag);
            return flag;
        }
    }

    /**
     * Get downloaded files list.
     *
     * @param query    search query
     * @param page     page
     * @param pageSize page size
     * @return total size and records of the page
     */
    public Task<AbstractMap.SimpleEntry<Integer, List<BatchFileEntity>>> getDownloadedRecords(String query, int page, int pageSize) {
        // Only batches with status at or above FINISHED are kept. With no query each batch stays
        // whole; with a query each batch is replaced by one new download entity per file whose
        // server path contains the query, keyed by the file's record id, so the total then counts
        // matching files rather than batches.
        return this.backgroundService.submitGUITask(() -> {
            List<BatchFileEntity> records = this.dataService.queryBatch(BatchRecordsQuery.downloadQuery).stream()
                    .filter(b -> b.getStatus() >= FileTaskStatus.FINISHED)
                    .flatMap(b -> StringUtils.isEmpty(query) ? Stream.of(b) :
                            b.getFiles().stream().filter(f -> f.getServerPath().contains(query))
                                    .map(f -> (BatchFileEntity) new BatchFileEntity(BatchRecordType.DOWNLOAD)
                                            .setBatchId(f.getRecordId())
                                            .setFiles(Collections.singletonList(f))))
                    .collect(Collectors.toList());
            // The total is taken before paging so the caller can show the full count alongside one
            // page.
            int size = records.size();
            // Pages are 1-based: page 2 with pageSize 20 skips 20 records and keeps the next 20. A
            // page past the end gives an empty list while the total stays unchanged; page 0 gives
            // a negative skip, which Stream.skip rejects with IllegalArgumentException.
            records = records.stream()
                    .skip((page - 1) * pageSize)
                    .limit(pageSize)
                    .collect(Collectors.toList());
            return new AbstractMap.SimpleEntry<>(size, records);
        });
    }

    /**
     * Sync server time stamp.
     *
     * @return task.
     */
    public Task<Void> syncServerTime() {
        return this.backgroundService.submitGUITask(() -> {
            CommonService.ServerTime serverTime = this.commonService.serverTime();
            String time = null;
            try {
                // A formatting failure only leaves time null, which matters for the log line
                // alone.
                time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(serverTime.getTime()));
            } catch (Exception ignore) {
            }
            log.info("Requested serverTime: {} ({}), api: {}. ", serverTime.getTime(), time, serverTime.isCheckApiEnable());
            // sync version check status.
            VersionCheckEnable = serverTime.isCheckApiEnable();
            if (VersionCheckEnable) {
                try {
                    // Blocks this background task for at most 10 seconds on checkVersion; a
                    // timeout, interruption or failure is only logged, and the sync task still
                    // completes normally.
                    checkVersion().get(10, TimeUnit.SECONDS);
                } catch (InterruptedException | ExecutionException | TimeoutException e) {
                    log.warn("[VersionCheck] Failed to get version info.");
                }
            }
        });
    }

    public boolean isVersionCheckEnable() {
        return VersionCheckEnable;
    }

    public boolean isFreeDownload() {
        // A missing manager counts as free, so this answers true before setDownloadManager has
        // run.
        return downloadManager == null || downloadManager.isFreeNow();
    }

    public void setOnUpdateCheckAction(Consumer<Boolean> onUpdateCheck) {
        this.onUpdateCheck = onUpdateCheck;
    }

    /**
     * Init update menu text in ListView.
     *
     * @param popMenuList update Menu List
     * @param bundle      bundle
     */
    public void initUpdateMenu(ListView popMenuList, ResourceBundle bundle) {
        // Ensures the label has text: empty text gets the default bundle string and forces a
        // remeasure, and a text whose length differs from the last measured one also forces a
        // remeasure.
        String txt = this.updatePopMenuText.get();
        if (StringUtils.isEmpty(txt)) {
            this.updatePopMenuText.set(bundle.getString("txt.update"));
            this.popMenuChanged = true;
            this.updatePopMenuSize = this.updatePopMenuText.get().length();
        } else if (txt.length() != this.updatePopMenuSize) {
            this.popMenuChanged = true;
            this.updatePopMenuSize = txt.length();
        }
        // Shows the update item only while version checks are enabled; adding or removing it
        // changes the widest item, so the measurement is redone.
        if (isVersionCheckEnable()) {
            if (!popMenuList.getItems().contains(this.updatePopMenu)) {
                popMenuList.getItems().add(this.updatePopMenu);
                this.popMenuChanged = true;
            }
        } else {
            if (popMenuList.getItems().contains(this.updatePopMenu)) {
                popMenuList.getItems().remove(this.updatePopMenu);
                this.popMenuChanged = true;
            }
        }

        // Measures each Labeled item with one off-screen Text node in that item's font. The width
        // is the text width plus the graphic-text gap plus the graphic's preferred width; for
        // example, 60 px of text, a 4 px gap and a 15 px graphic give 79 px, and the widest such
        // value is kept.
        if (this.popMenuChanged) {
            this.popMenuChanged = false;
            Text loader = null;
            double maxWidth = 0;
            for (Object item : popMenuList.getItems()) {
                if (item instanceof Labeled) {
                    if (loader == null) {
                        loader = new Text();
                    }

                    Node graphic = ((Labeled) item).getGraphic();

                    double ext = ((Labeled) item).getGraphicTextGap();
                    if (graphic != null) {
                        ext += graphic.prefWidth(-1);
                    }
                    loader.setFont(((Labeled) item).getFont());
                    loader.setText(((Labeled) item).getText());
                    double width = loader.getLayoutBounds().getWidth();
                    double contentWidth = width + ext;
                    if (maxWidth < contentWidth) {
                        maxWidth = contentWidth;
                    }
                }
            }
            // Lists with no Labeled items measure 0, which leaves the previously cached width in
            // place.
            if (maxWidth > 0) {
                this.updatePopMenuWidth = maxWidth;
            }
        }
        // Adds 50 px to the widest item for the list's preferred width (79 px becomes 129 px) and
        // refreshes the cells so they lay out again.
        if (this.updatePopMenuWidth > 0) {
            popMenuList.setPrefWidth(this.updatePopMenuWidth + 50);
            popMenuList.refresh();
        }
    }

    @SuppressWarnings("Duplicates")
    public Task<VersionInfo> checkVersion() {
        // The bundle and the target window are resolved on the calling thread before the task is
        // submitted; the main window is used when MainView was the last view shown, otherwise the
        // login window.
        ResourceBundle bundle = resourceBundle();
        NormalizedWindow window = GUIUtils.getLastShowView() == MainView.class ? this.mainController.window() : this.loginController.window();
        return this.backgroundService.submitGUITask(() -> {
            long serverTime = 0;
            String time = null;
            // A non-null result is treated as an available update and null as none; the server
            // time it carries is used for logging only.
            VersionInfo versionInfo = commonService.checkVersion();
            if (versionInfo != null) {
                serverTime = versionInfo.getServerTime();
            }
            if (serverTime > 0) {
                try {
                    time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(serverTime));
                } catch (Exception ignore) {
                }
                log.info("Version Requested serverTime: {} ({})", serverTime, time);
            }
            // The task body runs on a background thread, so the badge and the label text are
            // changed through Platform.runLater.
            Platform.runLater(() -> {
                window.setPopBadgeVisible(versionInfo != null);
                this.updatePopMenuText.set(versionInfo != null ? bundle.getString("txt.update.new") : bundle.getString("txt.update"));
            });
            // Reports true or false to the update callback on the FX thread; nothing happens if no
            // callback has been registered.
            if (versionInfo != null) {
                Platform.runLater(() -> {
                    if (this.onUpdateCheck != null) {
                        this.onUpdateCheck.accept(true);
                    }
                });
            } else {
                Platform.runLater(() -> {
                    if (this.onUpdateCheck != null) {
                        this.onUpdateCheck.accept(false);
                    }
                });
            }
            // Returned so callers waiting with get, such as syncServerTime, receive the version
            // info or null.
            return versionInfo;
        });
    }

    /**
     * Show download relative dialog.
     *
     * @param downloadSumCount    sum size of selected count.
     * @param distinctFileCount   distinct file count.
     * @param dialogConfirmAction dialog action
     */
    public void showDownloadDialog(int downloadSumCount, int distinctFileCount, BiConsumer<String, File> dialogConfirmAction) {
        // Delegates to the download dialog, which passes a String and the chosen folder to
        // dialogConfirmAction.
        this.downloadDialogController.showDialog(downloadSumCount, distinctFileCount, dialogConfirmAction);
    }

    /**
     * Get file list in Delivery-Down file page.
     *
     * @param projectId project id
     * @param query     search query
     * @param parentId  parent id
     * @param page      Page
     * @param pageSize  page size
     * @return Delivery file page task.
     */
    public Task<RetResultEntity<PageResult<DeliveryFileItem>>> getFileList(Integer projectId, String query, Long parentId, int page, int pageSize) {
        // Runs the paged delivery file query on the background service; the result is whatever the
        // file service returns.
        return this.backgroundService.submitGUITask(
                () -> this.fileService.deliveryFileList(projectId, query, parentId, page, pageSize));
    }

    /**
     * Get project list in Delivery-Down file page.
     *
     * @param query    search key
     * @param page     page
     * @param pageSize page size
     * @return Delivery Project file page.
     */
    public Task<RetResultEntity<PageResult<ProjectItem>>> getProjectList(String query, int page, int pageSize) {
        // Runs the paged delivery project query on the background service.
        return this.backgroundService.submitGUITask(
                () -> this.projectService.queryDeliveryProjects(query, page, pageSize));
    }

    public void refreshDeliveryUserSummary() {
        // Delegates to the main controller with false as its argument.
        this.mainController.refreshDeliverySize(false);
    }


    public void refreshDownloadingCountBadge() {
        // Delegates badge recalculation to the main controller.
        this.mainController.refreshDownloadBadge();
    }

    public GUIBackgroundService backgroundService() {
        return this.backgroundService;
    }

    public DataService dataService() {
        return this.dataService;
    }

    public DownloadManager downloadManager() {
        return this.downloadManager;
    }

    public DeletionConfirmDialogController deletionConfirmDialogController() {
        return this.deletionConfirmDialogController;
    }

    /**
     * Set batch record callback to batch file task manager.
     *
     * @param holder         action holder, for example: table controller
     * @param recordFinished callback
     */
    public void setDownloadFinishedAction(BaseTableController<?> holder, Consumer<String> recordFinished) {
        // Registers a hook on the download manager: each finished batch id starts a new background
        // task that runs recordFinished with that id, and the holder starts the task with a null
        // second argument.
        this.downloadManager.<String>setOnBatchFinished(id -> {
            Task<Void> task = this.backgroundService.submitGUITask(() -> recordFinished.accept(id));
            holder.startTask(task, null);
        });
    }

    /**
     * Update downloading records size.
     *
     * @param size records size
     */
    public void setDownloadingCountBadge(int size) {
        // Passes the count to the main controller's badge with false as its second argument.
        this.mainController.setDownloadBadge(size, false);
    }

    /**
     * Get a collection of batch file records which are being downloaded.
     *
     * @return download records
     */
    public Task<List<BatchFileEntity>> getAllDownloadingRecords() {
        // The filter is the complement of getDownloadedRecords: batches with status below
        // FINISHED.
        return this.backgroundService.submitGUITask(
                () -> this.dataService.queryBatch(BatchRecordsQuery.downloadQuery).stream()
                        .filter(b -> b.getStatus() < FileTaskStatus.FINISHED)
                        .peek(b -> {
                            List<DownloadFileInfo> files = b.getFiles();
                            for (DownloadFileInfo f : files) {
                                if (f.getAgent() == null) {
                                    this.downloadManager().tryRestoreAgentInfo(f);
                                }
                            }
                        })
                        .collect(Collectors.toList()));
    }

    public Task<RetResultEntity<?>> forgetPassword(String email) {
        // Runs the forgot-password request in the background and returns its result entity.
        return this.backgroundService.submitGUITask(
                () -> this.userService.forgotPassword(email));
    }

    public void clearLogin() {
        // Writes the settings only when a login is actually stored, avoiding a needless save.
        if (this.settings.getLogin() != null) {
            this.settings.setLogin(null);
            CurrentSettings.save(this.settings);
        }
    }

    public Task<RetResultEntity<UserToken>> reLogin() {
        // Re-login is attempted only when the login view's auto-save option is set and a decodable
        // stored login exists; otherwise this returns null, so callers must check for null instead
        // of a task.
        boolean autoSave = this.loginController.isAutoSave();
        if (autoSave) {
            final Map.Entry<String, String> info = this.readLogin();
            if (info != null) {
                String name = info.getKey();
                String pwd = info.getValue();
                // The session token is cleared on the calling thread before the login task is
                // submitted, with no second-factor code.
                CurrentSession.setToken(null);
                return this.backgroundService.submitGUITask(
                        () -> this.userService.login(name, pwd, null));
            }
        }
        return null;
    }

    public Map.Entry<String, String> readLogin() {
        // Decodes the stored login into an email and password pair. An undecodable value is
        // replaced with an empty string and saved, so later calls return null through the hasText
        // check without trying to decode it again.
        String login = this.settings.getLogin();
        if (StringUtils.hasText(login)) {
            Map.Entry<String, String> info = LoginUtil.decode(login);
            if (info != null) {
                return info;
            } else {
                this.settings.setLogin("");
                CurrentSettings.save(this.settings);
            }
        }
        return null;
    }

    /**
     * Save login auto settings.
     *
     * @param email          email name.
     * @param password       decrypted password.
     * @param resourceBundle resource bundle.
     * @return result.
     */
    public boolean saveLogin(String email, String password, ResourceBundle resourceBundle) {
        // Saves only when the encoded value differs from the stored one, and returns true when
        // nothing needed saving.
        String encode = LoginUtil.encode(email, password);
        if (!encode.equals(this.settings.getLogin())) {
            // The in-memory setting keeps the new value even if the save below fails.
            this.settings.setLogin(encode);
            try {
                CurrentSettings.save(this.settings);
                return true;
            } catch (Exception e) {
                log.error("Login settings save error: " + e.getMessage(), e);

                // showAndWait blocks until the alert closes and must be called on the FX thread.
                GUIUtils.startBuildAlert(resourceBundle)
                        .withTitle(resourceBundle.getString("txt.system.error"))
                        .withContent(resourceBundle.getString("txt.use.admin-run") + "\n\n" + e.getMessage())
                        .showAndWait();

                return false;
            }
        }
        return true;
    }

    /**
     * Request code sending to email.
     *
     * @param email    email.
     * @param password decrypted password.
     * @return result code and message.
     */
    public RetResultEntity<?> rawMailCodeSend(String email, String password) {
        // Runs synchronously on the calling thread, unlike the Task-returning methods.
        return this.userService.sendMailCode(email, password);
    }

    /**
     * Login with email and password.
     *
     * @param email    email.
     * @param password decrypted password.
     * @param code     login code.
     * @return result.
     */
    public Task<RetResultEntity<UserToken>> login(String email, String password, String code) {
        return this.backgroundService.submitGUITask(() -> {
            // The data service is opened only after a successful login; a null or failed result
            // leaves it as it was.
            RetResultEntity<UserToken> ret = this.userService.login(email, password, code);
            if (ret != null && ret.isSuccess()) {
                // if success open database.
                this.dataService.open();
            }
            return ret;
        });
    }

    /**
     * Check settings node is empty or not.
     *
     * @return true if settings has empty value.
     */
    public boolean settingsNodeEmpty() {
        // Delegates to the settings bean's hasEmpty check.
        return this.settings.hasEmpty();
    }

    /**
     * Clear all selected items of tables
     */
    public void clearTable() {
        // Clears the three table controllers in turn.
        this.projectTableController.clear();
        this.downloadTableController.clear();
        this.transferredTableController.clear();
    }

    public void awareTableWindow(NormalizedWindow window) {
        // Gives each table controller the window it should work with.
        this.projectTableController.setWindow(window);
        this.downloadTableController.setWindow(window);
        this.transferredTableController.setWindow(window);
    }

    public void notifyProjectTableLoad() {
        // Asks the project table controller to load its data.
        this.projectTableController.loadData();
    }

    public void notifyDownloadingTableLoad() {
        this.downloadTableController.loadData();
    }

    public void notifyTransferredTableLoad() {
        this.transferredTableController.loadData();
    }

    /**
     * Run action task in backgroundService.
     *
     * @param action action
     * @return runnable task.
     */
    public Task<Void> runActionTask(Action action) {
        // Runs the action's act method as a background task with no result.
        return this.backgroundService.submitGUITask(action::act);
    }

    /**
     * Logout request.
     *
     * @return task.
     */
    public Task<Void> logout() {
        // Stopping downloads and closing the data service each swallow their exceptions, so a
        // failure there still lets the server logout run; an exception from userService.logout
        // fails the task.
        return this.backgroundService.submitGUITask(() -> {
            try {
                this.downloadManager.stopAll();
            } catch (Exception ignore) {
            }
            try {
                this.dataService.close();
            } catch (Exception ignore) {
            }
            this.userService.logout();
        });
    }

    /**
     * Background action to stop downloads, close data service and cancel background tasks.
     *
     * @return action
     */
    public Action cancelBackgroundAction() {
        // Returns the steps without running them. Unlike logout it makes no server call; it stops
        // downloads, closes the data service, and cancels all background tasks last.
        return () -> {
            try {
                this.downloadManager.stopAll();
            } catch (Exception ignore) {
            }
            try {
                this.dataService.close();
            } catch (Exception ignore) {
            }
            this.backgroundService.cancelAll();
        };
    }

    /**
     * clear all api caches.
     */
    public void apiCacheClear() {
        // Clears both the project and the file service caches.
        this.projectService.clearCache();
        this.fileService.clearCache();
    }

    /**
     * toast cache clear notify.
     */
    public void toastCacheClear() {
        final NormalizedWindow window;
        // Reads the controllers' window fields directly and falls back to the login window when
        // the main window has not been set.
        if (this.mainController.window == null) {
            window = this.loginController.window;
        } else {
            window = this.mainController.window;
        }
        window.toastSuccess("All Data Cache cleaned.");
    }

    /**
     * Show Settings Dialog.
     *
     * @param parent target is popup parent.
     * @param call   callback.
     */
    public void showSettingsDialog(BaseController parent, Action call) {
        // Opens the settings dialog over the given parent, with call as its callback.
        this.settingsController.showDialog(parent, call);
    }

    /**
     * Show 2FA auth check code input dialog.
     *
     * @param ticket         2FA ticket.
     * @param refreshCode    refresh code api call.
     * @param submitCode     check code api call.
     * @param originCode     original code.
     * @param originCodeHint origin code hint message.
     */
    public void show2FADialog(String ticket, Action refreshCode, Consumer<String> submitCode, String originCode, String originCodeHint) {
        // Passes the 2FA ticket, the callbacks, the original code and its hint straight to the 2FA
        // dialog controller.
        this.twoFAController.showDialog(ticket, refreshCode, submitCode, originCode, originCodeHint);
    }

    /**
     * Reset 2FA dialog.
     */
    public void reset2FADialog() {
        // Resets the 2FA dialog's state through its controller.
        this.twoFAController.reset();
    }

    /**
     * Show Update Dialog.
     *
     * @param parent   target is popup parent.
     * @param silent   is silent check.
     * @param noUpdate no update action. like next page.
     * @param update   update action.
     */
    public void showUpdateDialog(BaseController parent, boolean silent, Action noUpdate, Action update) {
        // With version checks enabled the updater dialog runs directly. Otherwise the server time
        // is synced first, which can turn checks on and run checkVersion, and then noUpdate runs,
        // or update when noUpdate is null.
        if (VersionCheckEnable) {
            this.updaterDialogController.checkUpdate(parent, silent, noUpdate, update);
        } else {
            parent.startVoidTask(this.syncServerTime(), noUpdate == null ? update : noUpdate);
        }
    }

    /**
     * Count downloading records which are not done.
     *
     * @return count of downloading records.
     */
    public Task<Integer> countDownloadingRecords() {
        // Uses the same below-FINISHED filter as getAllDownloadingRecords but restores no agents;
        // the long count is cast to int.
        return this.backgroundService.submitGUITask(() -> {
            return ((int) this.dataService.queryBatch(BatchRecordsQuery.downloadQuery)
                    .stream()
                    .filter(b -> b.getStatus() < FileTaskStatus.FINISHED)
                    .count());
        });
    }

    /**
     * Query current user summary information.
     *
     * @return user info.
     */
    public Task<UserDeliverSummary> queryUserDeliverySummary() {
        // Runs the user delivery summary query in the background.
        return this.backgroundService.submitGUITask(() -> this.fileService.queryUserDeliverSummary());
    }

    /**
     * Get Settings node template refresh action.
     *
     * @return Action
     */
    @SuppressWarnings("Duplicates")
    public Action refreshSettingsNodeAction() {
        // Reads the handler currently installed on the RestTemplate.
        UriTemplateHandler uriTemplateHandler = this.template.getUriTemplateHandler();

        String old = null;
        // A RootUriTemplateHandler has its root recorded and its private handler field read by
        // reflection, so the new root wraps the inner handler instead of nesting one root handler
        // inside another; if reflection fails, the error is logged and rethrown unchecked.
        if (uriTemplateHandler instanceof RootUriTemplateHandler) {
            try {
                old = ((RootUriTemplateHandler) uriTemplateHandler).getRootUri();
                Field handler = RootUriTemplateHandler.class.getDeclaredField("handler");
                handler.setAccessible(true);
                uriTemplateHandler = (UriTemplateHandler) handler.get(uriTemplateHandler);
            } catch (Exception e) {
                log.error("Failed change visit node url to: " + this.settings.getVisitNode(), e);
                throw new RuntimeException(e);
            }
        }
        final UriTemplateHandler originHandler = uriTemplateHandler;
        final String oldVisitNode = old;
        // The new visit node is read when the action is created, not when it runs, so later
        // settings changes need a new action.
        final String newVisitNode = this.settings.getVisitNode();

        // Running the action installs a new root handler: a root A wrapping handler H becomes root
        // B wrapping the same H.
        return () -> {
            RootUriTemplateHandler rootHandler = new RootUriTemplateHandler(newVisitNode, originHandler);
            this.template.setUriTemplateHandler(rootHandler);
            log.info("Visit node changed from [{}] to: [{}].", oldVisitNode, newVisitNode);
        };
    }

    /**
     * Prefers the login controller's bundle, falls back to the main controller's, and returns null
     * when neither controller or bundle is available.
     */
    public ResourceBundle resourceBundle() {
        ResourceBundle resourceBundle = null;
        if (this.loginController != null) {
            resourceBundle = this.loginController.resourceBundle;
        }
        if ((resourceBundle == null) && (this.mainController != null)) {
            resourceBundle = this.mainController.getResourceBundle();
        }
        return resourceBundle;
    }

    public BaseController getLoginController() {
        return loginController;
    }

    /**
     * Start new download task action.
     *
     * @param name             name of batch.
     * @param targetDir        target dir chosen.
     * @param projectIdWithName ids
     * @return action task.
     */
    public Task<Void> startNewDownload(String name, File targetDir, Map<Integer, String> projectIdWithName) {
        // The batch folder is targetDir joined with name, resolved on the calling thread; for
        // example /data and batch1 give /data/batch1.
        String fileRoot = Paths.get(targetDir.getAbsolutePath()).resolve(name).toFile().getAbsolutePath();

        return this.backgroundService.submitGUITask(() -> {
            // Expands every selected project into files and submits them as one batch, all inside
            // the background task.
            List<DownloadFileInfo> files = this.getAllDownloadFiles(fileRoot, projectIdWithName);
            this.doSubmitDownload(name, targetDir, files);
        });
    }

    /**
     * Start new download task action.
     *
     * @param name             name of batch.
     * @param targetDir        target dir chosen.
     * @param projectId        project id.
     * @param projectName      project name.
     * @param files            selected file ids.
     * @return action task.
     */
    public Task<Void> startNewDownload(String name, File targetDir, Integer projectId, String projectName, List<Long> files) {
        // Same as the project overload, but expands only the given file ids within one project.
        String fileRoot = Paths.get(targetDir.getAbsolutePath()).resolve(name).toFile().getAbsolutePath();

        return this.backgroundService.submitGUITask(() -> {
            List<DownloadFileInfo> fileList = this.getAllDownloadFiles(fileRoot, projectId, projectName, files);
            this.doSubmitDownload(name, targetDir, fileList);
        });
    }

    public Future<?> startAloneDownload(DownloadFileInfo fileInfo, FileBlockManager blockManager) {
        // Sends one file straight to the download manager with a null second argument and the
        // given block manager; no batch record is created or stored here.
        return this.downloadManager.submitTaskAlone(fileInfo, null, blockManager);
    }

    public Task<List<String>> countNewDownloadPath(Map<Integer, String> projectIdWithName) {
        return this.backgroundService.submitGUITask(
                () -> {
                    // Expands the selection with an empty root and returns only the client paths;
                    // nothing is submitted.
                    List<DownloadFileInfo> files = this.getAllDownloadFiles("", projectIdWithName);
                    return files.stream().map(FileTaskInfo::getClientPath).collect(Collectors.toList());
                });
    }

    public Task<List<String>> countNewDownloadPath(Integer projectId, String projectName, List<Long> files) {
        return this.backgroundService.submitGUITask(
                () -> {
                    // Same path preview for selected file ids in one project.
                    List<DownloadFileInfo> fileList = this.getAllDownloadFiles("", projectId, projectName, files);
                    return fileList.stream().map(FileTaskInfo::getClientPath).collect(Collectors.toList());
                });
    }

    private List<DownloadFileInfo> getAllDownloadFiles(String root, Integer projectId, String projectName, List<Long> files) {
        // Makes one service query per file id and concatenates the results in selection order;
        // each file gets the project name and the current time as its creation time. An empty id
        // list gives an empty result.
        List<DownloadFileInfo> fileList = new ArrayList<>();
        for (Long fileId : files) {
            List<DownloadFileInfo> list = this.fileService.queryDeliveryDownloadFiles(projectId, "", fileId, root);
            list.forEach(f -> f.setProjectName(projectName)
                    .setCreateTime(System.currentTimeMillis()));
            fileList.addAll(list);
        }
        return fileList;
    }

    /**
     * Makes one query per project with a null parent id; results follow the map's iteration order.
     */
    private List<DownloadFileInfo> getAllDownloadFiles(String root, Map<Integer, String> projectIdWithName) {
        List<DownloadFileInfo> files = new ArrayList<>();
        for (Map.Entry<Integer, String> entry : projectIdWithName.entrySet()) {
            Integer pid = entry.getKey();
            String pn = entry.getValue();
            List<DownloadFileInfo> list = this.fileService.queryDeliveryDownloadFiles(pid, "", null, root);
            list.forEach(f -> f.setProjectName(pn)
                    .setCreateTime(System.currentTimeMillis()));
            files.addAll(list);
        }
        return files;
    }

    private void doSubmitDownload(String name, File targetDir, List<DownloadFileInfo> fileList) {
        // Order matters: the batch id is taken first and stamped on every file, then the batch is
        // stored in the data service before being handed to the download manager, whose batch
        // query from setDownloadManager reads batches back from that same data service.
        String batchId = this.downloadManager.nextBatchId();
        BatchFileEntity batchFileTaskInfo = (BatchFileEntity) new BatchFileEntity(BatchRecordType.DOWNLOAD)
                .setRoot(targetDir.getAbsolutePath())
                .setBatchName(name)
                .setBatchId(batchId)
                .setFiles(fileList);
        fileList.forEach(f -> f.setBatchId(batchId));
        // write database.
        this.dataService.addBatch(batchFileTaskInfo);
        // submit BatchFileEntity to download manager.
        this.downloadManager.submitBatch(batchFileTaskInfo);
    }

    private void moveMouse() {
        // Does nothing unless settings are present and prevent-sleep is turned on.
        boolean allowMouseMove = this.settings != null && this.settings.isPreventSleep();
        if (!allowMouseMove) {
            return;
        }
        try {
            PointerInfo pointerInfo = MouseInfo.getPointerInfo();
            Point point = pointerInfo.getLocation();
            final int x = ((int) point.getX());
            int y = ((int) point.getY());

            // Alternates direction: a pointer at (100, 200) moves to (100, 201), and the next call
            // brings it back to (100, 200).
            if (this.movedDown) {
                y--;
                this.movedDown = false;
            } else {
                y++;
                this.movedDown = true;
            }
            this.robot.mouseMove(x, y);
        } catch (Exception e) {
            log.error("Error active mouse. ", e);
        }
    }

    /**
     * Prevent computer from sleeping by moving mouse when downloading.
     */
    private void preventSystemSleepByMoveMouse() {
        // Runs only while the manager is busy; the two moves cancel out, so the pointer ends where
        // it started. It is called through the user service's refresh-check hook registered in
        // setUserService.
        if (this.downloadManager != null && !this.downloadManager.isFreeNow()) {
            this.moveMouse();
            this.moveMouse();
        }
    }

    /**
     * Autowired wrapper.
     *
     * @param dataService   data service.
     * @param settings      setting bean.
     * @param fileService   file service.
     * @param objectMapper  object mapper.
     * @return self.
     */
    @Autowired
    public GUIControl setDownloadManager(DataService dataService, CurrentSettings settings, FileService fileService, ObjectMapper objectMapper) {
        // Builds the manager here instead of injecting it. The batch query lambda reads
        // this.dataService at call time and turns a missing batch into null.
        this.downloadManager = new DownloadManager(settings, fileService, objectMapper);
        this.fileService = fileService;
        this.settings = settings;
        this.dataService = dataService;
        this.downloadManager.setBatchQuery(bid -> this.dataService.getBatchById((String) bid).orElse(null));
        return this;
    }

    @Autowired
    public GUIControl setBackgroundService(GUIBackgroundService backgroundService) {
        // Stores the background service that every submitGUITask call goes through.
        this.backgroundService = backgroundService;
        return this;
    }

    @Autowired
    public GUIControl setUserService(UserService userService) {
        this.userService = userService;
        // Registers the sleep-prevention nudge to run on every refresh check of the user service.
        this.userService.setOnRefreshCheck(this::preventSystemSleepByMoveMouse);
        return this;
    }

    @Autowired
    public GUIControl setCommonService(CommonService commonService) {
        // Stores the service used for the server time and version checks.
        this.commonService = commonService;
        return this;
    }

    /**
     * Set project service.
     *
     * @param projectService project service.
     * @return self
     */
    @Autowired
    public GUIControl setProjectService(ProjectService projectService) {
        this.projectService = projectService;
        return this;
    }

    @Autowired
    public GUIControl setTemplate(RestTemplate template) {
        // Stores the template whose URI root refreshSettingsNodeAction swaps.
        this.template = template;
        return this;
    }

    /**
     * Set 2FA controller.
     *
     * @param twoFAController 2FA controller.
     * @return self.
     */
    @Autowired
    public GUIControl setTwoFAController(SecondlyAuthorityController twoFAController) {
        this.twoFAController = twoFAController;
        return this;
    }

    /**
     * Set settings controller.
     *
     * @param settingsController settings controller.
     * @return self.
     */
    @Autowired
    public GUIControl setSettingsController(SettingsController settingsController) {
        this.settingsController = settingsController;
        return this;
    }

    /**
     * Set download dialog controller.
     *
     * @param downloadDialogController download dialog controller.
     * @return self.
     */
    @Autowired
    public GUIControl setDownloadDialogController(DownloadDialogController downloadDialogController) {
        this.downloadDialogController = downloadDialogController;
        return this;
    }

    /**
     * Set deletion confirmation dialog controller.
     *
     * @param deletionConfirmDialogController deletion confirmation dialog controller.
     * @return self.
     */
    @Autowired
    public GUIControl setDeletionConfirmDialogController(DeletionConfirmDialogController deletionConfirmDialogController) {
        this.deletionConfirmDialogController = deletionConfirmDialogController;
        return this;
    }

    /**
     * Set forget password controller.
     *
     * @param forgetPasswordController forget password controller.
     * @return Self.
     */
    @Autowired
    public GUIControl setForgetPasswordController(ForgetPasswordController forgetPasswordController) {
        this.forgetPasswordController = forgetPasswordController;
        return this;
    }

    /**
     * Set login controller.
     *
     * @param loginController login controller.
     * @return Self.
     */
    @Autowired
    public GUIControl setLoginController(LoginController loginController) {
        // Stores the controller read by reLogin, resourceBundle and the window lookups.
        this.loginController = loginController;
        return this;
    }

    /**
     * Set main controller.
     *
     * @param mainController main controller.
     * @return self.
     */
    @Autowired
    public GUIControl setMainController(MainController mainController) {
        // Stores the controller used for the badges, the delivery size refresh, the window and the
        // bundle fallback.
        this.mainController = mainController;
        return this;
    }

    /**
     * Set Download table controller.
     *
     * @param downloadTableController download table controller.
     * @return Self
     */
    @Autowired
    public GUIControl setDownloadTableController(DownloadTableController downloadTableController) {
        this.downloadTableController = downloadTableController;
        return this;
    }

    /**
     * Set Project table controller.
     *
     * @param projectTableController project table controller.
     * @return self.
     */
    @Autowired
    public GUIControl setProjectTableController(ProjectTableController projectTableController) {
        this.projectTableController = projectTableController;
        return this;
    }

    /**
     * Set Transferred table controller.
     *
     * @param transferredTableController transferred table controller.
     * @return self.
     */
    @Autowired
    public GUIControl setTransferredTableController(TransferredTableController transferredTableController) {
        this.transferredTableController = transferredTableController;
        return this;
    }

    /**
     * Set Update checking dialog controller.
     *
     * @param updaterDialogController Update Dialog Controller.
     * @return self.
     */
    @Autowired
    public GUIControl setUpdaterDialogController(UpdaterDialogController updaterDialogController) {
        // Stores the dialog controller that showUpdateDialog uses when version checks are enabled.
        this.updaterDialogController = updaterDialogController;
        return this;
    }
}
