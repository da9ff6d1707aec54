/*
 * Static UI helpers shared by the views. The Spring context stored by initialize is required by
 * every method that fetches beans, so initialize must run first; GUIApplication calls it from
 * beforeInitialView. The class opens views and dialogs and records the last shown view, which
 * changeLocale reopens and printError uses to choose its alert style. It also fits table columns
 * through a reflective call into a JavaFX skin class and builds JFoenix confirmation alerts
 * through AlertDialogBuilder. The default uncaught-exception handler installed here logs each
 * error and shows at most one error alert at a time.
 */
package com.obdania.fontaine;

import com.obdania.fontaine.config.CurrentSettings;
import com.obdania.fontaine.constant.ViewPanel;
import com.obdania.fontaine.controls.cells.CheckBoxTableCellFactory;
import com.obdania.fontaine.controls.cells.ParentSvgTableCellFactory;
import com.obdania.fontaine.framework.Action;
import com.jfoenix.controls.JFXAlert;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDialogLayout;
import com.jfoenix.svg.SVGGlyph;
import com.sun.javafx.scene.control.TableColumnBaseHelper;
import com.sun.javafx.util.Utils;

import de.felixroske.jfxsupport.AbstractFxmlView;
import de.felixroske.jfxsupport.GUIState;
import de.felixroske.jfxsupport.SceneListener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.skin.TableColumnHeader;
import javafx.scene.control.skin.TableViewSkinBase;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

public class GUIUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(GUIUtils.class);

    private static volatile ConfigurableApplicationContext applicationContext;
    /**
     * Set only by showView. changeLocale reopens this view, and printError uses it to choose
     * between the styled and the plain alert.
     */
    private static Class<? extends AbstractFxmlView> lastShowView;
    public static volatile ViewPanel currentPanel = ViewPanel.NONE;

    /**
     * an empty InvalidationListener do nothing.
     */
    private static final InvalidationListener emptyInvalidationListener = o -> {};
    /**
     * Looked up once at class load; it stays null when TableColumnHeader has no such declared
     * method.
     */
    private static Method columnToFitMethod;

    static {
        try {
            columnToFitMethod = TableColumnHeader.class.
                    getDeclaredMethod("resizeColumnToFitContent", TableView.class, TableColumn.class, TableViewSkinBase.class, int.class);
            columnToFitMethod.setAccessible(true);
        } catch (NoSuchMethodException ignored) {}
    }

    /**
     * Synchronized with a null check, so only the first call stores a context, reads the settings
     * and installs the error handler; later calls are ignored.
     */
    static synchronized void initialize(ConfigurableApplicationContext applicationContext) {
        if(GUIUtils.applicationContext==null) {
            GUIUtils.applicationContext = applicationContext;

            // read current settings
            CurrentSettings settings = GUIUtils.applicationContext.getBean(CurrentSettings.class);

            //--- read default language
            if (StringUtils.hasText(settings.getLanguage())){
                // Accepts BCP 47 tags, e.g. "fr-CA" becomes French (Canada); the new default
                // affects bundles loaded after this point.
                Locale locale = Locale.forLanguageTag(settings.getLanguage());
                Locale.setDefault(locale);
                LOGGER.info("Setting current language to: {}. [from settings]", locale);
            }

            // add global error handler.
            Thread.setDefaultUncaughtExceptionHandler(GUIUtils::printError);
        }
    }

    /**
     * Disable the TextInput register pure whitespace.
     * @param control the control need to set this feature.
     */
    public static void blankInputNotAllow(TextInputControl control){
        // Only inserted text is checked, so deletions pass unchanged. Pasting " a b " inserts "a
        // b". Typing a single space is a pure-whitespace insert and is refused, because returning
        // null vetoes the change.
        UnaryOperator<TextFormatter.Change> filterWhitespace = change -> {
            String input = change.getText();
            if (input!=null && !input.isEmpty()) {
                String txt = input.trim();
                if(txt.isEmpty()){ // that is a pure whitespace.
                    return null;
                }else if(txt.length()<input.length()){ // has whitespace
                    change.setText(txt);
                }
            }
            return change ;
        } ;
        control.setTextFormatter(new TextFormatter<>(filterWhitespace));
    }

    /**
     * This method will block the current thread until the runnable task complete. up to 10 second.
     *
     * @param runnable action.
     */
    public static void doWithUIThreadAndWait(Runnable runnable){
        // The call must not be made on the FX application thread: the queued task could only run
        // after this method returns, so the call would simply wait out the full 10 seconds.
        final CountDownLatch latch = new CountDownLatch(1);
        Platform.runLater(() -> {
            try {
                // run the task, then release the latch
                runnable.run();
            } finally {
                latch.countDown();
            }
        });

        try {
            // Returns after the timeout or an interrupt even if the task has not finished, and
            // gives the caller no sign of which happened.
            latch.await(10L, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
    }

    public static <T> Dialog<T> showDialog(
            final Class<? extends AbstractFxmlView> dialogView) {
        // Escape closes the dialog by default.
        return showDialog(dialogView, true);
    }

    /**
     * Show a Dialog with default modality and type.
     * @param dialogView the view create the dialog.
     * @param escClose allow press "ESC" to close the dialog.
     * @param <T> var type.
     * @return a Dialog instance which has already show up.
     */
    public static <T> Dialog<T> showDialog(
            final Class<? extends AbstractFxmlView> dialogView, boolean escClose) {
        AbstractFxmlView view = applicationContext.getBean(dialogView);
        // A view whose root is a JFXDialogLayout becomes an application-modal JFXAlert overlaid on
        // the main stage, where clicking the overlay does not close it. Any other root goes into a
        // plain Dialog that is window-modal, owned by the main stage and copies its style.
        boolean modal = view.getView() instanceof JFXDialogLayout;
        Node layout = view.getView();
        Dialog<T> dialog;
        Stage stage = GUIState.getStage();
        if (modal) {
            final JFXAlert<T> jfxAlert = new JFXAlert<>(stage);
            jfxAlert.setOverlayClose(false);
            jfxAlert.setContent(layout);
            jfxAlert.initModality(Modality.APPLICATION_MODAL);
            jfxAlert.setHideOnEscape(escClose);
            dialog = jfxAlert;
        } else {
            final Dialog<T> jfxDialog = new Dialog<>();
            jfxDialog.initModality(Modality.WINDOW_MODAL);
            jfxDialog.initStyle(stage.getStyle());
            jfxDialog.getDialogPane().setContent(layout);
            jfxDialog.initOwner(stage);
            dialog = jfxDialog;
        }
        Object presenter = view.getPresenter();
        // The presenter's SceneListener hooks run before and after show, which does not block, so
        // the returned dialog is already visible.
        if(presenter instanceof SceneListener) {
            SceneListener init = (SceneListener)presenter;
            init.afterViewLoad(view, GUIState.getStage());
        }
        dialog.show();
        if(presenter instanceof SceneListener) {
            SceneListener init = (SceneListener)presenter;
            init.afterViewShown(view, GUIState.getStage());
        }
        return dialog;
    }

    public static void showView(
            final Class<? extends AbstractFxmlView> newView) {
        showView(newView, false);
    }

    public static void showView(
            final Class<? extends AbstractFxmlView> newView, boolean center){
        // Delegates to the framework's static showView, then records the view so changeLocale can
        // reopen it, and resizes the stage to the new scene's preferred size.
        GUIApplication.showView(newView);
        lastShowView = newView;
        GUIState.getStage().sizeToScene();
        if(center) {
            GUIState.getStage().centerOnScreen();
        }
    }

    public static void changeLocale(Locale locale){
        Locale.setDefault(locale);
        // Republishing the refresh event lets context listeners reload under the new default
        // locale before the view is shown again.
        applicationContext.publishEvent(new ContextRefreshedEvent(applicationContext));
        GUIState.getScene().getWindow().hide();
        if(null!=GUIUtils.getLastShowView()) {
            GUIUtils.showView(GUIUtils.getLastShowView());
        }else{
            // No view has been shown through this class yet, so the framework's start view is
            // opened instead.
            GUIApplication.showStartView();
        }
    }


    /**
     * Sets the confirm and cancel texts from the bundle keys "txt.confirm" and "txt.cancel"; a
     * title still has to be given with withTitle, or showAndWait fails its assertion.
     */
    public static AlertDialogBuilder startBuildAlert(ResourceBundle resourceBundle) {
        return new AlertDialogBuilder(resourceBundle);
    }

    /**
     * The confirm and cancel texts are left unset here, so showAndWait falls back to "Confirm" and
     * "Close".
     */
    public static AlertDialogBuilder startBuildAlert(String title){
        return new AlertDialogBuilder(title);
    }


    /**
     * resize Table view columns.
     * @param table a tableview.
     * @param onlyOnce only once try resize column. true means only resize once.
     */
    public static void resizeTable(TableView<?> table,boolean onlyOnce) {
        // Starts with a 20-pixel reserve. When the table has more than one column and the first
        // uses CheckBoxTableCellFactory, that column keeps its width, is added to the used width
        // and is skipped in both passes.
        double costWidth = 20D;
        ObservableList<? extends TableColumn<?, ?>> columns = table.getColumns();
        int columnSize = columns.size();
        int minExcludeIndex = -1;
        if(null!=table.getSkin()) {
            double maxWidth = table.getWidth();
            // Without a skin the fitting pass is skipped, and only the 20-pixel reserve counts as
            // used width.
            if(columns.size()>1) {
                 TableColumn<?, ?> tableColumn = columns.get(0);
                 if(tableColumn.getCellFactory() instanceof CheckBoxTableCellFactory){
                     costWidth += tableColumn.getPrefWidth();
                     minExcludeIndex ++;
                 }
            }
            // Columns are fitted from the last one backwards. ParentSvgTableCellFactory columns
            // keep their preferred width, and the pass stops after the first fitted column when
            // onlyOnce is set, or once the used width reaches the table width.
            for (int i = columnSize-1; i > minExcludeIndex; i--) {
                TableColumn<?, ?> column = columns.get(i);
                try {
                    if(column.getCellFactory() instanceof ParentSvgTableCellFactory) {
                        costWidth += column.getPrefWidth();
                    }else {
                        // A reflective failure on one column is ignored and the loop moves on to
                        // the next.
                        columnToFitMethod.invoke(new TableColumnHeader(column), table, column, table.getSkin(), 5);
                        costWidth += column.getPrefWidth();
                        if (onlyOnce || costWidth >= maxWidth) {
                            break;
                        }
                    }
                } catch (IllegalAccessException | InvocationTargetException ignored) {}
            }
        }
        double remainWidth = table.getWidth() - costWidth;
        // The remaining width is shared out only when it is more than one pixel per column.
        if ((int)remainWidth > table.getColumns().size()) { // still has enough room.
            int leftColumns = columnSize - (minExcludeIndex + 1);
            // For example, a table 620 wide with three 100-wide columns leaves 620-20-300=300, so
            // extWidth=100. If the first column has a max width of 150, its excess 50 is split
            // over the 2 remaining columns, giving widths of 150, 225 and 225.
            double extWidth = remainWidth/leftColumns;
            for (int i = minExcludeIndex+1; i < columnSize; i++) {
                TableColumn<?, ?> column = columns.get(i);
                leftColumns--;
                if(column.getCellFactory() instanceof ParentSvgTableCellFactory) {
                    // An SVG column gets no extra width, and its share is spread over the columns
                    // still to come.
                    extWidth += (extWidth/leftColumns);
                }else {
                    double newWidth = column.getPrefWidth() + extWidth;
                    if (column.getMaxWidth() > 0 && column.getMaxWidth() < newWidth) {
                        double offsetWidth = newWidth - column.getMaxWidth();
                        extWidth += (offsetWidth / (leftColumns));
                        newWidth = column.getMaxWidth();
                    }
                    column.setPrefWidth(newWidth);
                    // The width property is read-only, so the internal helper sets it directly so
                    // the new width shows at once.
                    TableColumnBaseHelper.setWidth(column, newWidth);
                }
            }
        }
    }

    public static Class<? extends AbstractFxmlView> getLastShowView() {
        return lastShowView;
    }


    /**
     * Returns the {@link Screen} that contains the largest portion of the window.
     *
     * @return The {@link Screen} that contains the largest portion of the window.
     */
    public static Screen getWindowScreen() {
        Window window = GUIState.getStage();
        // Before the stage is placed, its bounds are NaN, so the primary screen is returned.
        if (! Double.isNaN(window.getX()) &&
                ! Double.isNaN(window.getY()) &&
                ! Double.isNaN(window.getWidth()) &&
                ! Double.isNaN(window.getHeight()))
        {
            return Utils.getScreenForRectangle(new Rectangle2D(window.getX(), window.getY(), window.getWidth(), window.getHeight()));
        }

        return Screen.getPrimary();
    }

    public static void attachEmptyListener(Observable observable) {
        // The same shared instance is used in both methods, so a removal matches the earlier
        // attach.
        observable.addListener(emptyInvalidationListener);
    }

    public static void removeEmptyListener(Observable observable) {
        observable.removeListener(emptyInvalidationListener);
    }


    /**
     * build the dialog layout for the given builder.
     */
    private static JFXDialogLayout dialogLayout(AlertDialogBuilder builder) {
        // Texts are bound to the builder's properties, so a StringProperty passed to withTitle or
        // withContent keeps the open dialog up to date.
        JFXDialogLayout layout = new JFXDialogLayout();

        // build heading
        AnchorPane heading = new AnchorPane();
        Label title = new Label();
        title.textProperty().bind(builder.title);
        title.getStyleClass().add("title");
        AnchorPane.setLeftAnchor(title, 0D);
        AnchorPane.setTopAnchor(title, 0D);
        AnchorPane.setBottomAnchor(title, 0D);
        //--- heading close button
        Button closeIco = null;
        // A close icon and a cancel button appear only when a cancel action was set; otherwise the
        // dialog has just the OK button.
        if(builder.cancelAction != null) {
            closeIco = new Button();
            SVGGlyph ico = new SVGGlyph("M810 274l-238 238 238 238-60 60-238-238-238 238-60-60 238-238-238-238 60-60 238 238 238-238z", Color.WHITE);
            ico.setSize(12D);
            closeIco.setGraphic(ico);
            closeIco.setTooltip(new Tooltip());
            closeIco.getTooltip().textProperty().bind(builder.cancel);
            AnchorPane.setRightAnchor(closeIco, 0D);
            AnchorPane.setTopAnchor(closeIco, 0D);
            heading.getChildren().setAll(title, closeIco);
        }else{
            heading.getChildren().setAll(title);
        }

        // build body
        javafx.scene.layout.VBox body = new javafx.scene.layout.VBox();
        body.setAlignment(Pos.CENTER);
        body.setMinHeight(80D);

        Label content = new Label();
        content.textProperty().bind(builder.content);
        body.getChildren().setAll(content);


        // build button
        JFXButton ok = new JFXButton();
        ok.textProperty().bind(builder.ok);
        ok.setButtonType(JFXButton.ButtonType.FLAT);
        ok.getStyleClass().add("border-button");
        // Setting a result on the open JFXAlert closes it and ends its showAndWait with that
        // button type.
        ok.setOnAction(event -> builder.alert.setResult(ButtonType.OK));

        layout.setHeading(heading);
        layout.setBody(body);
        // cancel
        if(closeIco != null) {
            JFXButton cancel = new JFXButton();
            cancel.textProperty().bind(builder.cancel);
            cancel.setButtonType(JFXButton.ButtonType.FLAT);
            cancel.getStyleClass().add("border-button");
            cancel.setOnAction(event -> builder.alert.setResult(ButtonType.CANCEL));
            // here to add cancel action for the head close button.
            closeIco.setOnAction(cancel.getOnAction());

            layout.setActions(ok,cancel);
        }else{
            layout.setActions(ok);
        }
        return layout;
    }

    /**
     * Lets only one error alert be open at a time; errors that arrive while it is open are only
     * logged. It is cleared on the FX thread once the alert closes.
     */
    private static volatile boolean suppressError = false;
    private static void printError(Thread t, Throwable e) {
        LOGGER.error("Error occur at thread: "+ t,e);
        if(!suppressError){
            suppressError = true;
            Platform.runLater(() -> {
                // After a view has been shown, the styled alert owned by the main stage is used;
                // before that, a plain JavaFX error Alert is shown.
                if (null != lastShowView) {
                    GUIUtils.startBuildAlert("Error Occurred")
                            .withContent("Oops! An error occurred.\nPlease contact your software vendor.\n\nError: " + e.getLocalizedMessage())
                            .showAndWait();
                    suppressError = false;
                }else{
                    Alert alert = new Alert(Alert.AlertType.ERROR,
                            "Oops! An error occurred.\nPlease contact your software vendor.\n\nError: " + e.getLocalizedMessage());
                    alert.showAndWait();
                    suppressError = false;
                }
            });
        }
    }

    /**
     * A fluent builder whose state is read by dialogLayout. The alert field is set in showAndWait
     * before the layout is built, so the button handlers can set its result.
     */
    public static class AlertDialogBuilder {
        private StringProperty title;
        private StringProperty content;
        private StringProperty ok;
        private StringProperty cancel;
        private Action okAction;
        private Action cancelAction;
        private JFXAlert<ButtonType> alert;
        /**
         * Resolved once when the class is initialised, then added to each dialog layout.
         */
        private static final String dialogCss = GUIUtils.class.getResource("/style/dialogs.css").toExternalForm();

        private AlertDialogBuilder(ResourceBundle resourceBundle){
            this.ok = new SimpleStringProperty(resourceBundle.getString("txt.confirm"));
            this.cancel = new SimpleStringProperty(resourceBundle.getString("txt.cancel"));
        }

        private AlertDialogBuilder(String title){
            this.title = new SimpleStringProperty(title);
        }

        public AlertDialogBuilder withTitle(String title){
            this.title = new SimpleStringProperty(title);
            return this;
        }

        public AlertDialogBuilder withTitle(StringProperty title){
            this.title = title;
            return this;
        }

        public AlertDialogBuilder withContent(String content){
            this.content = new SimpleStringProperty(content);
            return this;
        }

        public AlertDialogBuilder withContent(StringProperty content){
            this.content = content;
            return this;
        }

        public AlertDialogBuilder withCloseText(String closeText){
            this.cancel = new SimpleStringProperty(closeText);
            return this;
        }

        public AlertDialogBuilder withConfirmText(String confirmText){
            this.ok = new SimpleStringProperty(confirmText);
            return this;
        }

        public AlertDialogBuilder confirm(Action action){
            this.okAction = action;
            return this;
        }

        /**
         * Besides the action, a non-null value here adds the close icon and cancel button.
         */
        public AlertDialogBuilder cancel(Action action){
            this.cancelAction = action;
            return this;
        }

        public void showAndWait(){
            // Title and content must both be set and contain non-blank text; confirm and close
            // texts fall back to defaults.
            Assert.notNull(this.title,"Title must be set.");
            Assert.notNull(this.content,"Content must be set.");

            Assert.hasText(this.title.get(),"Title must not empty.");
            Assert.hasText(this.content.get(),"Content must not empty.");

            if(null == this.ok) {
                this.ok = new SimpleStringProperty("Confirm");
            }

            if(null == this.cancel) {
                this.cancel = new SimpleStringProperty("Close");
            }

            this.alert = new JFXAlert<>(GUIState.getStage());
            this.alert.initModality(Modality.APPLICATION_MODAL);
            JFXDialogLayout layout = dialogLayout(this);
            layout.getStylesheets().add(dialogCss);
            this.alert.setContent(layout);
            // Blocks until the alert closes. An OK result runs okAction; any other result, or none
            // at all, runs cancelAction.
            this.alert.showAndWait()
                    .filter(b -> b == ButtonType.OK)
                    .map(b ->{
                        if(okAction!=null) {
                            okAction.act();
                        }
                        return b;
                    }).orElseGet(() -> {
                if(cancelAction!=null) {
                    cancelAction.act();
                }
                return null;
            });
        }
    }
}
