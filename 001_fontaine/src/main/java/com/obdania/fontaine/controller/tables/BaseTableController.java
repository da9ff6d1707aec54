/*
 * Wires a multi-select TableView to a tri-state select-all CheckBox, for subclasses that supply
 * the table, the checkbox and the load and clear logic. After initialization, columns are
 * constrained to the table width and multiple selection is on. Horizontal scrolling is blocked
 * unless a subclass opts in, and row actions go to navigationForward when a subclass enables
 * navigation. A selection listener keeps each item's selected flag and the checkbox state in step
 * with the table's selection, while the checkbox's own action selects or clears every row.
 */
package com.obdania.fontaine.controller.tables;

import com.obdania.fontaine.controller.BaseController;
import com.obdania.fontaine.entity.Selectable;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.scene.control.CheckBox;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.ScrollEvent;

public abstract class BaseTableController<T extends Selectable> extends BaseController implements WindowAware {

    protected abstract TableView<T> tableView();

    protected abstract CheckBox selectionAllCheck();

    public abstract void loadData();

    public abstract void clear();

    @Override
    protected String apiErrorMessageKey() {
        return "txt.error.failed";
    }

    /**
     * Whether allow to scroll table horizontally to see more columns
     */
    protected boolean tableColumnHorizontalScrollable() {
        return false;
    }

    /**
     * When true, bindTableSelectionWithCheckBox installs a row factory that forwards action events
     * fired on a row's cells to navigationForward.
     */
    protected boolean tableItemNavigable() {
        return false;
    }

    /**
     * Receives the row's index, already checked to be below the item count; the default ignores
     * it.
     */
    protected void navigationForward(int index) {
    }

    @Override
    protected void afterInitialize(URL location, ResourceBundle resources) {
        bindTableSelectionWithCheckBox();
    }

    private void bindTableSelectionWithCheckBox() {
        TableView<T> table = tableView();
        // restrict table to horizontal width
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        if (!tableColumnHorizontalScrollable()) {
            // disable table horizontal scroll
            table.getStyleClass().add("no-h-scroll");
        }
        CheckBox cbSelectAll = selectionAllCheck();
        table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // The check reads the style class, so the filter also applies if that class was already
        // present; only events with a horizontal delta are consumed, and vertical scrolling still
        // passes through.
        if (table.getStyleClass().contains("no-h-scroll")) {
            table.addEventFilter(ScrollEvent.ANY, event -> {
                if (event.getDeltaX() != 0) {
                    event.consume();
                }
            });
        }
        if (tableItemNavigable()) {
            table.setRowFactory(tv -> {
                TableRow<T> tableRow = new TableRow<>();
                tableRow.addEventHandler(ActionEvent.ACTION, e -> {
                    if (e.getTarget() instanceof TableCell) {
                        int index = tableRow.getIndex();
                        // Rows past the end of the item list are empty filler rows whose index
                        // names no item, so their actions are ignored.
                        if (table.getItems().size() > index) {
                            navigationForward(tableRow.getIndex());
                        }
                    }
                });
                return tableRow;
            });
        }
        table.getSelectionModel().getSelectedItems().addListener((ListChangeListener<T>) c -> {
            // Every flag is cleared before the current selection is marked, so items that left the
            // selection lose their flag. Example: with 5 items, 2 selected gives checked and
            // indeterminate, 5 selected gives checked and not indeterminate, and 0 selected gives
            // unchecked.
            table.getItems().forEach(p -> p.setSelected(false));
            c.getList().forEach(p -> p.setSelected(true));
            int selectedCount = c.getList().size();
            if (selectedCount > 0) {
                if (selectedCount >= table.getItems().size()) {
                    cbSelectAll.setSelected(true);
                    cbSelectAll.setIndeterminate(false);
                } else {
                    cbSelectAll.setSelected(true);
                    cbSelectAll.setIndeterminate(true);
                }
            } else {
                cbSelectAll.setSelected(false);
                cbSelectAll.setIndeterminate(false);
            }
        });
        cbSelectAll.setOnAction(e -> {
            if (cbSelectAll.isSelected()) {
                table.getSelectionModel().selectAll();
            } else {
                table.getSelectionModel().clearSelection();
            }
        });
    }
}
