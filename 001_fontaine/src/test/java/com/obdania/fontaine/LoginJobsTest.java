/*
 * Drives the login flow through the real controls, in the order fixed by @Order, so each test
 * starts from the window and session the previous one left. The program starts with a saved login
 * encoded by LoginUtil, and the settings file under the temporary home is read directly to check
 * what was persisted. Each action runs on the JavaFX thread through onFx. Results that arrive
 * later, such as toasts, mails in the stub server's outbox and view switches, are polled with
 * waitUntil.
 */
package com.obdania.fontaine;

import com.obdania.fontaine.config.CurrentSettings;
import com.obdania.fontaine.controller.ForgetPasswordController;
import com.obdania.fontaine.controller.LoginController;
import com.obdania.fontaine.controller.MainController;
import com.obdania.fontaine.controller.dialogs.SecondlyAuthorityController;
import com.obdania.fontaine.events.SystemNotAvailableEvent;
import com.obdania.fontaine.service.ApplicationEventService;
import com.obdania.fontaine.service.CurrentSession;
import com.obdania.fontaine.service.UserService;
import com.obdania.fontaine.utils.LoginUtil;
import com.obdania.fontaine.view.ForgetPasswordView;
import com.obdania.fontaine.view.LoginView;
import com.obdania.fontaine.view.MainView;


import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import javafx.scene.control.Hyperlink;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static com.obdania.fontaine.RunningProgram.answerAlert;
import static com.obdania.fontaine.RunningProgram.bean;
import static com.obdania.fontaine.RunningProgram.logIn;
import static com.obdania.fontaine.RunningProgram.logOut;
import static com.obdania.fontaine.RunningProgram.onFx;
import static com.obdania.fontaine.RunningProgram.server;
import static com.obdania.fontaine.RunningProgram.showingWindows;
import static com.obdania.fontaine.RunningProgram.shows;
import static com.obdania.fontaine.RunningProgram.toast;
import static com.obdania.fontaine.RunningProgram.waitUntil;
import static org.assertj.core.api.Assertions.assertThat;

/**
 * Login, mail code, saved login (also for a session the server lost), forgotten password and logout, driven as a
 * user does, against the stand-in.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LoginJobsTest {
    /**
     * Passed as the --settings.login argument, so the login window starts pre-filled with this
     * pair.
     */
    private static final String SAVED = LoginUtil.encode("alice@genean.test", "alice-pass");
    private static LoginController login;
    private static Path settingsFile;

    @BeforeAll
    static void start() throws Exception {
        RunningProgram.start("--settings.login=" + SAVED);
        // RunningProgram.start has already pointed user.home at a fresh temporary directory, so
        // this file belongs to this run only.
        settingsFile = RunningProgram.home.resolve("genean/settings.properties");
        // The static DEFAULT_FILE is set after start, so saves made by CurrentSettings from here
        // on go to the file that savedLogin reads.
        CurrentSettings.DEFAULT_FILE = settingsFile.toString();
        login = bean(LoginController.class);
    }

    @AfterAll
    static void exit() throws Exception {
        RunningProgram.stop();
    }

    @Test
    @Order(1)
    void savedLoginFillsTheFieldsAtStart() throws Exception {
        assertThat(onFx(() -> login.txtEmail.getText() + " " + login.txtPassword.getText()))
                .isEqualTo("alice@genean.test alice-pass");
        // The property stays unset because no --settings.use-system-proxy argument was passed in
        // this class.
        assertThat(System.getProperty("java.net.useSystemProxies")).as("no system proxy unless the settings say so").isNull();
    }

    @Test
    @Order(2)
    void wrongPasswordStaysWithItsMessage() throws Exception {
        // Only the password is replaced, and the email from the saved login stays, so the server
        // rejects the pair.
        onFx(() -> {
            login.txtPassword.setText("wrong-pass");
            login.btnLogin.fire();
            return null;
        });
        // The English text can be matched literally because the program runs with
        // --settings.language=en; toast returns null while no snackbar shows, which just keeps the
        // wait going.
        waitUntil("the error toast", () -> "Wrong email or password".equals(toast(login.window)), 20);
        // A failed login must leave the scene root on the login view.
        assertThat(onFx(() -> shows(LoginView.class))).isTrue();
    }

    @Test
    @Order(3)
    void forgottenPasswordMailsAKnownAddressOnly() throws Exception {
        ForgetPasswordController forget = bean(ForgetPasswordController.class);
        onFx(() -> {
            ((Hyperlink) login.txtPassword.lookup(".forget-link")).fire();
            forget.txtEmail.setText("bob@genean.test");
            forget.btnSend.fire();
            return null;
        });
        assertThat(onFx(() -> shows(ForgetPasswordView.class))).isTrue();
        // The expected text comes from the controller's bundle rather than a literal, so a wording
        // change in the bundle does not break the check.
        String sent = forget.getResourceBundle().getString("txt.forget-password.success");
        waitUntil("the success toast", () -> sent.equals(toast(forget.window)), 20);
        // The stub server keeps every sent mail in its outbox, and the reset mail must go to the
        // typed address and carry a reset key link.
        assertThat(server.outbox()).anyMatch(m -> m.to().equals("bob@genean.test") && m.text().contains("/reset?key="));

        onFx(() -> {
            // An address without an account must bring the invalid-mail message instead of the
            // success toast.
            forget.txtEmail.setText("nobody@genean.test");
            forget.btnSend.fire();
            return null;
        });
        String invalid = forget.getResourceBundle().getString("msg.mail.invalid");
        waitUntil("the error toast", () -> invalid.equals(toast(forget.window)), 20);
        onFx(() -> {
            forget.btnReturn.fire();
            return null;
        });
        assertThat(onFx(() -> shows(LoginView.class))).isTrue();
    }

    @Test
    @Order(4)
    void loginReachesTheMainWindow() throws Exception {
        // This time the correct pair is typed, so the program leaves the login view.
        logIn("alice@genean.test", "alice-pass");
        waitUntil("the main window", () -> shows(MainView.class), 30);
        assertThat(onFx(() -> bean(MainController.class).txtUserName.getText())).isEqualTo("alice@genean.test");
    }

    @Test
    @Order(5)
    void lostSessionLogsInAgainWithTheSavedLogin() throws Exception {
        // The old token is kept so the wait below can tell a fresh session from the lost one.
        String lost = CurrentSession.getToken().getToken();
        // The server drops all its sessions, so the token the program holds no longer works.
        server.forgetSessions();
        bean(UserService.class).checkRefresh(); // the token check the program runs every minute
        // Success needs both a logged-in session and a token that differs from the lost one.
        waitUntil("a new session", () -> CurrentSession.isLogin() && !lost.equals(CurrentSession.getToken().getToken()), 30);
        // userInfo asks the server with the new token, which shows the server knows the session
        // and not only the client.
        assertThat(bean(UserService.class).userInfo().isSuccess()).as("the new session is the server's").isTrue();
        assertThat(onFx(() -> shows(MainView.class))).isTrue();
    }

    @Test
    @Order(6)
    void logoutReturnsToLoginFilledFromTheSavedLogin() throws Exception {
        // logOut picks the first item of the main window's menu and waits for the login view.
        logOut();
        assertThat(CurrentSession.isLogin()).isFalse();
        // The password field is refilled from the saved login, which still holds the pair given at
        // start.
        assertThat(onFx(() -> login.txtPassword.getText())).isEqualTo("alice-pass");
    }

    @Test
    @Order(7)
    void mailCodeDialogSendsCodesAndLogsInWithTheRightOne() throws Exception {
        // The dialog's controls stay null until its view is loaded, hence the null check in the
        // wait below.
        SecondlyAuthorityController code = bean(SecondlyAuthorityController.class);
        logIn("bob@genean.test", "bob-pass");
        waitUntil("the code dialog", () -> code.txtCode != null && code.txtCode.getScene().getWindow().isShowing(), 30);
        // Logging in mails the first code, and lastMailCode returns the latest code sent to that
        // address.
        String first = server.lastMailCode("bob@genean.test");
        assertThat(first).as("the code mailed by the login").isNotNull();

        onFx(() -> {
            // Types a code sure to differ from the mailed one: 111111 if the mailed code is
            // 000000, otherwise 000000; the handlers are called directly with a null event.
            code.txtCode.setText(first.equals("000000") ? "111111" : "000000");
            code.onConfirm(null);
            return null;
        });
        String invalid = login.getResourceBundle().getString("msg.2fa.invalid");
        waitUntil("the wrong-code message", () -> code.txtMsg.isVisible() && invalid.equals(code.txtMsg.getText()), 30);

        // Counts only mails that carry a code, so the reset mail from the earlier test does not
        // disturb the comparison.
        long mails = server.outbox().stream().filter(m -> m.code() != null).count();
        onFx(() -> {
            code.onSend(null);
            return null;
        });
        waitUntil("a new code mailed", () -> server.outbox().stream().filter(m -> m.code() != null).count() > mails, 30);
        // After a resend the button is disabled and its text contains s), as a seconds countdown
        // in parentheses would.
        waitUntil("the countdown", () -> code.btnSend.isDisabled() && code.btnSend.getText().contains("s)"), 10);

        onFx(() -> {
            // The latest code is read inside the call, so it is the one from the resend.
            code.txtCode.setText(server.lastMailCode("bob@genean.test"));
            code.onConfirm(null);
            return null;
        });
        waitUntil("the main window", () -> shows(MainView.class), 30);
        assertThat(onFx(() -> bean(MainController.class).txtUserName.getText())).isEqualTo("bob@genean.test");
        // A login confirmed by mail code saves the new pair over the saved login from the start,
        // and decode returns it as an email-to-password entry.
        assertThat(LoginUtil.decode(savedLogin())).isEqualTo(Map.entry("bob@genean.test", "bob-pass"));
    }

    @Test
    @Order(8)
    void brokenSavedLoginIsCleared() throws Exception {
        CurrentSettings settings = bean(CurrentSettings.class);
        // An unreadable value is set in memory, and logging out, which refills the form from the
        // saved login, must clear it.
        settings.setLogin("not-a-login");
        logOut();
        assertThat(settings.getLogin()).isEmpty();
        // The file is checked as well as memory, so the broken value does not survive to the next
        // start.
        assertThat(savedLogin()).isEmpty();
    }

    @Test
    @Order(9)
    void unavailableServerIsToldEachTime() throws Exception {
        String unavailable = login.getResourceBundle().getString("txt.system.unavailable");
        logIn("alice@genean.test", "alice-pass");
        waitUntil("the main window", () -> shows(MainView.class), 30);
        // what the services publish when the server cannot be reached: the main window tells it and logs out
        ApplicationEventService.publish(new SystemNotAvailableEvent(0));
        // Button 0 is Confirm, and confirming leads the main window back to the login view.
        answerAlert(unavailable, 0);
        waitUntil("the login window", () -> shows(LoginView.class), 30);
        // Publishing again from the login view checks that the alert also shows a second time, not
        // only on the first failure.
        ApplicationEventService.publish(new SystemNotAvailableEvent(0));
        answerAlert(unavailable, 0);
        // Once the second alert closes only the main stage is left, so exactly one window shows.
        waitUntil("the alert closed", () -> showingWindows() == 1, 10);
    }

    /**
     * Returns null when the key is absent, which would fail the isEmpty check in
     * brokenSavedLoginIsCleared.
     */
    private static String savedLogin() throws Exception {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(settingsFile)) {
            properties.load(reader);
        }
        return properties.getProperty("settings.login");
    }
}
