/*
 * Runs the main window shown after login. It binds three tabs to their navigation buttons, sizes
 * the window from the screen, and shows the user's email, a badge counting downloads in progress
 * and a delivery-storage progress bar. It also routes popup-menu picks to logout, settings or
 * update dialogs. Data comes from Tasks built by the injected GUIControl and started through
 * startTask/startVoidTask; UI changes from the delivery summary are pushed back with
 * Platform.runLater. The constructor sends unauthorized and system-unavailable events to
 * onApplicationEvent, which first tries a rate-limited re-login and otherwise shows an alert and
 * logs out. Per-event-type AtomicBoolean flags keep a second handler from starting while one is
 * active, and inClosing silences events once exit is confirmed.
 */
package com.obdania.fontaine.controller;

import com.obdania.fontaine.GUIUtils;
import com.obdania.fontaine.constant.ViewPanel;
import com.obdania.fontaine.controls.NormalizedWindow;
import com.obdania.fontaine.controls.progress.TextProgressBar;
import com.obdania.fontaine.events.SystemNotAvailableEvent;
import com.obdania.fontaine.events.UserUnAuthorizedEvent;
import com.obdania.fontaine.framework.Action;
import com.obdania.fontaine.framework.annotation.RefreshScope;
import com.obdania.fontaine.service.ApplicationEventService;
import com.obdania.fontaine.service.CurrentSession;
import com.obdania.fontaine.service.entity.RetResultEntity;
import com.obdania.fontaine.service.entity.UserDeliverSummary;
import com.obdania.fontaine.service.entity.UserToken;
import com.obdania.fontaine.services.OldSqliteDataRecoveryService;
import com.obdania.fontaine.utils.FormatUtils;
import com.obdania.fontaine.view.LoginView;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXListView;

import de.felixroske.jfxsupport.AbstractFxmlView;
import de.felixroske.jfxsupport.FXMLController;
import de.felixroske.jfxsupport.GUIState;
import de.felixroske.jfxsupport.SceneListener;

import java.math.BigDecimal;
import java.net.URL;
import java.time.Duration;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.annotation.Lazy;

@FXMLController
@RefreshScope
public class MainController extends BaseController implements SceneListener {

    private static final Logger log = LoggerFactory.getLogger(MainController.class);

    /**
     * Style class that marks the navigation button of the selected tab; tabsBind moves it from the
     * old tab's button to the new one.
     */
    private static final String CLS_BTN_ACTIVE = "active";

    public TabPane tabContainer;

    public NormalizedWindow window;

    public Button btnProjects;

    public JFXButton btnDownloading;

    public JFXButton btnTransferred;

    public JFXButton badgeDownloading;

    /**
     * Its tooltip is rewritten on each delivery refresh, so getTooltip() must already return a
     * tooltip.
     */
    public TextProgressBar storageBar;

    public StackPane loading;

    public Label txtUserName;

    public Label lbStorage;

    /**
     * Popup menu whose selected index onPopupClick maps to 0 logout, 1 settings and 2 update
     * check.
     */
    public JFXListView<?> popList;


    /**
     * Resolved lazily by the container; almost every task, table load and dialog in this
     * controller goes through it.
     */
    @Lazy
    @Resource
    private GUIControl control;

    /**
     * Time of the last forced delivery refresh made by refreshDownloadBadge, used for its 3-second
     * gate.
     */
    private volatile long badgeRefreshTime = 0;

    /**
     * Set when the user confirms exit; from then on onApplicationEvent returns at once, so the
     * logout during exit raises no alerts.
     */
    private volatile boolean inClosing = false;

    /**
     * CurrentSession timestamp of the last re-login request; reLogin sends no new request within
     * 30_000 units of it.
     */
    private volatile long reloginTime = 0;

    /**
     * Counts unauthorized events that are not node refreshes; at 60 re-login is no longer tried.
     * afterViewShown resets it to 0.
     */
    private final AtomicInteger reloginTimes = new AtomicInteger(0);

    private static final int MAX_RE_LOGIN_TIMES = 60;

    /**
     * Both event types go to the same handler, which tells them apart with instanceof.
     */
    public MainController(ApplicationEventService eventService) {
        eventService.setListener(UserUnAuthorizedEvent.class, this::onApplicationEvent);
        eventService.setListener(SystemNotAvailableEvent.class, this::onApplicationEvent);
    }

    @Override
    public void afterViewShown(AbstractFxmlView view, Stage stage) {
        window().enableToast();
        //设置主界面大小
        adjustWindowSizeByScreen();
        // 主窗口关闭提前确认
        GUIState.getStage().setOnCloseRequest((event) -> exitConfirm(resourceBundle, event));

        txtUserName.setText(CurrentSession.getEmail());
        txtUserName.setTooltip(new Tooltip(CurrentSession.getEmail()));
        // The table is cleared before notifyProjectTableLoad fills it again from the database.
        control.clearTable();

        // Also refreshes the delivery size if more than 3 seconds have passed since the last
        // forced refresh.
        refreshDownloadBadge();

        // 首次进入应用，需要执行数据库数据装载操作
        control.notifyProjectTableLoad();
        // 状态置为项目列表模式
        onProjects(null);
        // 注册检测更新的回调方法
        control.setOnUpdateCheckAction(this::updateChecked);
        // 更新新版本提示数据
        control.initUpdateMenu(popList, resourceBundle);
        // 重置重新登录检测次数
        reloginTimes.set(0);
        reloginTime = 0;

        // 从旧数据库导入数据
        Platform.runLater(this::tryMigrateOldData);
    }


    @Override
    public NormalizedWindow window() {
        return window;
    }

    @Override
    protected Node loading() {
        return loading;
    }

    @Override
    protected void afterInitialize(URL location, ResourceBundle resources) {
        // tabsBind indexes tabs 0 to 2, so the FXML must define at least three tabs.
        tabsBind(tabContainer);
        control.awareTableWindow(window());
    }

    /**
     * Unless forced, skips the query when the last one was under two minutes ago; for example
     * last=900000 and now=1000000 gives 900000 >= 880000, so it returns. The timestamp is static
     * and shared by all instances.
     */
    public void refreshDeliverySize(boolean force) {
        long now = System.currentTimeMillis();
        if (!force && summaryRefreshTime >= (now - Duration.ofMinutes(2).toMillis())) {
            return;
        }
        summaryRefreshTime = now;
        Task<UserDeliverSummary> task = control.queryUserDeliverySummary();
        // The format strings are read on the calling thread before the task starts; the callback
        // only fills them in.
        String storageFormat = resourceBundle.getString("fmt.delivery.size");
        String remainsFormat = resourceBundle.getString("fmt.delivery.remains");
        // The result arrives off the UI thread, so all control updates run inside
        // Platform.runLater; a null summary leaves the bar and label as they were.
        startTask(task, r -> Platform.runLater(() -> {
            if (r == null) {
                return;
            }
            long all = r.getDeliveredFileSize();
            long download = r.getDownloadFileSize();
            String allSize = FormatUtils.humanReadableSize(all);
            String deliveredSize = FormatUtils.humanReadableSize(download);
            String remainSize = FormatUtils.humanReadableSize(all - download);

            // Nothing delivered means no ratio to compute, so the bar is set to empty instead of
            // dividing by zero.
            if (all < 1) {
                storageBar.setProgress(0.0);
            } else {
                // The ratio is rounded half-up to two places; 1 of 3 bytes gives 0.333… and shows
                // as 0.33, and 2 of 3 gives 0.67.
                BigDecimal bg = new BigDecimal((double) download / all);
                double p = bg.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                storageBar.setProgress(p);
            }
            storageBar.getTooltip().setText(String.format(remainsFormat, remainSize));
            lbStorage.setText(String.format(storageFormat, deliveredSize, allSize));
        }));

    }

    public void onProjects(ActionEvent actionEvent) {
        GUIUtils.currentPanel = ViewPanel.PROJECT;
        tabContainer.getSelectionModel().select(0);
    }

    /**
     * The downloading table is reloaded only when switching in from another tab, so repeated
     * clicks on the active tab do not reload it.
     */
    public void onDownloading(ActionEvent actionEvent) {
        GUIUtils.currentPanel = ViewPanel.DOWNLOAD;
        if (tabContainer.getSelectionModel().getSelectedIndex() != 1)
            control.notifyDownloadingTableLoad();
        tabContainer.getSelectionModel().select(1);


    }

    /**
     * Synchronized so concurrent callers see one badgeRefreshTime; the badge count is always
     * requeried, but the forced delivery refresh runs at most once per 3 seconds, e.g. calls at 0
     * ms and 2000 ms refresh only once.
     */
    public synchronized void refreshDownloadBadge() {
        Task<Integer> task = control.countDownloadingRecords();
        // The count replaces the badge value (Override), not adds to it.
        startTask(task, t -> setDownloadBadge(t, false));
        // 更新交付空间信息，3秒内不重复刷新
        long now = System.currentTimeMillis();
        if (now - badgeRefreshTime > javafx.util.Duration.seconds(3).toMillis()) {
            badgeRefreshTime = now;
            refreshDeliverySize(true);
        }
    }

    /**
     * @param value    值
     * @param increase 是否增量
     */
    public void setDownloadBadge(int value, boolean increase) {
        // With increase the value is added to the number currently shown; otherwise it replaces
        // it, and an equal value changes nothing.
        setBadgeValue(badgeDownloading, increase ? ValueSetType.Increase : ValueSetType.Override, value);
    }


    public void onTransferred(ActionEvent actionEvent) {
        GUIUtils.currentPanel = ViewPanel.RECORD;
        if (tabContainer.getSelectionModel().getSelectedIndex() != 2)
            control.notifyTransferredTableLoad();
        tabContainer.getSelectionModel().select(2);
    }

    /**
     * The popup is closed before the action runs; with no selection the index is -1 and falls to
     * default.
     */
    public void onPopupClick(MouseEvent mouseEvent) {
        @SuppressWarnings("all")
        JFXListView<?> listView = (JFXListView) mouseEvent.getSource();
        int index = listView.getSelectionModel().getSelectedIndex();
        window.closePopup();
        switch (index) {
            case 0:
                logout();
                break;
            case 1:
                control.showSettingsDialog(this, this::checkPopItemEnable);
                break;
            case 2:
                // Drops the updateChecked callback registered in afterViewShown before the manual
                // update dialog opens; both dialog callbacks rebuild the popup menu.
                control.setOnUpdateCheckAction(null);
                control.showUpdateDialog(this, false, this::checkPopItemEnable, this::checkPopItemEnable);
                break;
            default:
                break;
        }
    }

    private void logout() {
        logout(null);
    }

    private void logout(Action action) {
        logout(action, false);
    }

    /**
     * While logging out the UserUnAuthorizedEvent flag is held true, so doUnAuthEventHandler's
     * compareAndSet fails and new unauthorized events are dropped until the finally block releases
     * it. With skipRequest the view switches at once; otherwise it switches after the server
     * logout task completes.
     */
    private void logout(Action action, boolean skipRequest) {
        // 清空接口请求资源
        control.apiCacheClear();

        AtomicBoolean flag = control.initTypeFlag(UserUnAuthorizedEvent.class);
        flag.set(true);
        if (skipRequest) {
            try {
                log.info("User logout success.");
                // The exit-confirm handler is removed so closing the login view does not ask for
                // exit confirmation.
                GUIState.getStage().setOnCloseRequest(null);
                GUIUtils.showView(LoginView.class, true);
                if (action != null)
                    action.act();
            } finally {
                flag.set(false);
            }
        } else {
            Task<Void> reset = control.logout();
            startVoidTask(reset, () -> {
                try {
                    log.info("User logout success.");
                    GUIState.getStage().setOnCloseRequest(null);
                    GUIUtils.showView(LoginView.class, true);
                    if (action != null)
                        action.act();
                } finally {
                    flag.set(false);
                }
            });
        }
    }

    /**
     * Badge text that is empty or not a number counts as 0. Override with the value already shown
     * returns early without touching the animation.
     */
    private void setBadgeValue(Labeled badge, ValueSetType type, int value) {
        int currentValue = 0;
        try {
            currentValue = Integer.parseInt(badge.getText());
        } catch (Exception ignore) {
        }
        if (type == ValueSetType.Override && currentValue == value) {
            return;
        }

        switch (type) {
            case Increase:
                currentValue += value;
                break;
            case Decrease:
                currentValue -= value;
                break;
            case Override:
                currentValue = value;
                break;
            default:
                return;
        }
        // One FadeTransition is cached in the badge's userData; a running one is reset to its
        // start, stopped and has its onFinished cleared, so a pending hide from an earlier
        // fade-out cannot hide a badge that now needs to show.
        FadeTransition ft = (FadeTransition) badge.getUserData();
        if (null == ft) {
            ft = new FadeTransition(javafx.util.Duration.millis(1300), badge);
        }
        badge.setUserData(ft);
        if (ft.getStatus() == Animation.Status.RUNNING) {
            ft.jumpTo(javafx.util.Duration.ZERO);
            ft.stop();
            ft.setOnFinished(null);
        }
        // Fades out only when the count drops below 1 while visible, e.g. "3" overridden with 0
        // fades from 1 to 0 and then hides the badge.
        if (currentValue < 1 && badge.isVisible()) {
            ft.setFromValue(1);
            ft.setToValue(0);
            //淡出一次
            ft.setCycleCount(1);
            //不自动重播
            ft.setAutoReverse(false);
            ft.play();
            ft.setOnFinished(event -> {
                badge.setVisible(false);
                badge.setUserData(null);
            });
        } else if (currentValue > 0 && !badge.isVisible()) {
            ft.setFromValue(0);
            ft.setToValue(1);
            //淡入一次
            ft.setCycleCount(1);
            //不自动重播
            ft.setAutoReverse(false);
            ft.play();
            badge.setVisible(true);
            ft.setOnFinished(event -> {
                badge.setUserData(null);
            });
        }
        // The text is updated in every case, including during a fade-out.
        badge.setText(String.valueOf(currentValue));
    }

    /**
     * Each tab's userData holds its navigation button. The listener only fires on later changes,
     * so the tab already selected gets the active class separately at the end.
     */
    private void tabsBind(TabPane container) {
        ObservableList<Tab> tabs = container.getTabs();
        // 标签页关联导航按钮，切换时更新按钮高亮样式
        tabs.get(0).setUserData(btnProjects);
        tabs.get(1).setUserData(btnDownloading);
        tabs.get(2).setUserData(btnTransferred);

        container.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            Node preButton = (Node) oldValue.getUserData();
            Node currentButton = (Node) newValue.getUserData();
            if (null != preButton) {
                preButton.getStyleClass().remove(CLS_BTN_ACTIVE);
            }
            if (null != currentButton) {
                currentButton.getStyleClass().add(CLS_BTN_ACTIVE);
            }
        });
        Tab selectedItem = container.getSelectionModel().getSelectedItem();
        if (null != selectedItem) {
            Node currentButton = (Node) selectedItem.getUserData();
            if (null != currentButton) {
                currentButton.getStyleClass().add(CLS_BTN_ACTIVE);
            }
        }
    }

    /**
     * The close request is consumed on both confirm and cancel, so the window never closes by
     * default; on confirm the app exits through Platform.exit only after the logout task
     * completes.
     */
    private void exitConfirm(ResourceBundle resource, WindowEvent event) {
        // 请求焦点到主窗口
        GUIState.getStage().requestFocus();
        GUIUtils.startBuildAlert(resource)
                .withTitle(resource.getString("txt.info.title"))
                .withContent(resource.getString("txt.exit.confirm"))
                .confirm(() -> {
                    event.consume();
                    inClosing = true;
                    log.info("Exit application...");
                    Task<Void> logout = control.logout();
                    startVoidTask(logout, Platform::exit);
                }).cancel(event::consume).showAndWait();

    }

    /**
     * The dialog appears only when old data exists; migration starts only if the user confirms.
     */
    private void tryMigrateOldData() {
        boolean startOp = OldSqliteDataRecoveryService.hasOldData();
        if (startOp) {
            GUIUtils.startBuildAlert(resourceBundle.getString("txt.old-data.title"))
                    .withContent(resourceBundle.getString("txt.old-data.msg"))
                    .withConfirmText(resourceBundle.getString("txt.confirm"))
                    .confirm(this::doMigrateOldData)
                    .showAndWait();
        }
    }


    /**
     * Migration runs through the background service; success needs no action, and the second
     * callback shows the old-data error alert.
     */
    private void doMigrateOldData() {
        OldSqliteDataRecoveryService service = new OldSqliteDataRecoveryService(control.dataService());
        Task<Void> task = control.backgroundService().submitGUITask(service::migrate);
        startVoidTask(task, () -> {
            // do nothing
        }, () -> {
            String errMsg = resourceBundle.getString("txt.old-data.error");
            GUIUtils.startBuildAlert(resourceBundle.getString("txt.old-data.title"))
                    .withContent(errMsg)
                    .withConfirmText(resourceBundle.getString("txt.confirm"))
                    .confirm(() -> {
                        // do nothing
                    }).showAndWait();
        });
    }


    /**
     * isLoginForm is true before any view is shown or when the login view was shown last; on it an
     * unauthorized event gets no alert. SystemNotAvailableEvent always goes straight to the
     * handler with confirmation.
     */
    public void onApplicationEvent(ApplicationEvent event) {
        if (inClosing) return;
        boolean isLoginForm = (GUIUtils.getLastShowView() == null ||
                GUIUtils.getLastShowView() == LoginView.class);
        boolean refreshNode = false;
        boolean isConfirm = true;
        if (event instanceof UserUnAuthorizedEvent) {
            isConfirm = !isLoginForm;
            // A source cast to int below 0 marks a node refresh and skips re-login; for example -1
            // refreshes, while 0 or null does not.
            refreshNode = event.getSource() != null && ((int) event.getSource()) < 0;
            if (!refreshNode) {
                synchronized (this) {
                    reloginTimes.incrementAndGet();
                    log.info("UserUnAuthorizedEvent received refreshNode: {}, currentTimes: {}. ", refreshNode, reloginTimes);
                    // The 60th non-refresh event fails 60 > 60 and goes to the handler; below that
                    // a successful or recent re-login swallows the event.
                    if (MAX_RE_LOGIN_TIMES > reloginTimes.get() && reLogin()) {
                        return;
                    }
                }
            }
        }
        doUnAuthEventHandler(event, isConfirm, isLoginForm, refreshNode);
    }

    /**
     * Builds an action that cancels background work and, for node refreshes, also refreshes the
     * settings node. The per-class flag lets only one handler run per event type; events arriving
     * while it is set are dropped.
     */
    private void doUnAuthEventHandler(ApplicationEvent event, boolean isConfirm, boolean isLoginForm, boolean refreshNode) {
        Action _action = control.cancelBackgroundAction();
        if (refreshNode) {
            _action = _action.andThen(control.refreshSettingsNodeAction());
        }
        AtomicBoolean flag = control.initTypeFlag(event.getClass());
        if (flag.compareAndSet(false, true)) {
            if (isConfirm) {
                // 先弹出警告，再执行登出
                NormalizedWindow window = isLoginForm ? control.getLoginController().window() : window();
                window.suppressToast(Duration.ofSeconds(2));
                Action action = _action;
                // Downloads are stopped and the session token cleared before the alert, so no
                // further request uses the expired token.
                control.downloadManager().stopAll();
                CurrentSession.setToken(null);
                ResourceBundle resourceBundle = control.resourceBundle();
                final String content;
                if (event instanceof UserUnAuthorizedEvent) {
                    content = resourceBundle.getString("txt.login.expire");
                } else if (event instanceof SystemNotAvailableEvent) {
                    content = resourceBundle.getString("txt.system.unavailable");
                } else {
                    // Any other event type only releases the flag.
                    flag.set(false);
                    return;
                }
                // On the login form only the alert is shown and the flag released; the cancel
                // action does not run. On the main window the flag is released only at the end of
                // the logout chain.
                if (isLoginForm) {
                    Platform.runLater(() -> {
                        GUIState.getStage().requestFocus();
                        GUIUtils.startBuildAlert(resourceBundle)
                                .withTitle(resourceBundle.getString("txt.info.title"))
                                .withContent(content)
                                .showAndWait();
                        flag.set(false);
                    });
                } else {
                    Platform.runLater(() -> {
                        GUIState.getStage().requestFocus();
                        GUIUtils.startBuildAlert(resourceBundle)
                                .withTitle(resourceBundle.getString("txt.info.title"))
                                .withContent(content)
                                .showAndWait();
                        logout(action.andThen(() -> flag.set(false)));
                    });
                }
            } else {
                // Without confirmation the action runs at once, and the flag is released even if
                // it throws.
                if (_action != null) {
                    try {
                        _action.act();
                    } finally {
                        flag.set(false);
                    }
                } else {
                    flag.set(false);
                }

            }
        }
    }

    /**
     * Returns true without a request when the last attempt was recent; e.g. reloginTime=100000 and
     * now=120000 gives 130000 < 120000 false, so true. Otherwise it blocks on the task, fails on a
     * null task or an unsuccessful result, and rethrows task errors as RuntimeException.
     */
    private synchronized boolean reLogin() {
        long now = CurrentSession.timestamp();
        if (reloginTime + 30_000L < now) {
            Task<RetResultEntity<UserToken>> task = control.reLogin();
            if (task != null) {
                reloginTime = now;
                RetResultEntity<UserToken> result = null;
                try {
                    result = task.get();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                } catch (ExecutionException e) {
                    throw new RuntimeException(e.getCause());
                }
                if (result == null || !result.isSuccess()) {
                    return false;
                }
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Rebuilds the update entries of the popup menu after the settings or update dialog.
     */
    private void checkPopItemEnable() {
        control.initUpdateMenu(popList, resourceBundle);
    }

    /**
     * A toast is shown only when the check finds an update; false shows nothing.
     */
    private void updateChecked(boolean res) {
        if (res) {
            window.toastSuccess(resourceBundle.getString("txt.new-update-detected"));
        }
    }


    /**
     * Height is 80% of max(768, screen height); width is 80% of max(1366, screen width), capped at
     * height×16/9; both are raised to the window's minimum size. A 1920×1080 screen gives
     * 1536×864; a 2560×1080 screen gives 2048 wide, capped to 1536.
     */
    private void adjustWindowSizeByScreen() {
        Rectangle2D screenRectangle = GUIUtils.getWindowScreen().getBounds();
        double width = screenRectangle.getWidth();
        double height = screenRectangle.getHeight();
        double factor = 16. / 9;
        double contentSize = 0.8;
        double laptopMaxHeight = 768;
        double laptopMaxWidth = 1366;
        // 基于屏幕大小计算窗口大小
        double useHeight = Math.max(laptopMaxHeight, height) * contentSize;
        double useWidth = Math.max(width, laptopMaxWidth) * contentSize;
        double maxWidth = useHeight * factor;
        double windowWidth = Math.min(useWidth, maxWidth);
        double windowHeight = useHeight;
        double preferHeight = Math.max(window().getMinHeight(), windowHeight);
        double preferWidth = Math.max(window().getMinWidth(), windowWidth);
        window().setPrefSize(preferWidth, preferHeight);
        log.info("Window size calculating: screen [{}, {}], factor={}, base=[{}, {}], pre=[{}, {}], finally=[{}, {}]",
                width, height,
                factor,
                useWidth, useHeight,
                windowWidth, windowHeight,
                preferWidth, preferHeight);
        // Resizes the stage to the new preferred size of its scene.
        GUIState.getStage().sizeToScene();
    }

    private enum ValueSetType {
        Increase,
        Decrease,
        Override
    }

    /**
     * Static, so the two-minute delivery throttle is shared across controller instances.
     */
    private static long summaryRefreshTime = 0L;


}
