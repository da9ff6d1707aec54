/*
 * Table column value factory that reads a row's property like PropertyValueFactory, then replaces
 * it with display text for a byte size. Numbers and numeric strings are formatted by
 * FormatUtils.humanReadableSize, negative sizes and null show "--", and any other value shows its
 * toString().
 */
package com.obdania.fontaine.controls.cells;

import com.obdania.fontaine.utils.FormatUtils;

import javafx.beans.NamedArg;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.PropertyValueFactory;

/**
 * DataSizeValueFactory: 文件大小列值工厂，接受字符串数字或数值输入
 */
public class DataSizeValueFactory<S, T> extends PropertyValueFactory<S, T> {
    /**
     * Creates a default PropertyValueFactory to extract the value from a given
     * TableView row item reflectively, using the given property.
     *
     * @param property
     */
    public DataSizeValueFactory(@NamedArg("property") String property) {
        super(property);
    }

    @Override
    public ObservableValue<T> call(TableColumn.CellDataFeatures<S, T> param) {
        ObservableValue<T> value = super.call(param);
        Object size = value.getValue();
        if(size instanceof String) {
            try {
                // A string such as "1.5" fails Long parsing and is later shown unchanged through
                // toString().
                size = Long.valueOf((String) size);
            } catch (NumberFormatException ignored) {
            }
        }
        String data;
        if(size instanceof Number) {
            long sizeNum = ((Number) size).longValue();
            if (sizeNum < 0) {
                data = "--";
            } else {
                data = FormatUtils.humanReadableSize(sizeNum);
            }
        } else if(size == null) {
            data = "--";
        } else {
            data = size.toString();
        }
        // The cell value is always a String, whatever T is declared as.
        return (ObservableValue<T>) new ReadOnlyObjectWrapper<>(data);
    }
}
