/*
 * Lets the user resize a Stage by dragging near its edges and corners. One handler gets moved,
 * pressed and dragged mouse events. A move picks the resize mode from the border band under the
 * pointer and sets the matching cursor. A press records the pointer's distance to each window
 * side, and a drag turns the screen position plus those distances into a new size and position.
 * Results are clamped to the minimum size, and events are ignored while the handler is disabled or
 * the stage is maximized, so each step relies on the state the step before it left.
 */
package com.obdania.fontaine.events;

import com.obdania.fontaine.constant.ViewConstant;

import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Cursor;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

public class ResizeWindowHandler implements EventHandler<MouseEvent> {

    private final Stage primaryStage;

    /**
     * Each mode pairs with the cursor shown while the pointer sits on that edge or corner. None
     * keeps the default cursor and makes drags do nothing.
     */
    private enum ResizeMod {
        None(Cursor.DEFAULT),
        RIGHT(Cursor.E_RESIZE),
        LEFT(Cursor.W_RESIZE),
        TOP(Cursor.N_RESIZE),
        BOTTOM(Cursor.S_RESIZE),
        TOP_LEFT(Cursor.NW_RESIZE),
        TOP_RIGHT(Cursor.NE_RESIZE),
        BOTTOM_LEFT(Cursor.SW_RESIZE),
        BOTTOM_RIGHT(Cursor.SE_RESIZE);
        private final Cursor cursor;

        ResizeMod(Cursor cursor) {
            this.cursor = cursor;
        }
    }

    private ResizeMod resizeMod = ResizeMod.None;

    // 最小尺寸
    private double minWidth = 0;
    private double minHeight = 0;

    /**
     * When false, handle ignores every event, leaving the mode and cursor as they were.
     */
    private boolean enable = true;

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public ResizeWindowHandler(Stage primaryStage) {
        this.primaryStage = primaryStage;
    }

    public ResizeWindowHandler(Stage primaryStage, double minWidth, double minHeight) {
        this.primaryStage = primaryStage;
        this.minWidth = minWidth;
        this.minHeight = minHeight;
    }

    public double getMinWidth() {
        return minWidth;
    }

    public void setMinWidth(double minWidth) {
        this.minWidth = minWidth;
    }

    public double getMinHeight() {
        return minHeight;
    }

    public void setMinHeight(double minHeight) {
        this.minHeight = minHeight;
    }

    /**
     * Set on press, in scene coordinates. Left and top are the pointer's distance from the
     * window's left and top. Right and bottom come from the stage width and height. In an 800-wide
     * window pressed at x 795, left is 795 and right is 5.
     */
    private double pressXOffsetLeft, pressXOffsetRight;
    private double pressYOffsetTop, pressYOffsetBottom;

    /**
     * Border bands sit on this inset rectangle, not on the stage bounds.
     */
    private Insets padding = new Insets(0, 0, 0, 0);

    public ResizeWindowHandler setPadding(Insets padding) {
        this.padding = padding;
        return this;
    }

    @Override
    public void handle(MouseEvent e) {
        if (!enable) return;
        if (primaryStage.isMaximized()) return;
        if (e.getEventType() == MouseEvent.MOUSE_MOVED) {
            double x = e.getSceneX(), y = e.getSceneY();
            double width = primaryStage.getWidth(), height = primaryStage.getHeight();
            // The band reaches RESIZE_FIRE_WIDTH to both sides of each edge of the padded
            // rectangle.
            BorderedRectArea rect = getBorderedRect(padding.getLeft(), padding.getTop(),
                    width - padding.getLeft() - padding.getRight(), height - padding.getTop() - padding.getBottom(), ViewConstant.RESIZE_FIRE_WIDTH);
            // Top and bottom are tested first, so a point that also lies in a side band becomes a
            // corner mode; side-only modes are checked last.
            if (rect.isInTopBorder(x, y)) {
                if (rect.isInLeftBorder(x, y)) {
                    resizeMod = ResizeMod.TOP_LEFT;
                } else if (rect.isInRightBorder(x, y)) {
                    resizeMod = ResizeMod.TOP_RIGHT;
                } else {
                    resizeMod = ResizeMod.TOP;
                }
            } else if (rect.isInBottomBorder(x, y)) {
                if (rect.isInLeftBorder(x, y)) {
                    resizeMod = ResizeMod.BOTTOM_LEFT;
                } else if (rect.isInRightBorder(x, y)) {
                    resizeMod = ResizeMod.BOTTOM_RIGHT;
                } else {
                    resizeMod = ResizeMod.BOTTOM;
                }
            } else if (rect.isInRightBorder(x, y)) {
                resizeMod = ResizeMod.RIGHT;
            } else if (rect.isInLeftBorder(x, y)) {
                resizeMod = ResizeMod.LEFT;
            } else {
                resizeMod = ResizeMod.None;
            }
            // The cursor goes on the scene root, and it returns to the default once the pointer
            // leaves every band.
            primaryStage.getScene().getRoot().setCursor(resizeMod.cursor);
        } else if (e.getEventType() == MouseEvent.MOUSE_PRESSED) {
            // Offsets are refreshed only if a move already chose a mode, so a press in the
            // interior keeps the old offsets.
            if (resizeMod != ResizeMod.None) {
                double width = primaryStage.getWidth(), height = primaryStage.getHeight();
                pressXOffsetLeft = e.getSceneX();
                pressYOffsetTop = e.getSceneY();
                pressXOffsetRight = width - pressXOffsetLeft;
                pressYOffsetBottom = height - pressYOffsetTop;
            }
        } else if (e.getEventType() == MouseEvent.MOUSE_DRAGGED) {
            if (resizeMod == ResizeMod.None) return;
            // Once a resize is under way, the drag is consumed so it is not delivered further.
            e.consume();
            double screenX = e.getScreenX();
            double screenY = e.getScreenY();
            double stageX = primaryStage.getX();
            double stageY = primaryStage.getY();
            double nextWidth = primaryStage.getWidth();
            double nextHeight = primaryStage.getHeight();

            switch (resizeMod) {
                case RIGHT:
                    // The right edge follows the pointer. With stage x 100, pointer at screen x
                    // 950 and right offset 5, the width becomes 850 + 5 = 855.
                    nextWidth = (screenX - stageX) + pressXOffsetRight;
                    break;
                case LEFT:
                    // The left edge moves while the right edge stays put. With stage x 100, width
                    // 800, left offset 3 and pointer at 60, the width becomes 843 and x becomes
                    // 57, so the right edge stays at 900.
                    nextWidth = nextWidth + (stageX - screenX) + pressXOffsetLeft;
                    stageX = screenX - pressXOffsetLeft;
                    break;
                case TOP:
                    nextHeight = nextHeight + (stageY - screenY) + pressYOffsetTop;
                    stageY = screenY - pressYOffsetTop;
                    break;
                case BOTTOM:
                    nextHeight = (screenY - stageY) + pressYOffsetBottom;
                    break;
                case TOP_LEFT:
                    nextHeight = nextHeight + (stageY - screenY) + pressYOffsetTop;
                    stageY = screenY - pressYOffsetTop;
                    nextWidth = nextWidth + (stageX - screenX) + pressXOffsetLeft;
                    stageX = screenX - pressXOffsetLeft;
                    break;
                case TOP_RIGHT:
                    nextHeight = nextHeight + (stageY - screenY) + pressYOffsetTop;
                    stageY = screenY - pressYOffsetTop;
                    nextWidth = (screenX - stageX) + pressXOffsetRight;
                    break;
                case BOTTOM_LEFT:
                    nextHeight = (screenY - stageY) + pressYOffsetBottom;
                    nextWidth = nextWidth + (stageX - screenX) + pressXOffsetLeft;
                    stageX = screenX - pressXOffsetLeft;
                    break;
                case BOTTOM_RIGHT:
                    nextHeight = (screenY - stageY) + pressYOffsetBottom;
                    nextWidth = (screenX - stageX) + pressXOffsetRight;
                    break;
            }
            // Corner modes combine the single-edge formulas; the switch only computes values, and
            // every stage change happens in resize.
            resize(nextWidth, nextHeight, stageX, stageY);
        }
    }

    /**
     * Because the width equals minWidth, the NaN coordinates are replaced by the current position,
     * so the window shrinks to its minimum with its top-left corner fixed.
     */
    public void resize() {
        resize(minWidth, minHeight, Double.NaN, Double.NaN);
    }

    public void resize(double width, double height, double x, double y) {
        // At or below the minimum, the width is pinned and x is reset to the current position, so
        // a left-edge drag past the limit stops instead of sliding the window. For example, min
        // 400 and a requested 380 give 400 at the old x.
        if (width <= minWidth) {
            width = minWidth;
            x = primaryStage.getX();
        }
        if (height <= minHeight) {
            height = minHeight;
            y = primaryStage.getY();
        }
        // The window moves only when both coordinates are numbers; NaN in either skips the move
        // but still applies the size.
        if (!Double.isNaN(x) && !Double.isNaN(y)) {
            setLocation(x, y);
        }
        setSize(width, height);
    }

    /**
     * Each coordinate is written only if it changed by more than 0.1, so tiny drag jitter causes
     * no stage update.
     */
    private void setLocation(double x, double y) {
        double oldX = primaryStage.getX(), oldY = primaryStage.getY();
        if (Math.abs(oldX - x) > 0.1) {
            primaryStage.setX(x);
        }
        if (Math.abs(oldY - y) > 0.1) {
            primaryStage.setY(y);
        }
    }

    /**
     * Uses the same 0.1 threshold as setLocation, applied to width and height.
     */
    private void setSize(double w, double h) {
        double oldW = primaryStage.getWidth(), oldH = primaryStage.getHeight();
        if (Math.abs(oldW - w) > 0.1) {
            primaryStage.setWidth(w);
        }
        if (Math.abs(oldH - h) > 0.1) {
            primaryStage.setHeight(h);
        }
    }

    private BorderedRectArea cachedBorderedRect = null;

    /**
     * All five inputs are compared with exact double equality, and a new rectangle is built only
     * when one of them differs, so mouse moves over an unchanged window reuse the cached one.
     */
    private BorderedRectArea getBorderedRect(double x, double y, double w, double h, double borderSize) {
        boolean equals = false;
        if (cachedBorderedRect != null) {
            equals = cachedBorderedRect.x == x &&
                    cachedBorderedRect.y == y &&
                    cachedBorderedRect.w == w &&
                    cachedBorderedRect.h == h &&
                    cachedBorderedRect.border == borderSize;
        }
        if (!equals)
            cachedBorderedRect = new BorderedRectArea(x, y, w, h, borderSize);
        return cachedBorderedRect;
    }

    /**
     * Each edge has a hit band of width border on both sides, extended by border past the ends so
     * that corners overlap. For x 0, w 100 and border 4, the left band spans cx -4..4 and the
     * right band spans 96..104.
     */
    private static class BorderedRectArea {
        private final double x, y, w, h, border;
        public BorderedRectArea(double x, double y, double w, double h, double borderSize) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.border = borderSize;
        }
        boolean isInTopBorder(double cx, double cy) {
            return x - border <= cx && x + w + border >= cx && y - border <= cy && y + border >= cy;
        }
        boolean isInLeftBorder(double cx, double cy) {
            return x - border <= cx && x + border >= cx && y - border <= cy && y + h + border >= cy;
        }
        boolean isInRightBorder(double cx, double cy) {
            return x + w + border >= cx && x + w - border <= cx && y - border <= cy && y + h + border >= cy;
        }
        boolean isInBottomBorder(double cx, double cy) {
            return y + h + border >= cy && y + h - border <= cy && x - border <= cx && x + w + border >= cx;
        }
    }

}
