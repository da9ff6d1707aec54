/*
 * Builds name cells for a table whose rows describe projects or folders. A cell shows the item's
 * name and tooltip text. Items marked as parent also get a folder icon made of two SVG shapes and
 * a "folder" style class. A primary-button click fires an ActionEvent from the cell, and every
 * non-empty update may widen the column to fit the name.
 */
package com.obdania.fontaine.controls.cells;

import com.obdania.fontaine.entity.LabeledEntity;
import com.obdania.fontaine.entity.TableItemEntity;
import com.jfoenix.svg.SVGGlyph;
import com.sun.javafx.scene.control.TableColumnBaseHelper;

import javafx.beans.NamedArg;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.util.Callback;

/**
 * ParentSvgTableCellFactory: 父节点友好呈现的TableCell工厂方法
 */
public class ParentSvgTableCellFactory<S, T> implements Callback<TableColumn<S, T>, TableCell<S, T>> {

    /**
     * Icon edge length, given from FXML through the named argument svgSize.
     */
    private final double svgSize;

    public ParentSvgTableCellFactory(@NamedArg("svgSize") double size) {
        this.svgSize = size;
    }

    @Override
    public TableCell<S, T> call(TableColumn<S, T> param) {
        return new ProjectSvgIconTableCell<>(svgSize);
    }

    public double getSvgSize() {
        return svgSize;
    }

    private static class ProjectSvgIconTableCell<S, T> extends TableCell<S, T> {
        private final HBox box;
        public ProjectSvgIconTableCell(double size) {
            this.box = new HBox();
            box.getStyleClass().add("project-name-icon");
            box.getChildren().add(buildProjectIcon(size));
            getStyleClass().add("item-name");
            // The fired event bubbles from the cell to handlers on its parents, so a row click can
            // be handled above the cell.
            setOnMouseClicked(e -> {
                if (e.getButton() == MouseButton.PRIMARY) {
                    fireEvent(new ActionEvent());
                }
            });
        }

        @Override
        protected void updateItem(T item, boolean empty) {
            super.updateItem(item, empty);
            if (empty) {
                setGraphic(null);
                setText(null);
                // A reused cell must not keep the folder class or tooltip of its previous row.
                getStyleClass().remove("folder");
                setTooltip(null);
            } else {
                boolean isFolder = false;
                // Items that are not TableItemEntity are never shown as folders.
                if (item instanceof TableItemEntity) {
                    isFolder = ((TableItemEntity) item).isParent();
                }
                if (isFolder) {
                    // Guarded because the style class list accepts duplicates.
                    if (!getStyleClass().contains("folder")) {
                        getStyleClass().add("folder");
                    }
                    // 使用自定义的
                    setGraphic(box);
                } else {
                    getStyleClass().remove("folder");
                    setGraphic(null);
                }

                if (null != item) {
                    // Every non-null item is cast to LabeledEntity, so items in this column must
                    // implement it.
                    setText(((LabeledEntity) item).getName());
                    // An existing tooltip is reused and only its text is replaced.
                    if (getTooltip() != null) {
                        getTooltip().setText(((LabeledEntity) item).tooltip());
                    } else {
                        setTooltip(new Tooltip(((LabeledEntity) item).tooltip()));
                    }
                }
                // 适当调整列宽
                double prefWidth = getTableColumn().getPrefWidth();
                // text size grater than 24 increase the column size
                if (getText() != null && getText().length() > 24) {
                    // Minimum widths by name length: 30 characters give at least 260, 15 give 180,
                    // and 5 give 120. A larger current preferred width is kept, so the column only
                    // grows.
                    prefWidth = Math.max(prefWidth, 260);
                } else if (getText() != null && getText().length() > 10) {
                    prefWidth = Math.max(prefWidth, 180);
                } else {
                    prefWidth = Math.max(prefWidth, 120);
                }
                // The helper sets the column's actual width right away, and the preferred width is
                // raised too so later layout keeps it.
                TableColumnBaseHelper.setWidth(getTableColumn(), prefWidth);
                getTableColumn().setPrefWidth(prefWidth);
            }
        }

        /**
         * The body shape is 70% of the size high and pushed down by a 30% top margin, under a
         * 30%-high tab at the top, all filling a size-by-size pane.
         */
        private static Pane buildProjectIcon(double size) {
            SVGGlyph path1 = new SVGGlyph(1803, "PROJECT_ICON",
                    "M0 317h1024v595H0z",
                    Color.valueOf("#FFE17B"));
            path1.setSize(size, size * 0.7);
            SVGGlyph path2 = new SVGGlyph(1804, "PROJECT_ICON",
                    "M523 217l-98-97H0v197h1024V217z",
                    Color.valueOf("#FFEFB6"));
            path2.setSize(size, size * 0.3);
            StackPane.setAlignment(path1, Pos.TOP_CENTER);
            StackPane.setMargin(path1, new Insets(size * 0.3, 0, 0, 0));
            StackPane.setAlignment(path2, Pos.TOP_CENTER);
            StackPane pane = new StackPane();
            pane.getChildren().addAll(path1, path2);
            pane.setPrefSize(size, size);
            pane.setMaxSize(size, size);
            return pane;
        }
    }
}
