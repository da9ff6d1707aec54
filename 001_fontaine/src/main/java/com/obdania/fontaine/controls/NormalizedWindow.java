/*
 * Builds an undecorated window frame as a StackPane: a title strip of status buttons (menu popup,
 * minimize, maximize/restore, close) sits above a body area that mirrors the content list, and a
 * snackbar shows toasts over both. The constructor wires the containers, the drag and resize
 * handlers and the buttons against the stage held by GUIState. Each layoutChildren pass rebuilds
 * the strip's children from the visibility flags and the custom status nodes, anchors the buttons
 * from right to left, and raises the resize handler's minimum size. Title and always-on-top
 * changes reach the stage only while this window is the scene root, and afterViewShown pushes
 * their current values and default tooltips once the view is shown.
 */
package com.obdania.fontaine.controls;

import com.obdania.fontaine.controls.toast.JFXSnackbar;
import com.obdania.fontaine.controls.toast.ToastSnackbarLayout;
import com.obdania.fontaine.events.DragWindowHandler;
import com.obdania.fontaine.events.ResizeWindowHandler;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXListCell;
import com.jfoenix.controls.JFXPopup;
import com.jfoenix.svg.SVGGlyph;

import de.felixroske.jfxsupport.AbstractFxmlView;
import de.felixroske.jfxsupport.GUIState;
import de.felixroske.jfxsupport.SceneListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.beans.DefaultProperty;
import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.css.PseudoClass;
import javafx.scene.Node;
import javafx.scene.control.ListView;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.PopupWindow;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

/**
 * FXML children placed inside this element go to getContent, whose listener copies them into the
 * body container.
 */
@DefaultProperty("content")
public class NormalizedWindow extends StackPane implements SceneListener, ResourceBundleAware {
    /**
     * Side length in pixels of the unmanaged badge, used both as its minimum size and as its
     * explicit size on every layout pass.
     */
    private static final int BADGE_SIZE = 8;

    private AnchorPane mainContainer;
    private AnchorPane statusButtonContainer;
    private AnchorPane contentContainer;

    private JFXButton btnMax;
    private JFXButton btnClose;
    private JFXButton btnMin;
    private JFXButton btnPop;
    private JFXPopup jfxPopup;

    private ResizeWindowHandler resizeWindowHandler;
    private DragWindowHandler dragWindowHandler;

    /**
     * Horizontal gap added between neighbouring buttons when layoutChildren chains their right
     * anchors.
     */
    private final double statusSpacing = 3D;

    private final JFXSnackbar snackbar;
    /**
     * Small marker drawn over the popup button; it is hidden at construction and toggled by
     * setPopBadgeVisible.
     */
    private final StackPane badge = new StackPane();

    /**
     * Stays null until setBundle receives a present Optional; every tooltip lookup checks it
     * first, so without a bundle the buttons get no tooltips.
     */
    private ResourceBundle resourceBundle;

    private final BooleanProperty popupVisible = new SimpleBooleanProperty(true);
    private final BooleanProperty minVisible = new SimpleBooleanProperty(true);
    private final BooleanProperty maxVisible = new SimpleBooleanProperty(true);
    private final ObjectProperty<Region> popup = new SimpleObjectProperty<>();
    private final ObservableList<Node> content = FXCollections.observableArrayList();
    private final ObservableList<Node> status = FXCollections.observableArrayList();
    /**
     * Icon width and height in pixels for the status glyphs; changing it rebuilds all glyphs and
     * also shifts the popup's vertical offset.
     */
    private final DoubleProperty statusSize = new SimpleDoubleProperty(10D);
    private final StringProperty title = new SimpleStringProperty();
    private final BooleanProperty alwaysOnTop = new SimpleBooleanProperty(false);
    /**
     * When true, buttons whose flag is off stay in the strip but disabled; when false they are
     * left out of the strip entirely.
     */
    private final BooleanProperty disabledStatusVisible = new SimpleBooleanProperty(true);

    public NormalizedWindow() {
        constructContainers();
        constructStatusButton();

        // The scene-root check keeps a window that isn't the current root from renaming the stage
        // while another view is shown.
        titleProperty().addListener((observable, oldValue, newValue) -> {
            if (GUIState.getScene() != null && GUIState.getScene().getRoot() == this) {
                GUIState.getStage().setTitle(newValue);
            }
        });

        alwaysOnTopProperty().addListener((observable, oldValue, newValue) -> {
            if (GUIState.getScene() != null && GUIState.getScene().getRoot() == this) {
                GUIState.getStage().setAlwaysOnTop(newValue);
            }
        });

        // the snackbar is attached to the main container
        snackbar = new JFXSnackbar(mainContainer);
        // The snackbar is created only after constructContainers, because it needs the main
        // container to exist; toasts start at the top until switchToastPosition moves them.
        snackbar.setPosition(JFXSnackbar.ToastPosition.TOP);
    }

    /**
     * Hides the popup only when it has content and is showing, so repeated or early calls do
     * nothing.
     */
    public void closePopup() {
        // use showing to determine whether it could be closed
        if (jfxPopup != null && jfxPopup.getPopupContent() != null && jfxPopup.isShowing()) {
            jfxPopup.hide();
        }
    }

    /**
     * Opens the popup at the popup button, aligned top-right, with a horizontal offset of 50 and a
     * vertical offset of 12 plus the status size, so 22 with the default size of 10. Does nothing
     * while already showing, or before setPopup has supplied content.
     */
    public void openPopup() {
        if (jfxPopup != null && jfxPopup.getPopupContent() != null && !jfxPopup.isShowing()) {
            jfxPopup.show(btnPop, JFXPopup.PopupVPosition.TOP, JFXPopup.PopupHPosition.RIGHT, 50, 12 + statusSizeProperty().get());
        }
    }

    public void setPopBadgeVisible(boolean visible) {
        badge.setVisible(visible);
    }

    public boolean isPopBadgeVisible() {
        return badge.isVisible();
    }

    /**
     * The default-duration overloads of all three toast kinds use five seconds.
     */
    public void toast(String message) {
        toast(message, Duration.seconds(5D));
    }

    public void toast(String message, javafx.util.Duration duration) {
        showToast(new JFXSnackbar.SnackbarEvent(new ToastSnackbarLayout(message), duration, message, null), ToastType.NORMAL);
    }

    public void toastError(String message) {
        toastError(message, Duration.seconds(5D));
    }

    /**
     * When the measured text is at least as wide as the main container, a line break is inserted
     * after each ". ", ", " and full-width comma, and the broken text replaces both the layout
     * text and the event message. Example: an overflowing "Saved. Retry, later" becomes three
     * lines.
     */
    public void toastError(String message, javafx.util.Duration duration) {
        // the toast will be adjusted with respect parent window
        ToastSnackbarLayout layout = new ToastSnackbarLayout(message);
        if (layout.calcTextWidth() >= mainContainer.getWidth()) {
            message = message.replace(". ", ".\n")
                    .replace(", ", ",\n").replace("，", "，\n");
            layout.setToast(message);
        }
        showToast(new JFXSnackbar.SnackbarEvent(layout, duration, message, null), ToastType.ERROR);
    }

    public void toastSuccess(String message) {
        toastSuccess(message, Duration.seconds(5D));
    }

    public void toastSuccess(String message, Duration duration) {
        showToast(new JFXSnackbar.SnackbarEvent(new ToastSnackbarLayout(message), duration, message, null), ToastType.SUCCESS);
    }

    /**
     * Suppression is held by the snackbar and lasts until enableToast clears it.
     */
    public void suppressToast() {
        this.snackbar.setSuppress(true);
    }

    public void suppressToast(java.time.Duration duration) {
        this.snackbar.suppressBefore(duration);
    }

    public void enableToast() {
        this.snackbar.setSuppress(false);
    }

    public void switchToastPosition(JFXSnackbar.ToastPosition position) {
        snackbar.setPosition(position);
    }

    /**
     * Assembles the frame: the main container holds the status strip on top and the body below,
     * then drag, resize and maximize handling are hooked to the stage from GUIState.
     */
    private void constructContainers() {
        getStyleClass().addAll("window", "shadow");
        mainContainer = new AnchorPane();
        mainContainer.getStyleClass().add("window-content");
        statusButtonContainer = new AnchorPane();
        statusButtonContainer.getStyleClass().add("window-status");
        contentContainer = new AnchorPane();
        contentContainer.getStyleClass().add("window-body");

        AnchorPane.setTopAnchor(statusButtonContainer, 0D);
        AnchorPane.setLeftAnchor(statusButtonContainer, 0D);
        AnchorPane.setRightAnchor(statusButtonContainer, 0D);

        // The strip hasn't been laid out yet, so its height is still zero here; the height
        // listener below moves the body down once the real height is known.
        AnchorPane.setTopAnchor(contentContainer, statusButtonContainer.getHeight());
        AnchorPane.setLeftAnchor(contentContainer, 0D);
        AnchorPane.setRightAnchor(contentContainer, 0D);
        AnchorPane.setBottomAnchor(contentContainer, 0D);

        statusButtonContainer.heightProperty().addListener((observable, oldValue, newValue) ->
                AnchorPane.setTopAnchor(contentContainer, newValue.doubleValue()));
        mainContainer.getChildren().addAll(statusButtonContainer, contentContainer);
        this.getChildren().setAll(mainContainer);
        // Keeps the strip, with its drag handler and buttons, above the body in z-order.
        statusButtonContainer.toFront();

        // content nodes are mirrored into the body container
        getContent().addListener((ListChangeListener<? super Node>) c -> contentContainer.getChildren().setAll(c.getList()));
        // The handlers receive whatever stage GUIState holds at construction time. Dragging is
        // attached only to the strip, while resizing uses event filters on the whole window so it
        // sees mouse events before any child can consume them.
        dragWindowHandler = new DragWindowHandler(GUIState.getStage());
        resizeWindowHandler = new ResizeWindowHandler(GUIState.getStage());

        statusButtonContainer.setOnMousePressed(dragWindowHandler);
        statusButtonContainer.setOnMouseDragged(dragWindowHandler);
        addEventFilter(MouseEvent.MOUSE_MOVED, resizeWindowHandler);
        addEventFilter(MouseEvent.MOUSE_DRAGGED, resizeWindowHandler);
        addEventFilter(MouseEvent.MOUSE_PRESSED, resizeWindowHandler);

        // At this point the minimum sizes are still Region's USE_COMPUTED_SIZE default;
        // layoutChildren later raises the handler's limits to real values.
        resizeWindowHandler.setMinHeight(getMinHeight());
        resizeWindowHandler.setMinWidth(getMinWidth());
        // Resizing is enabled only while the maximize flag is on; layoutChildren sets the same
        // value again on every pass.
        maxVisibleProperty().addListener((observable, oldValue, newValue) ->
                resizeWindowHandler.setEnable(newValue));
        // The shadow style class is dropped while maximized and restored otherwise; the contains
        // checks prevent a duplicate add or remove, and the change is deferred with runLater.
        GUIState.getStage().maximizedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue && getStyleClass().contains("shadow")) {
                Platform.runLater(() -> getStyleClass().remove("shadow"));
            } else if (!newValue && !getStyleClass().contains("shadow")) {
                Platform.runLater(() -> getStyleClass().add("shadow"));
            }
        });
    }

    /**
     * Creates the four status buttons and the popup and wires their actions; the glyphs are built
     * once here and rebuilt by the statusSize listener whenever the size changes.
     */
    private void constructStatusButton() {
        btnPop = new JFXButton();
        btnPop.getStyleClass().add("status-button");
        btnClose = new JFXButton();
        btnClose.getStyleClass().add("status-button");
        btnMin = new JFXButton();
        btnMin.getStyleClass().add("status-button");
        btnMax = new JFXButton();
        btnMax.getStyleClass().add("status-button");

        jfxPopup = new JFXPopup();
        jfxPopup.getStyleClass().add("status-menu");
        jfxPopup.setAnchorLocation(PopupWindow.AnchorLocation.CONTENT_TOP_LEFT);

        // Each new popup region becomes the popup content; a ListView also gets cells that move
        // list focus to whichever cell the mouse hovers.
        popupProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue instanceof ListView) {
                ((ListView<?>) newValue).setCellFactory(listView -> {
                    JFXListCell cell = new JFXListCell();
                    cell.hoverProperty().addListener((hoverObservable, oldHover, newHover) -> {
                        if (newHover) {
                            int index = cell.getIndex();
                            listView.getFocusModel().focus(index);
                        }
                    });
                    return cell;
                });
            }
            jfxPopup.setPopupContent(newValue);
        });

        // Clearing the list selection on hide means the next opening starts with nothing selected.
        jfxPopup.setOnHidden((event) -> {
            if (jfxPopup.getPopupContent() instanceof ListView) {
                ListView<?> view = (ListView<?>) jfxPopup.getPopupContent();
                view.getSelectionModel().clearSelection();
            }
        });

        btnPop.setUserData(jfxPopup);
        btnPop.setOnAction(event -> openPopup());
        // Close does not close the stage directly: it fires a WINDOW_CLOSE_REQUEST event through
        // this node's event path, so handlers of that event can react.
        btnClose.setOnAction(event -> fireEvent(new WindowEvent(GUIState.getStage(), WindowEvent.WINDOW_CLOSE_REQUEST)));
        btnMin.setOnAction(event -> GUIState.getStage().setIconified(true));
        // btnMax's user data holds a supplier that sets the icon and tooltip to match the
        // maximized state. Calling it on every change keeps the button correct even when the stage
        // is maximized by other means. The Optional skips the call while the user data is unset,
        // and the returned glyph is ignored.
        GUIState.getStage().maximizedProperty().addListener((InvalidationListener) observable ->
                Optional.ofNullable((Supplier<SVGGlyph>) btnMax.getUserData()).map(Supplier::get));

        statusSizeProperty().addListener((observable, oldValue, newValue) -> {
            constructStatusContainerChildren();
        });
        constructStatusContainerChildren();
        badge.setVisible(false);
    }

    /**
     * Called once at construction and again on each statusSize change, so every call makes fresh
     * glyphs at the current size and rebinds the badge. With size 10, the popup glyph is 10 by
     * 5.5, minus is 10 by 2, and the others are 10 by 10.
     */
    private void constructStatusContainerChildren() {
        Color iconColor = Color.valueOf("#CDCDCD");
        double iconHeight = statusSizeProperty().get();
        double iconWidth = statusSizeProperty().get();
        double iconLineWidth = 2D;
        SVGGlyph pop = new SVGGlyph(0, "POPUP", "M624.915 454.248c8.331-8.33 21.839-8.33 30.17 0 8.331 8.332 8.331 21.84 0 30.17l-128 128c-8.331 8.331-21.839 8.331-30.17 0l-128-128c-8.331-8.33-8.331-21.838 0-30.17 8.331-8.33 21.839-8.33 30.17 0L512 567.163l112.915-112.915z", iconColor);
        pop.setSize(iconWidth, iconHeight * 0.55D);

        SVGGlyph minus = new SVGGlyph(0, "MINUS", "M804.571 420.571v109.714q0 22.857-16 38.857t-38.857 16h-694.857q-22.857 0-38.857-16t-16-38.857v-109.714q0-22.857 16-38.857t38.857-16h694.857q22.857 0 38.857 16t16 38.857z", iconColor);
        minus.setSize(iconWidth, 2D);

        SVGGlyph resizeMax = new SVGGlyph(0, "RESIZE_MAX", "M726 810v-596h-428v596h428zM726 44q34 0 59 25t25 59v768q0 34-25 60t-59 26h-428q-34 0-59-26t-25-60v-768q0-34 25-60t59-26z", iconColor);
        resizeMax.setSize(iconWidth, iconHeight);

        SVGGlyph resizeMin = new SVGGlyph(0, "RESIZE_MIN", "M80.842 943.158v-377.264h565.894v377.264h-565.894zM0 404.21v619.79h727.578v-619.79h-727.578zM377.264 161.684h565.894v377.264h-134.736v80.842h215.578v-619.79h-727.578v323.37h80.842v-161.686z", iconColor);
        resizeMin.setSize(iconWidth, iconHeight);

        SVGGlyph close = new SVGGlyph(0, "CLOSE", "M810 274l-238 238 238 238-60 60-238-238-238 238-60-60 238-238-238-238 60-60 238 238 238-238z", iconColor);
        close.setSize(iconWidth, iconHeight);

        Color ripplerColor = Color.valueOf("#EEEEEE");
        btnPop.setGraphic(pop);
        btnPop.setRipplerFill(ripplerColor);
        btnClose.setGraphic(close);
        btnClose.setRipplerFill(ripplerColor);
        btnMin.setGraphic(minus);
        btnMin.setRipplerFill(ripplerColor);
        btnMax.setRipplerFill(ripplerColor);

        btnMax.setGraphic(resizeMax);
        // The supplier captures this call's resizeMin and resizeMax, so after a rebuild it
        // switches between the new glyphs. It chooses by the stage's current state, so calling it
        // twice gives the same result.
        btnMax.setUserData((Supplier<SVGGlyph>) () -> {
            Stage stage = GUIState.getStage();
            if (stage.isMaximized()) {
                btnMax.setGraphic(resizeMin);
                if (resourceBundle != null)
                    btnMax.setTooltip(new Tooltip(resourceBundle.getString("txt.tip.normal")));
                return resizeMin;
            } else {
                btnMax.setGraphic(resizeMax);
                if (resourceBundle != null)
                    btnMax.setTooltip(new Tooltip(resourceBundle.getString("txt.tip.max")));
                return resizeMax;
            }
        });
        // Toggles maximize and then refreshes the icon and tooltip; the maximized listener also
        // calls the same supplier, which ends in the same state.
        btnMax.setOnAction(event -> {
            Stage stage = GUIState.getStage();
            stage.setMaximized(!stage.isMaximized());
            ((Supplier<SVGGlyph>) btnMax.getUserData()).get();
        });

        badge.setMinSize(BADGE_SIZE, BADGE_SIZE);
        // The badge is unmanaged, so layout ignores it; its position is bound to the popup
        // button's top-left corner. With a width of 8 it sits 1.6 pixels right of and 4 pixels
        // above that corner.
        badge.layoutXProperty().bind(btnPop.layoutXProperty().add(badge.widthProperty().divide(5)));
        badge.layoutYProperty().bind(btnPop.layoutYProperty().subtract(badge.widthProperty().divide(2)));
        badge.setManaged(false);
        badge.getStyleClass().add("status-badge");
    }

    /**
     * A snackbar width below 1 means no width has been set yet, so the container's current width
     * is used; layoutChildren also refreshes it on every pass. The type's style class is applied
     * to the event as a CSS pseudo-class, and NORMAL has none.
     */
    private void showToast(JFXSnackbar.SnackbarEvent event, ToastType type) {
        if (this.snackbar.getPrefWidth() < 1) {
            this.snackbar.setPrefWidth(mainContainer.getWidth());
        }
        if (type != null && type.styleClass != null) {
            event.setPseudoClass(PseudoClass.getPseudoClass(type.styleClass));
        }
        this.snackbar.fireEvent(event);
    }

    /**
     * Rebuilds the status strip from scratch on every layout pass, because the visibility flags
     * and the custom status nodes are read here rather than listened to.
     */
    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        List<Node> status = new ArrayList<>();
        double minWidth = 0D;
        List<Node> systemStatus = new ArrayList<>();
        // With disabledStatusVisible on, all three optional buttons appear in the order max, min,
        // pop, and the flags only disable them; with it off, a false flag drops its button.
        if (isDisabledStatusVisible()) {
            systemStatus.add(btnMax);
            systemStatus.add(btnMin);
            systemStatus.add(btnPop);
            btnMin.setDisable(!isMinVisible());
            btnMax.setDisable(!isMaxVisible());
            btnPop.setDisable(!isPopupVisible());
        } else {
            if (isMaxVisible()) systemStatus.add(btnMax);
            if (isMinVisible()) systemStatus.add(btnMin);
            if (isPopupVisible()) systemStatus.add(btnPop);
        }

        AnchorPane.setTopAnchor(btnClose, 0D);
        AnchorPane.setRightAnchor(btnClose, 0D);
        // Buttons are placed right to left, starting from close at anchor 0: each right anchor is
        // the previous anchor plus the previous preferred width plus the spacing. Example with
        // 30-pixel buttons: max at 33, min at 66, pop at 99.
        Node preBtn = btnClose;
        for (Node btn : systemStatus) {
            AnchorPane.setTopAnchor(btn, 0D);
            AnchorPane.setRightAnchor(btn, statusSpacing + AnchorPane.getRightAnchor(preBtn) + preBtn.prefWidth(-1));
            preBtn = btn;
        }

        // The leftmost system button's anchor plus its width plus spacing gives the width taken by
        // the buttons; in the example above, 99 + 30 + 3 = 132. Custom status nodes then add their
        // preferred widths.
        if (!systemStatus.isEmpty()) {
            Node lastBtn = systemStatus.get(systemStatus.size() - 1);
            minWidth += AnchorPane.getRightAnchor(lastBtn) + lastBtn.prefWidth(-1) + statusSpacing;

        }
        if (!getStatus().isEmpty()) {
            for (Node n : getStatus()) {
                minWidth += n.prefWidth(-1);
                status.add(n);
            }
        }

        // Children go in this order: custom nodes, system buttons, close, badge; the badge comes
        // last so it is drawn above the popup button.
        status.addAll(systemStatus);
        status.add(btnClose);
        status.add(badge);
        statusButtonContainer.getChildren().setAll(status);
        // The strip's minimum width is the larger of its own preferred width and the summed width.
        minWidth = Math.max(statusButtonContainer.prefWidth(-1), minWidth);
        statusButtonContainer.setMinWidth(minWidth);

        resizeWindowHandler.setEnable(isMaxVisible());
        resizeWindowHandler.setPadding(getPadding());
        badge.resize(BADGE_SIZE, BADGE_SIZE);

        // The resize handler's limits only grow, never shrink. Horizontal padding is counted
        // twice, so with 10 pixels on each side and a 132-pixel strip the minimum is 172; the
        // vertical minimum adds three times the top-plus-bottom padding to getMinHeight.
        minWidth = Math.max(getMinWidth(), minWidth) + (getPadding().getLeft() + getPadding().getRight()) * 2;
        if (resizeWindowHandler.getMinWidth() < minWidth) {
            resizeWindowHandler.setMinWidth(minWidth);
        }
        double minHeight = getMinHeight() + (getPadding().getTop() + getPadding().getBottom()) * 3;
        if (resizeWindowHandler.getMinHeight() < minHeight) {
            resizeWindowHandler.setMinHeight(minHeight);
        }
        // Keeps toasts as wide as the main container after every layout pass.
        this.snackbar.setPrefWidth(mainContainer.getWidth());
        // While the popup is open, its anchor is moved to the popup button's right edge in screen
        // coordinates, so it follows layout changes.
        if (jfxPopup.isShowing()) {
            double popX = btnPop.localToScreen(btnPop.getWidth(), 0).getX();
            jfxPopup.setAnchorX(popX);
        }
    }

    @Override
    public void afterViewShown(AbstractFxmlView view, Stage stage) {
        stage.setTitle(getTitle());
        stage.setAlwaysOnTop(isAlwaysOnTop());
        if (resourceBundle != null) {
            if (btnMax.getTooltip() == null) {
                btnMax.setTooltip(new Tooltip(resourceBundle.getString("txt.tip.max")));
            }
            if (btnMin.getTooltip() == null) {
                btnMin.setTooltip(new Tooltip(resourceBundle.getString("txt.tip.min")));
            }
            if (btnClose.getTooltip() == null) {
                btnClose.setTooltip(new Tooltip(resourceBundle.getString("txt.tip.close")));
            }
            if (btnPop.getTooltip() == null) {
                btnPop.setTooltip(new Tooltip(resourceBundle.getString("txt.tip.menu")));
            }
        }
    }

    public boolean isPopupVisible() {
        return popupVisible.get();
    }

    public BooleanProperty popupVisibleProperty() {
        return popupVisible;
    }

    public void setPopupVisible(boolean popupVisible) {
        this.popupVisible.set(popupVisible);
    }

    public boolean isMinVisible() {
        return minVisible.get();
    }

    public BooleanProperty minVisibleProperty() {
        return minVisible;
    }

    public void setMinVisible(boolean minVisible) {
        this.minVisible.set(minVisible);
    }

    public boolean isMaxVisible() {
        return maxVisible.get();
    }

    public BooleanProperty maxVisibleProperty() {
        return maxVisible;
    }

    public void setMaxVisible(boolean maxVisible) {
        this.maxVisible.set(maxVisible);
    }

    public Region getPopup() {
        return popup.get();
    }

    public ObjectProperty<Region> popupProperty() {
        return popup;
    }

    public void setPopup(Region popup) {
        this.popup.set(popup);
    }

    /**
     * Appends rather than replaces, so repeated calls accumulate; the content listener then copies
     * the whole list into the body.
     */
    public void setContent(Node... nodes) {
        getContent().addAll(nodes);
    }

    public ObservableList<Node> getContent() {
        return content;
    }

    /**
     * Appends to the custom status nodes, which layoutChildren reads on each pass.
     */
    public void setStatus(Node... nodes) {
        getStatus().addAll(nodes);
    }

    public ObservableList<Node> getStatus() {
        return status;
    }

    public double getStatusSize() {
        return statusSize.get();
    }

    public DoubleProperty statusSizeProperty() {
        return statusSize;
    }

    public void setStatusSize(double statusSize) {
        this.statusSize.set(statusSize);
    }

    public String getTitle() {
        return title.get();
    }

    public StringProperty titleProperty() {
        return title;
    }

    public void setTitle(String title) {
        this.title.set(title);
    }

    public boolean isAlwaysOnTop() {
        return alwaysOnTop.get();
    }

    public BooleanProperty alwaysOnTopProperty() {
        return alwaysOnTop;
    }

    public void setAlwaysOnTop(boolean alwaysOnTop) {
        this.alwaysOnTop.set(alwaysOnTop);
    }

    public boolean isDisabledStatusVisible() {
        return disabledStatusVisible.get();
    }

    public BooleanProperty disabledStatusVisibleProperty() {
        return disabledStatusVisible;
    }

    public void setDisabledStatusVisible(boolean disabledStatusVisible) {
        this.disabledStatusVisible.set(disabledStatusVisible);
    }

    @Override
    public void setBundle(Optional<ResourceBundle> resourceBundle) {
        if (resourceBundle != null && resourceBundle.isPresent()) {
            this.resourceBundle = resourceBundle.get();
        }
    }

    /**
     * Maps each toast kind to the pseudo-class name that showToast applies; NORMAL maps to none.
     */
    private enum ToastType {
        NORMAL(null), SUCCESS("success"), ERROR("error");

        private final String styleClass;

        ToastType(String styleClass) {
            this.styleClass = styleClass;
        }
    }
}
