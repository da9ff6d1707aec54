/*
 * Drags a stage by storing, on press, the pointer's offset from the stage's corner and keeping
 * that offset on each drag. A stage at (400,250) pressed at (500,300) stores (100,50); dragging to
 * (600,320) moves it to (500,270). Maximized stages don't move.
 */
package com.obdania.fontaine.events;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

/**
 * Moves the stage while its title bar is dragged (register it for MOUSE_PRESSED and MOUSE_DRAGGED).
 */
public class DragWindowHandler implements EventHandler<MouseEvent> {

    private final Stage primaryStage;

    private double offsetX, offsetY;

    public DragWindowHandler(Stage primaryStage) {
        this.primaryStage = primaryStage;
    }

    @Override
    public void handle(MouseEvent e) {
        if (e.getEventType() == MouseEvent.MOUSE_PRESSED) {
            offsetX = e.getScreenX() - primaryStage.getX();
            offsetY = e.getScreenY() - primaryStage.getY();
        } else if (e.getEventType() == MouseEvent.MOUSE_DRAGGED && !primaryStage.isMaximized()) {
            primaryStage.setX(e.getScreenX() - offsetX);
            primaryStage.setY(e.getScreenY() - offsetY);
        }
    }
}
