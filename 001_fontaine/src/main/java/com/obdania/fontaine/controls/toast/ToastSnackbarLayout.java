/*
 * Builds the content of a snackbar: a wrapping label on the left and a close button on the right,
 * both placed in an anchor pane. The label's container takes the pane's preferred width minus the
 * width of the button container, so the text wraps before it reaches the button. Pressing the
 * button first runs the caller's handler. Unless that handler consumed the event, it then closes
 * the JFXSnackbar two levels up. calcTextWidth measures the text as one unwrapped line, using a
 * single TextLayout that every instance shares.
 */
package com.obdania.fontaine.controls.toast;

import com.jfoenix.svg.SVGGlyph;
import com.sun.javafx.scene.text.FontHelper;
import com.sun.javafx.scene.text.TextLayout;
import com.sun.javafx.tk.Toolkit;

import javafx.beans.binding.Bindings;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

public class ToastSnackbarLayout extends AnchorPane {

    private final Label toast;
    private final Button action;
    private final HBox actionContainer;
    private boolean updated;

    private static final String DEFAULT_STYLE_CLASS = "jfx-snackbar-layout";
    /**
     * One layout object serves all measurements. computeTextWidth overwrites its content and wrap
     * width on every call, so no result depends on an earlier one.
     */
    private static final TextLayout layout = Toolkit.getToolkit().getTextLayoutFactory().createLayout();

    public ToastSnackbarLayout(String toast) {
        this(toast, null);
    }

    /**
     * @param toast    snackbar content property
     * @param handler  the event handler of the action button
     */
    public ToastSnackbarLayout(String toast, EventHandler<ActionEvent> handler) {
        initialize();
        this.toast = new Label();
        // USE_PREF_SIZE as the minimum keeps the label from being squeezed narrower than its
        // preferred width when the pane runs short of space.
        this.toast.setMinWidth(Region.USE_PREF_SIZE);
        this.toast.getStyleClass().add("jfx-snackbar-toast");
        this.toast.setWrapText(true);
        this.toast.setText(toast);

        VBox toastContainer = new VBox(this.toast);
        AnchorPane.setTopAnchor(toastContainer, 0.0);
        AnchorPane.setLeftAnchor(toastContainer, 0.0);
        AnchorPane.setBottomAnchor(toastContainer, 0.0);
        // The 15 px right anchor leaves a gap at the right of the text area, and the pref-width
        // binding below narrows the area further.
        AnchorPane.setRightAnchor(toastContainer, 15.0);
        toastContainer.setPadding(new Insets(20));
        toastContainer.getStyleClass().add("toast-container");

        actionContainer = new HBox();
        AnchorPane.setTopAnchor(actionContainer, 0.0);
        AnchorPane.setRightAnchor(actionContainer, 0.0);
        AnchorPane.setBottomAnchor(actionContainer, 0.0);

        // While the pane's prefWidth is USE_COMPUTED_SIZE, the binding passes that sentinel
        // through so the container also computes its own size. Otherwise the text gets what the
        // button leaves: a pref width of 400 with a 40 px action container gives 360.
        toastContainer.prefWidthProperty().bind(Bindings.createDoubleBinding(() -> {
            if (getPrefWidth() == USE_COMPUTED_SIZE) {
                return getPrefWidth();
            }
            double actionWidth = actionContainer.getWidth();
            return prefWidthProperty().get() - actionWidth;
        }, prefWidthProperty(), actionContainer.widthProperty()));
        toastContainer.setAlignment(Pos.CENTER_LEFT);
        actionContainer.setAlignment(Pos.TOP_LEFT);

        action = new Button();
        action.setMinWidth(Region.USE_PREF_SIZE);
        SVGGlyph graphic = new SVGGlyph(
                "M810.666667 273.493333L750.506667 213.333333 512 451.84 273.493333 213.333333 213.333333 273.493333 451.84 512 213.333333 750.506667 273.493333 810.666667 512 572.16 750.506667 810.666667 810.666667 750.506667 572.16 512z"
                , Color.WHITE);
        graphic.setSize(10);
        action.setGraphic(graphic);
        // Binding the glyph fill to the button's text fill means whatever sets the text fill also
        // colors the icon.
        graphic.fillProperty().bind(action.textFillProperty());
        action.setTextFill(Color.WHITE);
        action.getStyleClass().add("jfx-snackbar-action");
        actionContainer.getChildren().add(action);
        EventHandler<ActionEvent> eventHandler = e -> {
            // Fire the click of the user when assigned
            if (handler != null) {
                handler.handle(e);
            }
            // if the user consumes the event do not close the container
            if (getParent() != null && !e.isConsumed()) {
                // hide action
                Parent parent = getParent().getParent();
                if (parent instanceof JFXSnackbar) {
                    ((JFXSnackbar) parent).close();
                }
            }
        };
        action.setOnAction(eventHandler);
        action.setText(" ");
        getChildren().setAll(toastContainer, actionContainer);
        // The text container's area can extend under the action container. Bringing the action
        // container to the front keeps the button on top so clicks reach it.
        actionContainer.toFront();
    }

    public String getToast() {
        return toast.getText();
    }

    public void setToast(String toast) {
        this.toast.setText(toast);
    }

    private void initialize() {
        this.getStyleClass().add(DEFAULT_STYLE_CLASS);
    }


    public double calcTextWidth() {
        // 强制刷新布局
        if (!updated) {
            updated = true;
            toast.applyCss();
        }
        return computeTextWidth(toast.getFont(), toast.getText(), 0);
    }

    /**
     * 计算长度
     */
    private static double computeTextWidth(Font font, String text, double wrappingWidth) {
        layout.setContent(text != null ? text : "", FontHelper.getNativeFont(font));
        layout.setWrapWidth((float) wrappingWidth);
        return layout.getBounds().getWidth();
    }
}
