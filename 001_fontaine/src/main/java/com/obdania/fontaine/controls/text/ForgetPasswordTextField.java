/*
 * A password field whose right-hand node is a hyperlink taking its text and action from this
 * control's forgetText and onForgetAction properties, while a left-hand node can be supplied
 * through prefix. createDefaultSkin returns an anonymous WrappedJFXTextFieldSkin whose
 * leftProperty and rightProperty return the prefix and suffix properties.
 */
package com.obdania.fontaine.controls.text;

import com.jfoenix.controls.JFXPasswordField;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ObjectPropertyBase;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Skin;

public class ForgetPasswordTextField extends JFXPasswordField{

    public ForgetPasswordTextField(){
        // Field initialisers run before this constructor body, so forgetText, onForgetAction and
        // suffix already exist when the link is bound and installed.
        Hyperlink forgetLink = new Hyperlink();
        forgetLink.getStyleClass().add("forget-link");
        forgetLink.textProperty().bind(forgetText);
        // Binding makes the link's handler follow onForgetAction; setting the link's onAction
        // directly would throw.
        forgetLink.onActionProperty().bind(onForgetActionProperty());
        // suffix has no public accessor here, so the link stays the right-hand node.
        suffix.set(forgetLink);
    }

    private final ObjectProperty<Node> prefix = new SimpleObjectProperty<>();
    private final ObjectProperty<Node> suffix = new SimpleObjectProperty<>();

    @Override
    protected Skin<?> createDefaultSkin() {
        // Each call builds a new skin object, and every one reads the same prefix and suffix
        // properties.
        return new WrappedJFXTextFieldSkin<ForgetPasswordTextField>(this) {
            @Override public ObjectProperty<Node> leftProperty(){ return prefix; }
            @Override public ObjectProperty<Node> rightProperty(){ return suffix; }
        };
    }

    /**
     * Default link text; through the constructor's binding any later change shows on the link at
     * once.
     */
    private final StringProperty forgetText = new SimpleStringProperty("Forget Password?");
    private final DoubleProperty forgetWidth = new SimpleDoubleProperty(120);

    public String getForgetText() {
        return forgetText.get();
    }

    public StringProperty forgetTextProperty() {
        return forgetText;
    }

    public void setForgetText(String forgetText) {
        this.forgetText.set(forgetText);
    }

    public double getForgetWidth() {
        return forgetWidth.get();
    }

    public DoubleProperty forgetWidthProperty() {
        return forgetWidth;
    }

    public void setForgetWidth(double forgetWidth) {
        this.forgetWidth.set(forgetWidth);
    }

    /**
     * Besides driving the link, a change registers the handler on this field itself for ACTION
     * events via setEventHandler.
     */
    private final ObjectProperty<EventHandler<ActionEvent>> onForgetAction = new ObjectPropertyBase<EventHandler<ActionEvent>>() {
        @Override
        protected void invalidated() {
            setEventHandler(ActionEvent.ACTION, get());
        }

        @Override
        public Object getBean() {
            return ForgetPasswordTextField.this;
        }

        @Override
        public String getName() {
            return "onAction";
        }
    };

    public EventHandler<ActionEvent> getOnForgetAction(){ return onForgetAction.get(); }
    public ObjectProperty<EventHandler<ActionEvent>> onForgetActionProperty(){ return onForgetAction; }
    public void setOnForgetAction(EventHandler<ActionEvent> onForgetAction) {
        this.onForgetAction.set(onForgetAction);
    }

    public javafx.scene.Node getPrefix() {
        return prefix.get();
    }

    public ObjectProperty<Node> prefixProperty() {
        return prefix;
    }

    public void setPrefix(Node prefix) {
        this.prefix.set(prefix);
    }
}
