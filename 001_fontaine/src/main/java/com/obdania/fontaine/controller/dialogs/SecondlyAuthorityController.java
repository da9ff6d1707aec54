/*
 * Dialog for entering a second-factor code, with a Send button that runs a refresh action in the
 * background and then forces a wait before the next send. showDialog opens once and shows a
 * passed-in error, a rejected code with an invalid-code message, or a fresh 180-second countdown.
 * On hide it passes a non-empty result to the callback. counter holds the countdown and is shared
 * with a timer thread, which each second copies it into secondsCount on the FX thread.
 * secondsCount drives the Send button's text and disabled state.
 */
package com.obdania.fontaine.controller.dialogs;

import com.obdania.fontaine.GUIUtils;
import com.obdania.fontaine.constant.RetCodes;
import com.obdania.fontaine.controller.GUIControl;
import com.obdania.fontaine.controls.text.WrappedJFXTextField;
import com.obdania.fontaine.exceptions.BGIRuntimeException;
import com.obdania.fontaine.framework.Action;
import com.obdania.fontaine.framework.annotation.RefreshScope;
import com.obdania.fontaine.view.dialogs.SecondlyAuthorityDialog;
import com.jfoenix.controls.JFXButton;

import de.felixroske.jfxsupport.FXMLController;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.util.StringUtils;

@FXMLController
@RefreshScope
public class SecondlyAuthorityController implements Initializable {
    private static final Logger log = LoggerFactory.getLogger(SecondlyAuthorityController.class);
    /**
     * Wait in seconds after a successful send, or on first showing for a new ticket;
     * DURATION_SEND_ERROR is the shorter wait after a failed send.
     */
    private static final int DURATION_SEND = 180;
    private static final int DURATION_SEND_ERROR = 2;

    public WrappedJFXTextField txtCode;
    public JFXButton btnSend;
    public Label txtMsg;
    public StackPane loading;

    private volatile Dialog<String> dialog;
    /**
     * FX-side copy of counter, read by the bindings set up in initialize; the timer thread writes
     * it only through Platform.runLater.
     */
    private final IntegerProperty secondsCount = new SimpleIntegerProperty(0);
    private final AtomicInteger counter = new AtomicInteger(0);
    private String previousTicket;
    private Action refreshAction;
    /**
     * checkTimer starts a thread only while this is null, and the thread sets it back to null when
     * it exits.
     */
    private volatile Thread timer;
    @Resource
    @Lazy
    private GUIControl control;

    private String errMsg;
    private String codeErrorMsg;

    public void showDialog(String ticket, Action refresh, Consumer<String> callback, String originCode, String tempErrMsg) {
        if (null == dialog) {
            Dialog<String> dialog = GUIUtils.showDialog(SecondlyAuthorityDialog.class);
            this.dialog = dialog;
            this.refreshAction = refresh;
            if (StringUtils.hasText(tempErrMsg)) {
                txtMsg.setText(tempErrMsg);
                txtMsg.setVisible(true);
            } else if (StringUtils.hasText(originCode)) {
                txtCode.setText(originCode);
                txtMsg.setText(codeErrorMsg);
                txtMsg.setVisible(true);
            } else {
                // The countdown restarts only for a different ticket or once the previous
                // countdown has run out. Reopening for the same ticket keeps the remaining
                // seconds, and both error branches leave counter untouched.
                if (previousTicket == null || !previousTicket.equals(ticket) || counter.get() < 1) {
                    counter.set(DURATION_SEND);
                }
            }
            secondsCount.set(counter.get());
            checkTimer();
            this.previousTicket = ticket;
            // Clearing refreshAction makes onSend do nothing until the next showDialog; clearing
            // dialog also stops the timer thread.
            dialog.setOnHidden(event -> {
                String res = dialog.getResult();
                if (StringUtils.hasText(res)) {
                    callback.accept(res);
                }
                this.dialog = null;
                this.refreshAction = null;
            });
        }
    }

    /**
     * reset the state
     */
    public void reset() {
        previousTicket = null;
        // txtMsg is null until the FXML fields are injected, and then only the ticket is cleared.
        if (txtMsg != null) {
            counter.set(0);
            // hide the error message if set error message previously.
            txtMsg.setVisible(false);
            txtCode.clear();
            txtCode.resetValidation();
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        errMsg = resources.getString("txt.error.get-2fa-code");
        codeErrorMsg = resources.getString("msg.2fa.invalid");
        txtMsg.setText(errMsg);
        GUIUtils.blankInputNotAllow(txtCode);
        String btnTxt = resources.getString("txt.2fa.send");
        String secondsFmt = resources.getString("txt.2fa.send-fmt");
        // At 0 the button shows only the plain label; otherwise it shows the label followed by the
        // remaining seconds formatted with secondsFmt. It stays disabled while 1 or more seconds
        // remain.
        btnSend.textProperty().bind(Bindings.createStringBinding(() -> {
            if (secondsCount.get() < 1) {
                return btnTxt;
            } else {
                return String.format("%s%s", btnTxt, String.format(secondsFmt, secondsCount.get()));
            }
        }, secondsCount));
        btnSend.disableProperty().bind(Bindings.createBooleanBinding(() -> secondsCount.get() >= 1, secondsCount));
    }

    public void onCancel(ActionEvent actionEvent) {
        if (null != dialog) {
            txtCode.clear();
            txtCode.resetValidation();
            dialog.setResult("");
            txtMsg.setVisible(false);
        }
    }

    public void onConfirm(ActionEvent actionEvent) {
        if (null != dialog && txtCode.validate()) {
            String code = txtCode.getText();
            txtCode.clear();
            dialog.setResult(code);
        }
    }

    public void onSend(ActionEvent actionEvent) {
        if (refreshAction != null) {
            txtCode.resetValidation();
            txtMsg.setVisible(false);
            // The loading overlay shows while refreshAction runs. Success starts a 180-second
            // wait. Failure shows errMsg, or the exception's info for RET_LOGIN_CODE_SEND_LIMITED,
            // and waits 2 seconds.
            Task<Void> task = control.backgroundService().submitGUITask(() -> {
                refreshAction.act();
            });
            startVoidTask(task, () -> {
                setTimerCount(DURATION_SEND);
            }, () -> {
                Throwable exception = task.getException();
                txtMsg.setText(errMsg);
                if (exception instanceof BGIRuntimeException) {
                    BGIRuntimeException bgiErr = (BGIRuntimeException) exception;
                    if (bgiErr.getRetCode() == RetCodes.RET_LOGIN_CODE_SEND_LIMITED) {
                        txtMsg.setText(bgiErr.getInfo());
                    }
                }
                txtMsg.setVisible(true);
                setTimerCount(DURATION_SEND_ERROR);
            });

        }
    }

    private void setTimerCount(int seconds) {
        counter.set(seconds);
        secondsCount.set(counter.get());
        checkTimer();
    }

    private void checkTimer() {
        txtCode.requestLayout();
        if (timer == null) {
            // Each second, while counter is 0 or more, it posts a step that shows the value and
            // decrements it, so 180 displays as 180…0 and counter ends at -1. The loop exits once
            // dialog is null, so a partly spent countdown freezes and resumes when the dialog
            // reopens for the same ticket.
            timer = new Thread(() -> {
                try {
                    while (true) {
                        if (counter.get() >= 0) {
                            Platform.runLater(() -> {
                                secondsCount.set(counter.getAndDecrement());
                            });
                        }
                        if (dialog == null) {
                            break;
                        }
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ignore) {
                            break;
                        }
                    }
                } finally {
                    timer = null;
                }
            }, "2fa-counter");
            timer.start();
        }
    }

    /**
     * Replaces any earlier loading binding. Only SUCCEEDED and FAILED trigger an action, and on
     * failure the fail action runs before the exception is logged.
     */
    private void startVoidTask(Task<Void> task, com.obdania.fontaine.framework.Action success, com.obdania.fontaine.framework.Action fail) {
        if (null != loading) {
            loading.visibleProperty().unbind();
            loading.visibleProperty().bind(task.runningProperty());
        }
        task.stateProperty().addListener((observable, oldValue, newValue) -> {
            switch (newValue) {
                case SUCCEEDED:
                    if (success != null) {
                        success.act();
                    }
                    break;
                case FAILED:
                    Throwable exception = task.getException();
                    if (fail != null) {
                        fail.act();
                    }
                    log.error("Task execute error:", exception);
                    break;
                default:
            }
        });
    }
}
