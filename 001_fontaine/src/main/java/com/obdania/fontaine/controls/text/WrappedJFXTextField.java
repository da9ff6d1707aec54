/*
 * A JFXTextField with prefix and suffix node properties that its default skin, an anonymous
 * WrappedJFXTextFieldSkin, returns from leftProperty and rightProperty respectively. Callers set
 * both through the accessors below.
 */
package com.obdania.fontaine.controls.text;

import com.jfoenix.controls.JFXTextField;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;
import javafx.scene.control.Skin;

public class WrappedJFXTextField extends JFXTextField {

    @Override
    protected Skin<?> createDefaultSkin() {
        // Each call builds a new skin that reads these same two properties.
        return new WrappedJFXTextFieldSkin<WrappedJFXTextField>(this) {
            @Override public ObjectProperty<Node> leftProperty(){ return prefix; }
            @Override public ObjectProperty<Node> rightProperty(){ return suffix; }
        };
    }

    /**
     * Each property holds null until a caller sets a node.
     */
    private final ObjectProperty<Node> prefix = new SimpleObjectProperty<>();
    private final ObjectProperty<Node> suffix = new SimpleObjectProperty<>();

    public javafx.scene.Node getPrefix() {
        return prefix.get();
    }

    public ObjectProperty<Node> prefixProperty() {
        return prefix;
    }

    public void setPrefix(Node prefix) {
        this.prefix.set(prefix);
    }

    public javafx.scene.Node getSuffix() {
        return suffix.get();
    }

    public ObjectProperty<Node> suffixProperty() {
        return suffix;
    }

    public void setSuffix(Node suffix) {
        this.suffix.set(suffix);
    }
}
