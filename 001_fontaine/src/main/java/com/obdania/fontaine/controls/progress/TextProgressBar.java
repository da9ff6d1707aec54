/*
 * A JFoenix progress bar that also shows its progress as a percentage label, drawn by
 * TextProgressBarSkin. Two CSS-styleable paints give the label's colour before and after the bar's
 * filled part reaches a split point. The split point is splitFactor times the track width. The
 * label field is shared with the skin, which binds its text and colour.
 */
package com.obdania.fontaine.controls.progress;

import com.jfoenix.controls.JFXProgressBar;
import javafx.css.converter.PaintConverter;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.css.CssMetaData;
import javafx.css.StyleableObjectProperty;
import javafx.css.StyleableProperty;
import javafx.scene.control.Label;
import javafx.scene.control.Skin;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;

public class TextProgressBar extends JFXProgressBar {
  /**
   * Package-visible so the skin can take it over and bind its text and fill.
   */
  final Label label = new Label();
  /**
   * Fraction of the track width, 0.6 by default, at which the label switches to the secondary
   * fill.
   */
  final DoubleProperty splitFactor = new SimpleDoubleProperty(0.6);

  @Override
  protected Skin<?> createDefaultSkin() {
    return new TextProgressBarSkin(this);
  }

  public Paint getTextFill() {
    return textFill.get();
  }

  public ObjectProperty<Paint> textFillProperty() {
    return textFill;
  }

  public void setTextFill(Paint textFill) {
    this.textFill.set(textFill);
  }

  public Paint getSecondlyTextFill() {
    return secondlyTextFill.get();
  }

  public ObjectProperty<Paint> secondlyTextFillProperty() {
    return secondlyTextFill;
  }

  public void setSecondlyTextFill(Paint secondlyTextFill) {
    this.secondlyTextFill.set(secondlyTextFill);
  }

  /**
   * The primary label colour, settable from CSS as -fx-text-fill, black by default.
   */
  private final ObjectProperty<Paint> textFill = new StyleableObjectProperty<Paint>(Color.BLACK) {
    @Override
    public CssMetaData<TextProgressBar, Paint> getCssMetaData() {
      return TEXT_FILL;
    }

    public Object getBean() {
      return TextProgressBar.this;
    }

    public String getName() {
      return "textFill";
    }
  };
  /**
   * The label colour once the bar passes the split point, settable from CSS as -fx-sec-text-fill,
   * white by default.
   */
  private final ObjectProperty<Paint> secondlyTextFill = new StyleableObjectProperty<Paint>(Color.WHITE) {
    @Override
    public CssMetaData<TextProgressBar, Paint> getCssMetaData() {
      return SEC_TEXT_FILL;
    }

    public Object getBean() {
      return TextProgressBar.this;
    }

    public String getName() {
      return "secondlyTextFill";
    }
  };

  static final CssMetaData<TextProgressBar, Paint> TEXT_FILL = new CssMetaData<TextProgressBar, Paint>("-fx-text-fill",
      PaintConverter.getInstance(), Color.BLACK) {
    @Override
    public boolean isSettable(TextProgressBar n) {
      // CSS may only set the paint while the property is not bound.
      return n.textFill == null || !n.textFill.isBound();
    }

    @Override
    public StyleableProperty<Paint> getStyleableProperty(TextProgressBar n) {
      return (StyleableProperty<Paint>) n.textFillProperty();
    }
  };

  static final CssMetaData<TextProgressBar, Paint> SEC_TEXT_FILL = new CssMetaData<TextProgressBar, Paint>(
      "-fx-sec-text-fill", PaintConverter.getInstance(), Color.WHITE) {
    @Override
    public boolean isSettable(TextProgressBar n) {
      // Same binding rule as TEXT_FILL, applied to the secondary paint.
      return n.secondlyTextFill == null || !n.secondlyTextFill.isBound();
    }

    @Override
    public StyleableProperty<Paint> getStyleableProperty(TextProgressBar n) {
      return (StyleableProperty<Paint>) n.secondlyTextFillProperty();
    }
  };

  public double getSplitFactor() {
    return splitFactor.get();
  }

  public DoubleProperty splitFactorProperty() {
    return splitFactor;
  }

  public void setSplitFactor(double splitFactor) {
    this.splitFactor.set(splitFactor);
  }
}
