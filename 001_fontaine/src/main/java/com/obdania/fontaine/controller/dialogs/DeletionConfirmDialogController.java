/*
 * Asks the user to confirm deleting a selection and reports the answer through a callback.
 * showDialog opens the dialog only while none is open, writes the selection size into the
 * localized format and registers a hidden handler. onConfirm and onCancel set the Boolean result
 * that this handler reads, and the handler clears the dialog field so the next call can open
 * again.
 */
package com.obdania.fontaine.controller.dialogs;

import com.obdania.fontaine.GUIUtils;
import com.obdania.fontaine.framework.annotation.RefreshScope;
import com.obdania.fontaine.view.dialogs.DeletionConfirmDialog;
import com.jfoenix.controls.JFXCheckBox;

import de.felixroske.jfxsupport.FXMLController;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;

@FXMLController
@RefreshScope
public class DeletionConfirmDialogController implements Initializable {
    public Label deletionContent;
    public JFXCheckBox cbLocal;

    private String deletionContentFormat;
    private Dialog<Boolean> dialog;

    public void showDialog(List<?> selection, Consumer<Boolean> callback) {
        if (null == dialog) {
            Dialog<Boolean> dialog = GUIUtils.showDialog(DeletionConfirmDialog.class);
            this.dialog = dialog;
            String content = String.format(deletionContentFormat, selection.size());
            deletionContent.setText(content);
            dialog.setOnHidden(event -> {
                Boolean res = dialog.getResult();
                // A null result, as when the dialog closes without either button, counts as no.
                // The callback runs only on an explicit true, and it receives the checkbox state
                // rather than the result.
                if (res != null && res) {
                    callback.accept(cbLocal.isSelected());
                }
                // Reset on every close so the next showing starts unchecked and is not ignored by
                // the null check.
                cbLocal.setSelected(false);
                this.dialog = null;
            });
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        deletionContentFormat = resources.getString("fmt.deletion.confirm");
    }

    public void onCancel(ActionEvent actionEvent) {
        if (null != dialog) {
            dialog.setResult(false);
        }
        deletionContent.setText("");
    }

    public void onConfirm(ActionEvent actionEvent) {
        if (null != dialog) {
            dialog.setResult(true);
        }
    }
}
