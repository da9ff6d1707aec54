/*
 * Builds table cells that show only a centered check box, driven by the row's boolean property. On
 * every update the cell drops its old binding and binds to the new row's property. A click on the
 * box also selects or deselects that row in the table's selection model.
 */
package com.obdania.fontaine.controls.cells;

import com.jfoenix.controls.JFXCheckBox;

import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

/**
 * Cells with a check box bound both ways to the cell value, a {@link BooleanProperty} (e.g. the row's "selected").
 *
 * @param <S> row type.
 */
public class CheckBoxTableCellFactory<S> implements Callback<TableColumn<S, Boolean>, TableCell<S, Boolean>> {

    @Override
    public TableCell<S, Boolean> call(TableColumn<S, Boolean> column) {
        return new TableCell<S, Boolean>() {
            private final CheckBox checkBox = new JFXCheckBox();
            // Property the box is bound to now, kept so the binding can be undone; null while
            // unbound or while showing a plain value.
            private BooleanProperty bound;

            {
                setAlignment(Pos.CENTER);
                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                // a click on the box adds the row to the table's selection or takes it out
                checkBox.setOnAction(e -> {
                    if (checkBox.isSelected()) {
                        getTableView().getSelectionModel().select(getIndex());
                    } else {
                        getTableView().getSelectionModel().clearSelection(getIndex());
                    }
                });
            }

            @Override
            protected void updateItem(Boolean item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused for other rows, so the old binding must go first, or toggling
                // the box would keep writing into the previous row's property.
                if (bound != null) {
                    checkBox.selectedProperty().unbindBidirectional(bound);
                    bound = null;
                }
                if (empty) {
                    setGraphic(null);
                    return;
                }
                ObservableValue<Boolean> value = getTableColumn().getCellObservableValue(getIndex());
                // A value that is not a property can't be written back, so the box only mirrors
                // it, and a null item shows unchecked.
                if (value instanceof BooleanProperty) {
                    bound = (BooleanProperty) value;
                    checkBox.selectedProperty().bindBidirectional(bound);
                } else {
                    checkBox.setSelected(Boolean.TRUE.equals(item));
                }
                setGraphic(checkBox);
            }
        };
    }
}
