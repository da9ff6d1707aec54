/*
 * Reworks the standard pagination skin to place a custom information label to the left of the page
 * buttons, right-aligned in a new row. The constructor takes apart the base skin's last child, a
 * StackPane holding the button box and the built-in info label. It hides the built-in label
 * through CSS and refills the new one whenever page size, total, format or the built-in label's
 * text changes. The text is the control's format with {pageSize}, {totalSize} and {pageCount}
 * replaced.
 */
package com.obdania.fontaine.controls.pagination;

import javafx.scene.control.skin.PaginationSkin;

import javafx.beans.InvalidationListener;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

public class PageSizePaginationSkin extends PaginationSkin {
  private final PageSizePagination pagination;
  private final Label pageInformation;
  private final HBox container;
  private final StackPane navigation;

  public PageSizePaginationSkin(final PageSizePagination pagination) {
    super(pagination);

    this.pagination = pagination;

    // Relies on the base skin's child order: the last child is the navigation pane, holding the
    // button box at index 0 and the built-in label at index 1.
    StackPane pane = (StackPane) getChildren().get(getChildren().size() - 1);
    navigation = pane;
    HBox controlBox = (HBox) pane.getChildren().get(0);

    container = new HBox();
    container.setAlignment(Pos.CENTER_RIGHT);

    Label oldInfo = (Label) pane.getChildren().get(1);
    pageInformation = new Label();

    pageInformation.getStyleClass().add("page-information");
    HBox.setMargin(pageInformation,
        new Insets(0, 12, 0, 0));
    pane.getChildren().setAll(container);
    container.getChildren().setAll(pageInformation, controlBox);
    container.setPadding(new Insets(0));
    pagination.setStyle("-fx-page-information-visible: false;" + pagination.getStyle());
    // The built-in label's text changes with the current page, so its changes are used as the
    // signal to refresh this label.
    oldInfo.textProperty().addListener((observable, oldValue, newValue) -> updatePageInformation());
    pagination.pageSizeProperty().addListener((InvalidationListener)o -> updatePageInformation());
    pagination.totalSizeProperty().addListener((InvalidationListener)o -> updatePageInformation());
    pagination.infoTextFormatProperty().addListener((InvalidationListener) o -> updatePageInformation());
    updatePageInformation();
  }

  private void updatePageInformation() {
    int pageSize = pagination.getPageSize();
    int totalSize = pagination.getTotalSize();
    String format = pagination.getInfoTextFormat();
    String text;

    // Integer.MAX_VALUE is Pagination's indeterminate page count; no figures can be given, so
    // "..." is shown.
    if (getPageCount() == Integer.MAX_VALUE) {
      text = "...";
    } else {
      // Every page before the last shows the full page size; the last shows the remainder, e.g. 25
      // records at 10 per page on page 3 gives 25 - 2*10 = 5.
      int currentPageDataSize =
          getPageIndex() < getPageCount() ? pageSize : (totalSize - (getPageIndex() - 1) * pageSize);
      text = format.replace("{pageSize}", String.valueOf(currentPageDataSize)).replace("{totalSize}",
          String.valueOf(totalSize)).replace("{pageCount}", String.valueOf(getPageCount()));
    }

    pageInformation.setText(text);
  }

  private int getPageCount() {
    return Math.max(getSkinnable().getPageCount(), 1);
  }

  private int getPageIndex() {
    // Converts the zero-based index to a one-based page number, never below 1.
    return Math.max(getSkinnable().getCurrentPageIndex() + 1, 1);
  }

  @Override
  protected void layoutChildren(double x, double y, double w, double h) {
    super.layoutChildren(x, y, w, h);
    // navigationHeight is at least h, so the y offset below is 0 when the preferred height fits
    // and negative when it exceeds h.
    double navigationHeight = Math.max(snapSize(navigation.prefHeight(-1)), h);
    double stackPaneHeight = snapSize(h - navigationHeight);
    container.requestLayout();
    layoutInArea(container, x, stackPaneHeight, w, navigationHeight, 0, HPos.CENTER, VPos.CENTER);
  }
}
