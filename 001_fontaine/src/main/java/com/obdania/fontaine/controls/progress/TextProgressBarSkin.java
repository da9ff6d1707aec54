package com.obdania.fontaine.controls.progress;

import com.jfoenix.skins.JFXProgressBarSkin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.css.CssMetaData;
import javafx.css.Styleable;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;

/**
 * Skin that lays a mouse-transparent StackPane holding the percentage label over the whole
 * progress bar. The label text follows the progress value, and its fill is rebound between the
 * primary and secondary paints whenever the filled bar's width changes. The text layer is hidden
 * while the bar is indeterminate. The two text paints are added to the CSS properties the skin
 * reports.
 */
public class TextProgressBarSkin extends JFXProgressBarSkin {
  private final Label label;
  private final TextProgressBar progressBar;
  private final StackPane txtPane;

  public TextProgressBarSkin(TextProgressBar progressBar) {
    super(progressBar);
    this.progressBar = progressBar;
    label = progressBar.label;
    label.getStyleClass().add("bar-text");
    label.setMouseTransparent(true);
    label.textFillProperty().bind(progressBar.textFillProperty());
    // percentage shown with one decimal place
    label.textProperty().bind(progressBar.progressProperty().multiply(100).asString("%.1f%%"));

    txtPane = new StackPane();
    txtPane.setMouseTransparent(true);
    StackPane.setAlignment(label, Pos.CENTER);
    txtPane.getChildren().add(label);
    txtPane.setStyle("-fx-background-color: transparent;");

    getChildren().add(txtPane);
  }

  @Override
  public void initialize() {
    super.initialize();
    // The null check skips the add while txtPane has not yet been assigned.
    if (txtPane != null) {
      getChildren().add(txtPane);
    }
    // Depends on the base skin's child order: track at index 0, filled bar at index 2.
    StackPane bar = (StackPane) getChildren().get(2);
    StackPane track = (StackPane) getChildren().get(0);
    // switch to the secondary text colour once the bar passes the split point
    bar.widthProperty().addListener((observable, oldValue, newValue) -> {
      // Example: a 200 px track with factor 0.6 gives 120 px, so a bar 130 px wide uses the
      // secondary fill; a zero-width track keeps the primary fill.
      double labelSecColorX = track.getWidth() * progressBar.getSplitFactor();
      label.textFillProperty().unbind();
      if (labelSecColorX > 0 && newValue.doubleValue() >= labelSecColorX) {
        label.textFillProperty().bind(progressBar.secondlyTextFillProperty());

      } else {
        label.textFillProperty().bind(progressBar.textFillProperty());
      }
    });
  }

  @Override
  protected void layoutChildren(double x, double y, double w, double h) {
    // The visibility check runs on every layout pass, so switching to indeterminate hides the
    // percentage text on the next pass.
    txtPane.setVisible(!getSkinnable().isIndeterminate());
    txtPane.resizeRelocate(x, y, w, h);
    super.layoutChildren(x, y, w, h);
  }

  @Override
  public List<CssMetaData<? extends Styleable, ?>> getCssMetaData() {
    // The parent's list is copied so the two text paints can be appended, and the result is
    // returned read-only.
    List<CssMetaData<? extends Styleable, ?>> styles = new ArrayList<>(super.getCssMetaData());
    styles.add(TextProgressBar.TEXT_FILL);
    styles.add(TextProgressBar.SEC_TEXT_FILL);
    return Collections.unmodifiableList(styles);
  }
}
