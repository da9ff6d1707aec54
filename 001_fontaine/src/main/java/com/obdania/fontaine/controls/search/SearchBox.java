/*
 * Builds a search field as a Region holding a TextField, with a clear button and a disabled search
 * icon stacked at its right edge; the icon's visibility is bound to the opposite of the clear
 * button's, so exactly one shows. Listeners track hover and non-empty text, and the clear button
 * shows only when both hold. layoutChildren stretches the text field over the whole region and
 * widens its right padding into a strip where both buttons are placed. Padding set on the region
 * itself is moved onto the text field.
 */
package com.obdania.fontaine.controls.search;

import com.jfoenix.svg.SVGGlyph;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ObjectPropertyBase;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;

/**
 * A search box that hides the clear button when the text box is empty or when the mouse is outside the box
 */
public class SearchBox extends Region {

    private final TextField textBox;
    private final Button clearButton;
    private final Button searchIcon;
    /**
     * Re-entrancy guard for the padding listener: it is true only while that listener puts the old
     * padding back, so the change it causes itself is ignored.
     */
    private boolean paddingRestoring;

    private final StringProperty promptText = new SimpleStringProperty();

    private ObjectProperty<EventHandler<ActionEvent>> onAction = new ObjectPropertyBase<EventHandler<ActionEvent>>() {
        @Override
        protected void invalidated() {
            setEventHandler(ActionEvent.ACTION, get());
        }

        @Override
        public Object getBean() {
            return SearchBox.this;
        }

        @Override
        public String getName() {
            return "onAction";
        }
    };

    public SearchBox() {
        getStyleClass().add("search-box");
        setMinHeight(24);
        setPrefSize(200, 24);
        // Negative infinity is the value of Region.USE_PREF_SIZE, so the maximum size follows the
        // preferred 200 by 24.
        setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);

        textBox = new TextField();
        // Once bound, the text field's prompt can only be changed through this control's
        // promptText; setting it on the text field directly throws.
        textBox.promptTextProperty().bind(promptText);
        clearButton = new Button();
        clearButton.getStyleClass().add("clear-button");
        clearButton.setVisible(false);
        // Clearing the text sets textNoEmpty to false through the text listener below, which hides
        // this button and brings the search icon back; focus then returns to the field.
        clearButton.setOnAction(actionEvent -> {
            textBox.setText("");
            textBox.requestFocus();
        });
        SVGGlyph glyph = new SVGGlyph("M810.666667 273.493333L750.506667 213.333333 512 451.84 273.493333 213.333333 213.333333 273.493333 451.84 512 213.333333 750.506667 273.493333 810.666667 512 572.16 750.506667 810.666667 810.666667 750.506667 572.16 512z", Color.GRAY);
        glyph.setSize(10);
        clearButton.setGraphic(glyph);
        glyph.fillProperty().bind(clearButton.textFillProperty());

        BooleanProperty mouseOver = new SimpleBooleanProperty(false);
        BooleanProperty textNoEmpty = new SimpleBooleanProperty(false);
        textBox.setOnMouseEntered(e -> mouseOver.setValue(true));
        // The buttons lie over the text field, so moving onto them fires an exit here; when the
        // pointer is on the clear button or its glyph, hover stays true and the button's own exit
        // handler clears it later.
        textBox.setOnMouseExited(e -> {
            if (!clearButton.equals(e.getPickResult().getIntersectedNode())
                    && !glyph.equals(e.getPickResult().getIntersectedNode()))
                mouseOver.setValue(false);
        });
        clearButton.setOnMouseExited(e -> mouseOver.setValue(false));
        textBox.textProperty().addListener((observable, oldValue, newValue) -> textNoEmpty.setValue(textBox.getText().length() != 0));
        textBox.setAlignment(Pos.CENTER_LEFT);

        /*
            Show the clear button if and only if we are hovering and the textBox is not empty
         */
        clearButton.visibleProperty().bind(textNoEmpty.and(mouseOver));

        /*
            Keep the icons the right size
         */
        clearButton.fontProperty().addListener((observable, oldValue, newValue) -> glyph.setSize(newValue.getSize()));

        /*
            Now the search button
         */
        SVGGlyph searchGlyph = new SVGGlyph("M910.933333 881.066667l-186.026666-186.026667a339.626667 339.626667 0 0 0 85.333333-225.28c0-188.586667-152.746667-341.333333-341.333333-341.333333s-341.333333 152.746667-341.333334 341.333333 152.746667 341.333333 341.333334 341.333333c86.613333 0 165.546667-32.426667 225.706666-85.76l186.026667 186.026667 30.293333-30.293333zM170.24 469.76c0-164.693333 133.973333-298.666667 298.666667-298.666667s298.666667 133.973333 298.666666 298.666667-133.973333 298.666667-298.666666 298.666667-298.666667-134.4-298.666667-298.666667z", Color.GRAY);
        searchGlyph.setSize(12);
        searchIcon = new Button();
        searchIcon.setGraphic(searchGlyph);
        searchIcon.fontProperty().addListener((observable, oldValue, newValue) -> searchGlyph.setSize(newValue.getSize()));
        // Both buttons occupy the same rectangle, so this swaps them: the icon shows whenever the
        // clear button is hidden.
        searchIcon.visibleProperty().bind(clearButton.visibleProperty().not());
        searchIcon.setDisable(true);

        getChildren().addAll(textBox, clearButton, searchIcon);

        loadCss();

        // Move padding set on the box to the text box, restoring the box's previous padding
        paddingProperty().addListener((observable, oldValue, newValue) -> {
            if (paddingRestoring) {
                return;
            }
            // Example: setPadding(new Insets(5)) on the box fires this listener, which restores
            // the old padding (that nested change stops at the guard) and hands Insets(5) to the
            // text field, whose right side layoutChildren may still widen.
            paddingRestoring = true;
            setPadding(oldValue);
            paddingRestoring = false;
            textBox.setPadding(newValue);
        });
    }

    public TextField getTextBox() {
        return textBox;
    }

    public StringProperty textProperty() {
        return getTextBox().textProperty();
    }

    public String getText() {
        return textProperty().get();
    }

    public void setText(String text) {
        textProperty().setValue(text);
    }

    @Override
    protected void layoutChildren() {

        // The text field fills the whole region; the buttons sit inside its right padding, which
        // is enforced below.
        textBox.resize(getWidth(), getHeight());
        Insets value = textBox.paddingProperty().getValue();
        final double clearHeight = Math.max(clearButton.prefHeight(-1), 13);
        final double clearWidth = Math.max(clearButton.prefWidth(-1), 13);
        // Example: a clear button preferring 10 by 10 is raised to 13 by 13, so widthSpace is 21
        // and a right padding of 5 becomes 21; with no padding the field gets top 4, right 21,
        // bottom 4, left 7.
        double widthSpace = clearWidth + 8;
        if (null != value) {
            double right = value.getRight();
            if (right < widthSpace)
                right = widthSpace;
            value = new Insets(value.getTop(), right, value.getBottom(), value.getLeft());
        } else {
            value = new Insets(4, widthSpace, 4, 7);
        }
        textBox.paddingProperty().setValue(value);
        // Both buttons start widthSpace from the right edge, leaving 8 pixels after them, and are
        // centred vertically; in a 24-high box a 13-high button sits at y 5.5.
        clearButton.resizeRelocate(getWidth() - widthSpace, (getHeight() - clearHeight) / 2, clearWidth, clearHeight);
        searchIcon.resizeRelocate(getWidth() - widthSpace, (getHeight() - clearHeight) / 2, clearWidth, clearHeight);
    }

    protected void loadCss() {
        // Looked up from the classpath root; if it is missing, getResource returns null and
        // toExternalForm throws. As the constructor calls this, an override runs before a
        // subclass's own fields are initialised.
        String searchBoxCss = getClass().getResource("/style/searchBox.css").toExternalForm();
        getStylesheets().add(searchBoxCss);
    }

    public String getPromptText() {
        return promptText.get();
    }

    public StringProperty promptTextProperty() {
        return promptText;
    }

    public void setPromptText(String promptText) {
        this.promptText.set(promptText);
    }

    public final ObjectProperty<EventHandler<ActionEvent>> onActionProperty() {
        return onAction;
    }

    public final void setOnAction(EventHandler<ActionEvent> value) {
        onActionProperty().set(value);
    }

    public final EventHandler<ActionEvent> getOnAction() {
        return onActionProperty().get();
    }
}
