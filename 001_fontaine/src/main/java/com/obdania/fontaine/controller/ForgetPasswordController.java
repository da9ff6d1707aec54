/*
 * Controller for the password-reset view. The send button is enabled only while the email field
 * has text. onSend validates the address, takes a request task from GUIControl, and swaps in a
 * spinner with inputs disabled until the task stops running. Its outcome is then reported through
 * startTask as a toast. Returning clears the form and shows LoginView, and pressing Enter in the
 * field fires the send button.
 */
package com.obdania.fontaine.controller;

import com.obdania.fontaine.GUIUtils;
import com.obdania.fontaine.controls.NormalizedWindow;
import com.obdania.fontaine.framework.annotation.RefreshScope;
import com.obdania.fontaine.service.entity.RetResultEntity;
import com.obdania.fontaine.view.LoginView;
import com.jfoenix.controls.JFXSpinner;
import com.jfoenix.controls.JFXTextField;
import com.jfoenix.svg.SVGGlyph;

import de.felixroske.jfxsupport.FXMLController;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.util.StringUtils;

/**
 * forget password controller.
 */
@FXMLController
@RefreshScope
public class ForgetPasswordController extends BaseController {

    private static final Logger log = LoggerFactory.getLogger(ForgetPasswordController.class);

    /**
     * Public fields are filled by the FXML loader from matching fx:id values.
     */
    public Hyperlink btnReturn;
    public Button btnSend;
    public JFXTextField txtEmail;
    public VBox container;
    public NormalizedWindow window;


    @Resource
    @Lazy
    private GUIControl control;


    @Override
    public NormalizedWindow window() {
        return window;
    }

    @Override
    protected void afterInitialize(URL location, ResourceBundle resources) {
        super.afterInitialize(location, resources);
        // The cast expects the link's graphic to be an SVGGlyph. Binding its fill to the text fill
        // makes the icon colour follow the link's colour.
        SVGGlyph graphic = (SVGGlyph) btnReturn.getGraphic();
        graphic.fillProperty().bind(btnReturn.textFillProperty());

        // Starts disabled. StringUtils.isEmpty treats null and "" as empty, so whitespace alone
        // enables sending.
        btnSend.setDisable(true);
        txtEmail.textProperty().addListener((observable, oldValue, newValue) -> {
            btnSend.setDisable(StringUtils.isEmpty(newValue));
        });
    }

    public void onSend(ActionEvent actionEvent) {
        if (txtEmail.validate()) {
            log.info("Send reset email: {}", txtEmail.getText());
            Task<RetResultEntity<?>> task = control.forgetPassword(txtEmail.getText());


            JFXSpinner spinner = new JFXSpinner();
            // -1 means no size constraint. The spinner is 4 px smaller than the button's preferred
            // size, measured before the graphic is swapped in.
            spinner.setMaxSize(btnSend.prefWidth(-1) - 4, btnSend.prefHeight(-1) - 4);
            btnSend.setGraphic(spinner);
            btnSend.setDisable(true);
            txtEmail.setDisable(true);
            // The running property turns false on success, failure and cancellation alike, so the
            // inputs are always restored.
            task.runningProperty().addListener((observable, oldValue, newValue) -> {
                if (!newValue) {
                    btnSend.setGraphic(null);
                    btnSend.setDisable(false);
                    txtEmail.setDisable(false);
                }
            });
            // Using startTask instead of startApiTask bypasses the generic API messages. Any
            // non-success result, null included, is reported as an invalid mail address.
            startTask(task, r -> {
                if (r != null && r.isSuccess()) {
                    txtEmail.setText("");
                    window.toastSuccess(resourceBundle.getString("txt.forget-password.success"));
                } else {
                    String errMsg = resourceBundle.getString("msg.mail.invalid");
                    window.toastError(errMsg);
                }
            });


        }
    }

    public void onReturn(ActionEvent actionEvent) {
        // The field is cleared and its validation reset, so the view is blank when shown again.
        txtEmail.setText("");
        txtEmail.resetValidation();
        GUIUtils.showView(LoginView.class);
    }

    public void onMailTyped(KeyEvent keyEvent) {
        txtEmail.resetValidation();
        if (keyEvent.getCode() == KeyCode.ENTER) {
            // fire() does nothing while the button is disabled, so Enter on an empty field sends
            // nothing.
            btnSend.fire();
        }
    }
}
