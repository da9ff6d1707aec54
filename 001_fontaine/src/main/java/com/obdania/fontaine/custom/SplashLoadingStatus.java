/*
 * Holds the splash screen's loading message in one static property, which step can update from any
 * thread.
 */
package com.obdania.fontaine.custom;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;

public class SplashLoadingStatus {

    public enum Step {

        START_CONTAINER("LOADING...");

        String msg;

        Step(String msg) {
            this.msg = msg;
        }
    }


    private static final SimpleStringProperty MSG = new SimpleStringProperty(Step.START_CONTAINER.msg) {
        @Override
        protected void fireValueChangedEvent() {
            if (Platform.isFxApplicationThread()) {
                super.fireValueChangedEvent();
            } else {
                Platform.runLater(() -> super.fireValueChangedEvent());
            }
        }
    };

    public static SimpleStringProperty msgProperty() {
        return MSG;
    }

    public static void step(Step step) {
        MSG.set(step.msg);
    }
}
