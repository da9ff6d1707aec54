/*
 * A Pagination whose page count comes from a total record count and a page size, plus a format
 * string that its skin fills in to show record information. The page count is recomputed only
 * through setTotalSize and setPageSize, not when the properties are set or bound directly.
 */
package com.obdania.fontaine.controls.pagination;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.Pagination;
import javafx.scene.control.Skin;

public class PageSizePagination extends Pagination {
  private final IntegerProperty totalSize = new SimpleIntegerProperty(0);
  private final IntegerProperty pageSize = new SimpleIntegerProperty(0);
  private final StringProperty infoTextFormat = new SimpleStringProperty(
      "current {pageSize} records/{totalSize} total records and {pageCount} pages");

  @Override
  protected Skin<?> createDefaultSkin() {
    return new PageSizePaginationSkin(this);
  }

  public int getTotalSize() {
    return totalSize.get();
  }

  public IntegerProperty totalSizeProperty() {
    return totalSize;
  }

  public void setTotalSize(int totalSize) {
    this.totalSize.set(totalSize);
    if (totalSize > 0) {
      // Rounds up: 25 records at 10 per page give 2 full pages plus a remainder of 5, so 3 pages.
      int pages = totalSize / getPageSize();
      if (totalSize % getPageSize() > 0) {
        pages++;
      }
      setPageCount(pages);
    } else {
      // Zero or negative totals still show one page.
      setPageCount(1);
    }
  }

  public int getPageSize() {
    // Clamped to at least 1, so the default of 0 never causes a division by zero in setTotalSize.
    return Math.max(1, pageSize.get());
  }

  public IntegerProperty pageSizeProperty() {
    return pageSize;
  }

  public void setPageSize(int pageSize) {
    // Non-positive sizes are ignored, but the page count is still recomputed from the current
    // total.
    if (pageSize > 0) {
      this.pageSize.set(pageSize);
    }
    setTotalSize(getTotalSize());
  }

  public String getInfoTextFormat() {
    return infoTextFormat.get();
  }

  public StringProperty infoTextFormatProperty() {
    return infoTextFormat;
  }

  public void setInfoTextFormat(String infoTextFormat) {
    this.infoTextFormat.set(infoTextFormat);
  }
}
