/*
 * Reads the named row property as PropertyValueFactory does, then shows it as text in yyyy-MM-dd
 * HH:mm, in the JVM's default time zone.
 */
package com.obdania.fontaine.controls.cells;

import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.beans.NamedArg;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.PropertyValueFactory;

/**
 * TimestampValueFactory: 时间列值工厂，将毫秒时间戳格式化为 yyyy-MM-dd HH:mm
 */
public class TimestampValueFactory<S, T> extends PropertyValueFactory<S, T> {

    public TimestampValueFactory(@NamedArg("property") String property) {
        super(property);
    }

    @Override
    @SuppressWarnings("unchecked")
    public ObservableValue<T> call(TableColumn.CellDataFeatures<S, T> param) {
        ObservableValue<T> value = super.call(param);
        // The binding recomputes when the property changes; with no property it gets no
        // dependencies and is computed once. Non-numbers, zero and negative values show "--". The
        // result is a String binding cast to T, so the column should hold strings.
        return (ObservableValue<T>) Bindings.createStringBinding(() -> {
            Object time = value == null ? null : value.getValue();
            if (time instanceof Number && ((Number) time).longValue() > 0) {
                return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(((Number) time).longValue()));
            }
            return "--";
        }, value == null ? new ObservableValue[0] : new ObservableValue[]{value});
    }
}
