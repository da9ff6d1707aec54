/*
 * Gives any type that exposes a BooleanProperty isSelected and setSelected defaults that read and
 * write it.
 */
package com.obdania.fontaine.entity;

import javafx.beans.property.BooleanProperty;

public interface Selectable {

    default boolean isSelected() {
        return selectedProperty().get();
    }

    BooleanProperty selectedProperty();

    default void setSelected(boolean selected) {
        selectedProperty().set(selected);
    }
}
