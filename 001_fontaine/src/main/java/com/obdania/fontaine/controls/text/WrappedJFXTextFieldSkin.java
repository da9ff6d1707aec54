/*
 * Adds optional left and right nodes to the JFoenix text field skin, each wrapped in an unmanaged
 * StackPane that this skin places itself. Subclasses supply the two properties, and whenever
 * either changes the panes are rebuilt and the left-node-visible and right-node-visible
 * pseudo-classes are switched on the control so CSS can react. Layout narrows the inherited text
 * area by the panes' preferred widths and puts the panes in the freed space, and the size
 * computations add the same widths.
 */
package com.obdania.fontaine.controls.text;

import com.jfoenix.controls.base.IFXLabelFloatControl;
import com.jfoenix.skins.JFXTextFieldSkin;

import javafx.beans.property.ObjectProperty;
import javafx.css.PseudoClass;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.TextField;
import javafx.scene.layout.StackPane;

/**
 * A JFoenix text field skin with a node on the left and one on the right of the text (a prefix and a suffix).
 *
 * @param <T> the text field, a JFXTextField or a JFXPasswordField.
 */
public abstract class WrappedJFXTextFieldSkin<T extends TextField & IFXLabelFloatControl> extends JFXTextFieldSkin<T> {

    private static final PseudoClass HAS_LEFT_NODE = PseudoClass.getPseudoClass("left-node-visible");
    private static final PseudoClass HAS_RIGHT_NODE = PseudoClass.getPseudoClass("right-node-visible");

    private StackPane leftPane;
    private StackPane rightPane;

    /**
     * The side panes are built after the superclass skin has made its own children, and rebuilt on
     * each change of either property.
     */
    public WrappedJFXTextFieldSkin(T control) {
        super(control);
        updateChildren();
        registerChangeListener(leftProperty(), e -> updateChildren());
        registerChangeListener(rightProperty(), e -> updateChildren());
    }

    public abstract ObjectProperty<Node> leftProperty();

    public abstract ObjectProperty<Node> rightProperty();

    private void updateChildren() {
        // The old panes are taken out before new ones are added, so a stale side pane never stays
        // among the children.
        getChildren().removeAll(leftPane, rightPane);
        leftPane = sidePane(leftProperty().get(), Pos.CENTER_LEFT, "left-pane");
        rightPane = sidePane(rightProperty().get(), Pos.CENTER_RIGHT, "right-pane");
        getSkinnable().pseudoClassStateChanged(HAS_LEFT_NODE, leftPane != null);
        getSkinnable().pseudoClassStateChanged(HAS_RIGHT_NODE, rightPane != null);
    }

    private StackPane sidePane(Node node, Pos alignment, String styleClass) {
        if (node == null) {
            return null;
        }
        StackPane pane = new StackPane(node);
        // Unmanaged, so the skin's own layout leaves it alone and layoutChildren below sets its
        // bounds.
        pane.setManaged(false);
        pane.setAlignment(alignment);
        pane.getStyleClass().add(styleClass);
        getChildren().add(pane);
        return pane;
    }

    private double leftWidth(double height) {
        return leftPane == null ? 0 : snapSizeX(leftPane.prefWidth(height));
    }

    private double rightWidth(double height) {
        return rightPane == null ? 0 : snapSizeX(rightPane.prefWidth(height));
    }

    @Override
    protected void layoutChildren(double x, double y, double w, double h) {
        double leftWidth = leftWidth(h);
        double rightWidth = rightWidth(h);
        // The text gets the width left between the sides: with w = 200, a 24-wide left pane and a
        // 30-wide right pane, it is laid out at x + 24 with width 146.
        super.layoutChildren(x + leftWidth, y, w - leftWidth - rightWidth, h);
        if (leftPane != null) {
            leftPane.resizeRelocate(x, y, leftWidth, h);
        }
        if (rightPane != null) {
            rightPane.resizeRelocate(x + w - rightWidth, y, rightWidth, h);
        }
    }

    @Override
    protected double computePrefWidth(double h, double topInset, double rightInset, double bottomInset, double leftInset) {
        return super.computePrefWidth(h, topInset, rightInset, bottomInset, leftInset) + leftWidth(h) + rightWidth(h);
    }

    @Override
    protected double computeMinWidth(double h, double topInset, double rightInset, double bottomInset, double leftInset) {
        return super.computeMinWidth(h, topInset, rightInset, bottomInset, leftInset) + leftWidth(h) + rightWidth(h);
    }

    @Override
    protected double computePrefHeight(double w, double topInset, double rightInset, double bottomInset, double leftInset) {
        double height = super.computePrefHeight(w, topInset, rightInset, bottomInset, leftInset);
        // A side pane's preferred height plus the vertical insets sets a floor, so the field is at
        // least that tall.
        double left = leftPane == null ? 0 : snapSizeY(leftPane.prefHeight(-1)) + topInset + bottomInset;
        double right = rightPane == null ? 0 : snapSizeY(rightPane.prefHeight(-1)) + topInset + bottomInset;
        return Math.max(height, Math.max(left, right));
    }
}
