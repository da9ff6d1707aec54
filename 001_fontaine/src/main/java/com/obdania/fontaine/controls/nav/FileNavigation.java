/*
 * Draws a breadcrumb row of links, a home link followed by one link per level of the attached
 * DirNavigation from index 0 up to its current index. The whole row is rebuilt whenever the home
 * text or the navigation changes, or when the navigation reports an index change. Clicking a link
 * calls navTo on the navigation with that link's index. After each layout pass, a deferred check
 * measures the links and, if they nearly fill the width, replaces a middle run of them with a
 * single "..." link.
 */
package com.obdania.fontaine.controls.nav;

import com.obdania.fontaine.controls.DirNavigation;
import com.obdania.fontaine.entity.LabeledEntity;
import com.jfoenix.svg.SVGGlyph;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Hyperlink;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;

public class FileNavigation extends HBox {
  /**
   * Collapsing starts once the links' preferred widths add up to at least this share of the row
   * width, e.g. 340 px on a 400 px row.
   */
  private static final double WIDTH_THRESHOLD = 0.85;
  /**
   * Share of the child count removed on each side of the middle when collapsing; (int)(size * 0.2)
   * is 0 for fewer than 5 children, so short rows are left alone.
   */
  private static final double COLLAPSE_CHILDREN_FRACTION = 0.2;
  private final ObjectProperty<DirNavigation> navigation = new SimpleObjectProperty<>();
  private final StringProperty homeText = new SimpleStringProperty("All Projects");

  public FileNavigation() {
    homeTextProperty().addListener((observable, oldValue, newValue) -> layoutNav());

    // The row is redrawn first, then the index callback moves from the old navigation to the new
    // one, so only the current navigation keeps redrawing this bar.
    navigationProperty().addListener((observable, oldValue, newValue) -> {
      layoutNav();
      if (oldValue != null) {
        oldValue.setOnIndexChanged(null);
      }
      if (newValue != null) {
        newValue.setOnIndexChanged((old, curr) -> layoutNav());
      }
    });

    // once layout settles, collapse the middle entries if they overflow
    needsLayoutProperty().addListener((observable, oldValue, newValue) -> {
      if (newValue != null && !newValue) {
        // Deferred so the widths are measured after the pass ends; the requestLayout in
        // handleOverflow triggers this again, so collapsing can repeat while the row still
        // overflows.
        Platform.runLater(this::handleOverflow);
      }
    });
  }

  public String getHomeText() {
    return homeText.get();
  }

  public StringProperty homeTextProperty() {
    return homeText;
  }

  public void setHomeText(String homeText) {
    this.homeText.set(homeText);
  }

  private void navToIndex(int index) {
    getNavigation().navTo(index);
  }

  /**
   * Discards every existing link, including any "..." entry, and rebuilds from scratch; the home
   * link carries index -1.
   */
  private void layoutNav() {
    getChildren().clear();
    Node home = buildNode(homeText.get(), -1, false);
    getChildren().add(home);
    DirNavigation dirNavigation = getNavigation();
    if (dirNavigation != null) {
      int tail = dirNavigation.currentIndex();
      for (int i = 0; i <= tail; i++) {
        LabeledEntity entity = dirNavigation.indexData(i);
        Node link = buildNode(entity.getName(), i, true);
        getChildren().add(link);
      }
    }
  }

  private Node buildNode(String label, int index, boolean svg) {
    HBox container = new HBox();
    // Spacing between the arrow and the link follows this row's own spacing.
    container.spacingProperty().bind(spacingProperty());
    container.setAlignment(Pos.CENTER_LEFT);
    if (svg) {
      SVGGlyph spGlyph = new SVGGlyph(1803, "PROJECT_ICON",
          "M672 512l-384 384c-12.8 12.8-12.8 32 0 44.8 12.8 12.8 32 12.8 44.8 0l403.2-403.2c6.4-6.4 12.8-19.2 12.8-25.6 0-6.4 0-19.2-6.4-25.6L332.8 83.2C320 70.4 300.8 70.4 288 83.2S275.2 115.2 288 128L672 512z",
          Color.valueOf("#666666"));
      spGlyph.setSize(8, 6);
      container.getChildren().add(spGlyph);
    }
    Hyperlink link = new Hyperlink();
    link.setText(label);
    link.setOnAction(action -> navToIndex(index));
    link.getStyleClass().add("nav-link");
    link.disableProperty().bind(this.disableProperty());

    container.getChildren().add(link);
    // The index stored here is what handleOverflow reads back to point the "..." link at the first
    // entry it removes.
    container.setUserData(index);
    return container;
  }

  private void handleOverflow() {
    double w = this.getWidth();
    double childWidth = 0;
    for (Node node : getChildren()) {
      childWidth += node.prefWidth(-1);
    }

    // The w > 0 check skips rows that have not been sized yet.
    if (childWidth >= w * WIDTH_THRESHOLD && w > 0) {
      int size = getChildren().size();
      int middle = size / 2;
      int offset = (int) (size * COLLAPSE_CHILDREN_FRACTION);
      if (offset < 1) {
        return; // too few entries to take any out
      }
      // Example with 6 children: middle 3 and offset 1 give start 2 and end 4, so children 2 and 3
      // are removed and "..." takes index 2's navigation target.
      int start = middle - offset;
      int end = middle + offset;
      Node removed = getChildren().get(start);
      getChildren().subList(start, end).clear();
      getChildren().add(start, buildNode("...", (Integer) removed.getUserData(), true));
      requestLayout();
    }

  }

  public ObjectProperty<DirNavigation> navigationProperty() {
    return navigation;
  }

  public void setNavigation(DirNavigation navigation) {
    navigationProperty().set(navigation);
  }

  public DirNavigation getNavigation() {
    return navigationProperty().get();
  }
}
