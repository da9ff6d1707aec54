/*
 * Validates a text input as a file system path. The control is in error unless its text names an
 * existing entry of the configured kind, which is any kind by default. Blank text, and any
 * exception raised while checking, count as errors.
 */
package com.obdania.fontaine.controls.validator;

import com.jfoenix.validation.base.ValidatorBase;

import java.io.File;

import javafx.beans.DefaultProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.TextInputControl;

@DefaultProperty("icon")
public class FileExistValidator extends ValidatorBase {

    public enum TargetType {File, Directory, Any}


    private final ObjectProperty<TargetType> target = new SimpleObjectProperty<>(TargetType.Any);


    @Override
    protected void eval() {
        // Controls other than text inputs are not evaluated, so their error state stays as it was.
        if (srcControl.get() instanceof TextInputControl) {
            evalTextInputField();
        }
    }

    private void evalTextInputField() {
        TextInputControl textField = (TextInputControl) srcControl.get();
        String text = textField.getText();
        // The flag is cleared first so each evaluation starts from a passing state, and a
        // corrected path stops reporting an error.
        hasErrors.set(false);
        if (!fileExist(text)) {
            hasErrors.set(true);
        }
    }

    private boolean fileExist(String path) {
        if (null == path || path.isEmpty() || path.trim().isEmpty()) {
            return false;
        }
        try {
            File file = new File(path);
            boolean targetCheck = false;
            // A path naming an existing directory passes with Directory or Any but fails with
            // File, because isFile is false for it.
            switch (getTarget()) {
                case File:
                    targetCheck = file.isFile();
                    break;
                case Directory:
                    targetCheck = file.isDirectory();
                    break;
                case Any:
                    targetCheck = true;
                    break;
            }
            return targetCheck && file.exists();
        } catch (Exception ignored) {
            return false;
        }
    }


    public TargetType getTarget() {
        return target.get();
    }

    /**
     * The kind of file system entry the validated path must point to.
     */
    public ObjectProperty<TargetType> targetProperty() {
        return target;
    }

    public void setTarget(TargetType target) {
        this.target.set(target);
    }

}
