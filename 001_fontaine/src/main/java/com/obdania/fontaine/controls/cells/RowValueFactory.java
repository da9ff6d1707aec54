/*
 * Gives each cell the whole row object as its value, in a read-only wrapper; the cast to T is
 * unchecked, so T must accept the row type.
 */
package com.obdania.fontaine.controls.cells;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

/**
 * RowValueFactory: 以行对象本身作为单元格的值
 */
public class RowValueFactory<S, T> implements Callback<TableColumn.CellDataFeatures<S, T>, ObservableValue<T>> {

    @Override
    @SuppressWarnings("unchecked")
    public ObservableValue<T> call(TableColumn.CellDataFeatures<S, T> param) {
        return new ReadOnlyObjectWrapper<>((T) param.getValue());
    }
}
