/*
 * Runs the login screen. When the view is shown it clears the session token. It then either warns
 * that settings are required, or syncs server time and enables update notices. It also pre-fills
 * saved credentials and deletes leftover update files. A login click goes through the update
 * dialog first, then runs the login task. The result either opens the main view, optionally saving
 * credentials and logging IP addresses in the background, or maps the server return code to a
 * toast. The 2FA return codes instead open a dialog whose entered code loops back into doLogin.
 * The popup list offers settings (index 0) and a manual update check (index 1).
 */
package com.obdania.fontaine.controller;

import com.obdania.fontaine.GUIUtils;
import com.obdania.fontaine.constant.RetCodes;
import com.obdania.fontaine.controls.NormalizedWindow;
import com.obdania.fontaine.controls.text.ForgetPasswordTextField;
import com.obdania.fontaine.exceptions.BGIRuntimeException;
import com.obdania.fontaine.framework.annotation.RefreshScope;
import com.obdania.fontaine.service.CurrentSession;
import com.obdania.fontaine.service.entity.RetResultEntity;
import com.obdania.fontaine.service.entity.UserToken;
import com.obdania.fontaine.util.AppConfigUtil;
import com.obdania.fontaine.utils.FileUtils;
import com.obdania.fontaine.view.ForgetPasswordView;
import com.obdania.fontaine.view.MainView;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXListView;
import com.jfoenix.controls.JFXTextField;

import de.felixroske.jfxsupport.AbstractFxmlView;
import de.felixroske.jfxsupport.FXMLController;
import de.felixroske.jfxsupport.GUIState;
import de.felixroske.jfxsupport.SceneListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Hyperlink;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.util.StringUtils;

/**
 * login
 *
 */
@FXMLController
@RefreshScope
public class LoginController extends BaseController implements SceneListener {
    private static final Logger log = LoggerFactory.getLogger(LoginController.class);

    /**
     * Public so the FXML loader can inject these controls by fx:id.
     */
    public JFXTextField txtEmail;
    public ForgetPasswordTextField txtPassword;
    public NormalizedWindow window;
    public JFXButton btnLogin;
    public StackPane loading;
    public JFXListView<?> popList;

    /**
     * Lazy-injected; all network calls, dialogs, settings checks and credential storage go through
     * this object.
     */
    @Resource
    @Lazy
    private GUIControl control;

    /**
     * When true, credentials are read when the view is shown and written after a successful login;
     * when false, any stored login is cleared.
     */
    @Value("${user.auto-save: false}")
    private boolean autoSave;

    @Override
    protected void afterInitialize(URL location, ResourceBundle resources) {
        // The binding keeps the button disabled while either field is empty, and it updates as the
        // text changes.
        btnLogin.disableProperty().bind(txtEmail.textProperty().isEmpty().or(txtPassword.textProperty().isEmpty()));
        GUIUtils.blankInputNotAllow(txtEmail);
        GUIUtils.blankInputNotAllow(txtPassword);
    }

    @Override
    public void afterViewShown(AbstractFxmlView view, Stage stage) {
        window().enableToast();
        // Clearing the token each time the view is shown means every login starts with no session.
        CurrentSession.setToken(null);  // reset current session token

        // With no settings, time sync and update checks are skipped and only a toast is shown.
        if (control.settingsNodeEmpty()) {
            window().toast(resourceBundle.getString("msg.settings.required"));
        } else {
            // enable check update task
            control.setOnUpdateCheckAction(this::updateChecked);

            // load server time and start check update
            startVoidTask(control.syncServerTime(), this::checkPopItemEnable);
        }

        // try login by cache data
        loadNameIfNecessary();

        // clean files from update steps
        cleanUpdateFiles();
    }

    public void onForgetPwdAction(ActionEvent action){
        // Only Hyperlink sources are handled; consuming the event stops further propagation.
        if(action.getSource() instanceof Hyperlink){
            action.consume();
            GUIUtils.showView(ForgetPasswordView.class);
        }
    }

    public void onPwdFieldAction(ActionEvent actionEvent){
        // Enter in the password field fires the login button, and fire() does nothing while the
        // button is disabled, so the empty-field rule still applies.
        if(actionEvent.getSource() instanceof ForgetPasswordTextField){
            actionEvent.consume();
            btnLogin.fire();
        }
    }

    public void onLoginAction(ActionEvent action) {
        // Checked again here because the button's enabled state depends only on the two text
        // fields.
        if (control.settingsNodeEmpty()) {
            window().toast(resourceBundle.getString("msg.settings.required"));
        }
        else if (txtEmail.validate() && txtPassword.validate()) {
            control.setOnUpdateCheckAction(null);

            // check update before login
            control.showUpdateDialog(this, true, () -> doLogin(null), null);
        }
    }


    public void onPopupClick(MouseEvent mouseEvent) {
        JFXListView<?> listView = (JFXListView<?>) mouseEvent.getSource();
        // A selected index of -1 matches neither branch, so the click only closes the popup.
        int index = listView.getSelectionModel().getSelectedIndex();

        window.closePopup();

        if (index == 0) {

            control.showSettingsDialog(this, this::checkPopItemEnable);

        } else if (index == 1) {

            control.setOnUpdateCheckAction(null);
            // The same refresh is passed for both callbacks, so menu enablement is recomputed
            // however the dialog ends.
            control.showUpdateDialog(this, false, this::checkPopItemEnable, this::checkPopItemEnable);
        }

    }

    @Override
    public NormalizedWindow window() {
        return window;
    }

    @Override
    protected Node loading() {
        return loading;
    }

    public boolean isAutoSave() {
        return autoSave;
    }

    public void onPolicyAction(ActionEvent actionEvent) {
        // Any language code containing "zh" opens the localized policy page; every other locale
        // gets the English one.
        boolean chinese = Locale.getDefault().getLanguage().contains("zh");
        String url = chinese ? "https://www.policy-site.example/隐私政策/" : "https://www.policy-site.example/en/private-policy/";
        GUIState.getHostServices().showDocument(url);
    }

    /*
     * Private Methods
     * ==========================================================
     */

    private void doLogin(String code) {
        // Captured into finals because the password field is cleared before saveLogin uses these
        // values.
        final String email = txtEmail.getText();
        final String password = txtPassword.getText();

        // The " 2FA" marker appears only when the code has text.
        log.info("Start{} login: {} ", StringUtils.hasText(code) ? " 2FA" : "", email);

        Task<RetResultEntity<UserToken>> task = control.login(email, password, code);
        // The callback also handles a null result, which falls into the error branch with the
        // generic message.
        startTask(task, result -> {
            if (result != null && result.isSuccess()) {
                txtPassword.clear();

                // save login data
                boolean saveSuccess = true;
                if (autoSave) {
                    // If saving fails, the main view is not opened and the user stays on this
                    // screen.
                    saveSuccess = control.saveLogin(email, password, resourceBundle);
                }

                if (saveSuccess) {

                    // log local and public ip addresses
                    control.backgroundService().submitGUITask(LoginController::printIpAddress);

                    // The 2FA dialog reset and the switch to the main view are posted to the FX
                    // application thread.
                    Platform.runLater(() -> {
                        control.reset2FADialog();
                        GUIUtils.showView(MainView.class, true);
                    });
                }

            } else {
                // Generic message; unknown codes, a null result or a null return code keep it.
                String msg = resourceBundle.getString("txt.error.login");

                // read login error message
                if (result != null && result.getRetCode() != null) {
                    log.warn("User {} login error: {}", email, result);

                    switch (result.getRetCode()) {
                        case RetCodes.RET_USER_BANNED:
                            msg = resourceBundle.getString("msg.account.denied");
                            break;
                        case RetCodes.RET_LOGIN_CODE_ERROR:
                        case RetCodes.RET_LOGIN_CODE_SEND_LIMITED:
                        case RetCodes.RET_LOGIN_CODE_REQUIRED:
                            // A code error hands the rejected code back to the dialog, a send
                            // limit passes the server's retInfo as the error text, and a required
                            // code passes neither; return skips the error toast below.
                            final String originCode = result.getRetCode() == RetCodes.RET_LOGIN_CODE_ERROR ? code : null;
                            final String errMsg = result.getRetCode() == RetCodes.RET_LOGIN_CODE_SEND_LIMITED ? result.getRetInfo() : null;
                            Platform.runLater(() -> this.start2FALogin(originCode, errMsg));
                            return;
                        case RetCodes.RET_LOGIN_FAIL_LIMIT:
                            // Server text is preferred when present, otherwise the localized
                            // fallback is used.
                            msg = StringUtils.hasText(result.getRetInfo()) ? result.getRetInfo() : resourceBundle.getString("txt.error.login-limit");
                            break;
                        case RetCodes.RET_LOGIN_PASSWORD_EXPIRED:
                            // An expired password reuses the account-denied text as its fallback.
                            msg = StringUtils.hasText(result.getRetInfo()) ? result.getRetInfo() : resourceBundle.getString("msg.account.denied");
                            break;
                        case RetCodes.RET_USER_DENIED_LOGIN:
                            log.info("User {} login denied by platform.", email);
                            msg = resourceBundle.getString("txt.error.platform");
                            break;
                        case RetCodes.RET_REQ_TIME_ERROR:
                            // user's local time is invalid
                            msg = resourceBundle.getString("txt.error.local-time");
                            break;
                        case RetCodes.RET_CLIENT_OLD_VERSION:
                        	msg = resourceBundle.getString("txt.error.version");
                            break;
                        default:
                    }
                }
                // Shown for every failure except the three 2FA codes, which returned earlier.
                window().toastError(msg);

                if (log.isDebugEnabled()) {
                    log.debug("Login failed: '{}'", email);
                }
            }
        });

    }

    /**
     * 2FA登录
     */
    private void start2FALogin(String originCode, String errMsg) {
        String email = txtEmail.getText();
        String password = txtPassword.getText();

        // The dialog calls doLogin with the entered code; a wrong code returns
        // RET_LOGIN_CODE_ERROR and reopens the dialog through start2FALogin.
        control.show2FADialog(email,
                // send code action
                () -> {
                    RetResultEntity<?> result = control.rawMailCodeSend(email, password);
                    if (result == null || !result.isSuccess()) {
                        // A send failure surfaces as BGIRuntimeException; a null result gives an
                        // empty message and code -1.
                        throw new BGIRuntimeException(result == null ? "" : result.getRetInfo(),
                                result == null ? -1 : result.getRetCode());
                    }
                },
                // exec login action
                this::doLogin,

                originCode,
                errMsg
        );
    }

    private void loadNameIfNecessary() {
        if (autoSave) {
            // The entry maps email to password; a null entry leaves both fields as they are.
            final Map.Entry<String, String> info = control.readLogin();
            if (info != null) {
                txtEmail.setText(info.getKey());
                txtPassword.setText(info.getValue());
            }
        } else {
            control.clearLogin();
        }
    }

    /**
     * 清理更新过的文件数据
     */
    private void cleanUpdateFiles() {
        // Without the configured jar name the current jar can't be told apart, so nothing is
        // deleted.
        String jarName = AppConfigUtil.readMainJar();
        if (jarName == null) {
            log.warn("Unable to read app config.");
            return;
        }

        File currentDir = new File(FileUtils.getCurrentPath());

        // clean app jar
        File[] files = currentDir.listFiles(pathname ->
                pathname.isFile() &&
                        pathname.getName().startsWith("genean-app") &&
                        !pathname.getName().equals(jarName.trim()));
        // listFiles returns null when the directory can't be listed.
        if (files != null) {
            for (File file : files) {
                boolean deleted = file.delete();
                log.debug("Clean update file: {} ({})", file, deleted);
            }
        }

        // clean update cached folder
        FileUtils.delete(currentDir.toPath().resolve("update").toFile());
    }

    /**
     * load update menu 'enabled' attr
     */
    private void checkPopItemEnable() {
        control.initUpdateMenu(popList, resourceBundle);
    }

    /**
     * alert update notify
     */
    private void updateChecked(boolean res) {
        if (res) {
            window.toastSuccess(resourceBundle.getString("txt.new-update-detected"));
        }
    }

    /**
     * Shared across instances and written from background tasks; volatile makes the latest
     * timestamp visible to other threads.
     */
    private static volatile long ipPrintTime = 0L;
    private static void printIpAddress() {
        long s = System.currentTimeMillis();
        // Runs at most once per 60-second window: logins at 0 s and 30 s print once, while one at
        // 61 s prints again.
        if (s - ipPrintTime > 60000) {
            //print local
            List<String> locals = new ArrayList<>();

            // inet ip
            String ipAddress = null;

            try {
                final Enumeration<NetworkInterface> networks = NetworkInterface.getNetworkInterfaces();
                // The local host address is used to skip a duplicate in the loop, then appended
                // last.
                final String hostAddress = InetAddress.getLocalHost().getHostAddress();

                while (networks.hasMoreElements()) {
                    Enumeration<InetAddress> addrs = networks.nextElement().getInetAddresses();

                    while (addrs.hasMoreElements()) {
                        InetAddress ip = addrs.nextElement();

                        // Collects only IPv4 site-local addresses that differ from the local host
                        // address.
                        if (ip instanceof Inet4Address &&
                                ip.isSiteLocalAddress() &&
                                !ip.getHostAddress().equals(hostAddress)) {
                            locals.add(ip.getHostAddress());
                        }
                    }
                }

                locals.add(hostAddress);
            } catch (Exception e) { }

            //get inet
            try {
                // The public address comes from an external echo service, with all response lines
                // concatenated.
                URLConnection connection = new URL("https://ifconfig.me/ip").openConnection();

                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(connection.getInputStream()))) {
                    String inputLine;
                    StringBuilder sb = new StringBuilder();
                    while ((inputLine = br.readLine()) != null){
                        sb.append(inputLine);
                    }
                    ipAddress = sb.toString();
                }
            } catch (IOException e) {
                //get current address failed
            }

            // Set after both lookups, so the log shows the total elapsed milliseconds; ipAddress
            // stays null if the fetch failed.
            ipPrintTime = System.currentTimeMillis();
            log.info("Ip Read({}ms) [Local]={}, [Actual]={}", ipPrintTime - s, locals, ipAddress);
        }
    }
}
