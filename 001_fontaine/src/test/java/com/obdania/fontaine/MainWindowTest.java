/*
 * Checks the main window after a login through the project table controller's public controls and
 * the copied server data. The tests run in @Order and share the table's state: the first ends with
 * the search cleared so the second sees the project list, and the second returns to the top level.
 * Each action runs through onFx on the JavaFX thread, and each server answer is awaited with
 * waitUntil on the table's items or cell text. Cells are found by row index and column among the
 * drawn .table-cell nodes, so only rendered rows can be read.
 */
package com.obdania.fontaine;

import com.obdania.fontaine.controller.MainController;
import com.obdania.fontaine.controller.tables.ProjectTableController;
import com.obdania.fontaine.entity.TableItemEntity;
import com.obdania.fontaine.service.FileService;
import com.obdania.fontaine.service.entity.DownloadFileInfo;
import com.obdania.fontaine.utils.FormatUtils;
import com.obdania.fontaine.view.MainView;
import com.jfoenix.controls.JFXButton;

import de.felixroske.jfxsupport.GUIState;


import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TableCell;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.PickResult;
import javafx.stage.Screen;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static com.obdania.fontaine.RunningProgram.bean;
import static com.obdania.fontaine.RunningProgram.onFx;
import static com.obdania.fontaine.RunningProgram.titleButton;
import static com.obdania.fontaine.RunningProgram.waitUntil;
import static org.assertj.core.api.Assertions.assertThat;

/**
 * The main window after alice's login: the projects table, a project's folders, the storage summary and the
 * title bar.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainWindowTest {
    /**
     * Set once in login after the main window shows, and used by every helper below.
     */
    private static ProjectTableController projects;

    @BeforeAll
    static void login() throws Exception {
        RunningProgram.start("--user.auto-save=false");
        RunningProgram.logIn("alice@genean.test", "alice-pass");
        waitUntil("the main window shows", () -> RunningProgram.shows(MainView.class), 30);
        projects = bean(ProjectTableController.class);
    }

    @Test
    @Order(1)
    void listsProjectsAndNarrowsThemBySearchWord() throws Exception {
        // Rows are compared by name and in order, so both the projects listed and their order are
        // checked.
        waitForRows("Rice Resequencing Delivery", "Wheat RNA-Seq Delivery");
        // The creator cell gets its own wait, since it may be drawn after the items arrive.
        waitUntil("the creator shows", () -> "Li Wei".equals(cellText(0, 4)), 5);
        Insets padding = new Insets(1);
        // The box itself must end with empty padding while its text field carries the value given.
        assertThat(onFx(() -> {
            projects.txtSearch.setPadding(padding); // a padding given to the search box moves to its text field
            return List.of(projects.txtSearch.getPadding(), projects.txtSearch.getTextBox().getPadding());
        })).containsExactly(Insets.EMPTY, padding);
        search("wheat");
        waitForRows("Wheat RNA-Seq Delivery");
        // the pointer goes from the text field onto the clear button, and out of the box from there
        Node clear = projects.txtSearch.lookup(".clear-button");
        assertThat(onFx(() -> {
            // The pointer enters the text field, and the exit event's pick result names the clear
            // button as the target, so the button must stay visible.
            Event.fireEvent(projects.txtSearch.getTextBox(), mouse(MouseEvent.MOUSE_ENTERED, 0, 0));
            Event.fireEvent(projects.txtSearch.getTextBox(), new MouseEvent(MouseEvent.MOUSE_EXITED, 0, 0, 0, 0,
                    MouseButton.NONE, 0, false, false, false, false, false, false, false, true, false, false,
                    new PickResult(clear, 0, 0)));
            boolean onTheButton = clear.isVisible();
            // Leaving the clear button for a place outside the box hides it, so the list records
            // visible before and hidden after.
            Event.fireEvent(clear, mouse(MouseEvent.MOUSE_EXITED, 0, 0));
            return List.of(onTheButton, clear.isVisible());
        })).containsExactly(true, false);
        // An answer with no match leaves the table empty, and search waits for a new items list
        // because two empty lists look alike.
        search("no such project");
        waitForRows();
        // An empty word restores the full project list that the next test starts from.
        search("");
        waitForRows("Rice Resequencing Delivery", "Wheat RNA-Seq Delivery");
    }

    @Test
    @Order(2)
    void opensProjectAndFolderAndComesBack() throws Exception {
        // Row 0 is the first project in the list checked above, and opening it shows its top
        // folder.
        open(0);
        waitForRows("README.txt", "reads");
        // Columns 2, 3 and 4 of row 0 are size, downloads and creator, and the 101B here is the
        // file the storage test later reports as downloaded.
        waitUntil("size, downloads and creator show",
                () -> (cellText(0, 2) + " " + cellText(0, 3) + " " + cellText(0, 4)).equals("101B 0 Li Wei"), 5);
        // Row 1 is the reads folder, whose contents are listed next.
        open(1);
        waitForRows("lane1", "qc_report.tsv");
        // The search answer names a file that is not among the folder's own rows, so the search
        // reaches below the open folder.
        search("R1");
        waitForRows("sampleA_R1.fq");
        // Back from the search answer shows the project's top folder, not the folder that was open
        // before the search.
        onFx(() -> { projects.btnNavPre.fire(); return null; });
        waitForRows("README.txt", "reads");
        onFx(() -> { projects.btnNavNext.fire(); return null; });
        waitForRows("lane1", "qc_report.tsv");
        // The first .nav-link found leads back to the project list.
        onFx(() -> { ((Hyperlink) projects.navigation.lookup(".nav-link")).fire(); return null; });
        waitForRows("Rice Resequencing Delivery", "Wheat RNA-Seq Delivery");
        // At the project list back is disabled, while forward stays enabled after the moves back
        // through history.
        assertThat(onFx(() -> projects.btnNavPre.isDisabled() && !projects.btnNavNext.isDisabled())).isTrue();
    }

    @Test
    @Order(3)
    void storageSummaryShowsTheStandInFigures() throws Exception {
        // The expected total is the sum of all regular files under a files directory in the copied
        // data, measured on disk.
        long delivered;
        try (Stream<Path> files = Files.walk(RunningProgram.data.resolve("projects"))) {
            delivered = files.filter(f -> f.toString().contains("/files/") && Files.isRegularFile(f))
                    .mapToLong(f -> f.toFile().length()).sum();
        }
        MainController main = bean(MainController.class);
        // Nothing is downloaded yet, so the label reads 0B over the total in FormatUtils' format.
        waitUntil("the summary shows", () -> ("Downloaded 0B / " + FormatUtils.humanReadableSize(delivered))
                .equals(main.lbStorage.getText()), 10);
        // the download report of README.txt (101 bytes), as the transfer engine sends it
        DownloadFileInfo readme = new DownloadFileInfo().setDeliveryId("DL101");
        readme.setProjectId(101).setFileId(1010001L).setBatchId("b1");
        bean(FileService.class).syncDownload(List.of(readme));
        Thread.sleep(2100);
        // The refresh is called directly with true instead of waiting for the program to run it.
        onFx(() -> { main.refreshDeliverySize(true); return null; });
        // Remaining is the total minus the 101 downloaded bytes; a total of 1000 bytes would show
        // the formatted size of 899.
        String remains = "Remaining: " + FormatUtils.humanReadableSize(delivered - 101);
        waitUntil("the summary follows the download", () -> remains.equals(main.storageBar.getTooltip().getText()), 10);
        assertThat(onFx(() -> main.lbStorage.getText()))
                .isEqualTo("Downloaded 101B / " + FormatUtils.humanReadableSize(delivered));
        // The bar shows the downloaded share rounded to two decimals: with a total of 10100 bytes,
        // 101*100/10100 is 1.0, which rounds to 1 and divides to 0.01.
        assertThat(onFx(() -> main.storageBar.getProgress())).isEqualTo(Math.round(101.0 * 100 / delivered) / 100.0);
    }

    @Test
    @Order(4)
    void titleBarMovesTheWindowAndItsButtonsMaximizeRestoreAndMinimize() throws Exception {
        Stage stage = GUIState.getStage();
        Node bar = bean(MainView.class).getView().lookup(".window-status");
        // The start position and scene width are kept to check the drag offset and, later, the
        // restored width.
        double x = stage.getX(), y = stage.getY(), width = stage.getScene().getWidth();
        onFx(() -> {
            // The press and the drag are 40 right and 30 down apart in screen coordinates, so the
            // window must move by exactly that offset.
            bar.fireEvent(mouse(MouseEvent.MOUSE_PRESSED, x + 200, y + 15));
            bar.fireEvent(mouse(MouseEvent.MOUSE_DRAGGED, x + 240, y + 45));
            return null;
        });
        waitUntil("the window moved with the title bar", () -> stage.getX() == x + 40 && stage.getY() == y + 30, 5);
        // Visual bounds leave out screen areas such as task bars, which a maximized window does
        // not cover.
        double screenWidth = Screen.getPrimary().getVisualBounds().getWidth();
        fire("RESIZE_MAX");
        waitUntil("maximized", () -> stage.isMaximized() && stage.getScene().getWidth() == screenWidth, 5);
        fire("RESIZE_MIN");
        waitUntil("restored", () -> !stage.isMaximized() && stage.getScene().getWidth() == width, 5);
        fire("MINUS");
        waitUntil("minimized", stage::isIconified, 5);
        // Brings the stage back from the minimized state in which the test ended.
        onFx(() -> {
            stage.setIconified(false);
            return null;
        });
    }

    @AfterAll
    static void exit() throws Exception {
        RunningProgram.stop();
    }

    /** Searches and waits for the answer: the table gets a new list (an empty answer is not told apart otherwise). */
    private static void search(String word) throws Exception {
        // Returns the items list held before the search, so the wait can detect any new list by
        // reference, even one equal to the old.
        Object before = onFx(() -> {
            projects.txtSearch.setText(word);
            Event.fireEvent(projects.txtSearch, new ActionEvent());
            return projects.table.getItems();
        });
        waitUntil("the answer to " + word, () -> projects.table.getItems() != before, 15);
    }

    /** A click on the name of the row: the name cell fires an action, as on a primary click. */
    private static void open(int row) throws Exception {
        // Waits for loading to end and for the cell's row to hold the item at that index, so the
        // action reaches the intended row.
        waitUntil("row " + row + " is drawn", () -> !projects.loading.isVisible()
                && cell(row, 1).getTableRow().getItem() == projects.table.getItems().get(row), 5);
        onFx(() -> {
            // Column 1 is the name column.
            Event.fireEvent(cell(row, 1), new ActionEvent());
            return null;
        });
    }

    private static MouseEvent mouse(EventType<MouseEvent> type, double screenX, double screenY) {
        // Only screen coordinates are set, the scene coordinates are 0, and the primary button is
        // marked down, as during a press or drag.
        return new MouseEvent(type, 0, 0, screenX, screenY, MouseButton.PRIMARY, 1, false, false, false, false, true,
                false, false, true, false, false, null);
    }

    /** Clicks the title bar button that shows the glyph. */
    private static void fire(String glyph) throws Exception {
        // titleButton does its lookup on the JavaFX thread, and the firing happens in a second
        // onFx call.
        JFXButton button = titleButton(glyph);
        onFx(() -> {
            button.fire();
            return null;
        });
    }

    private static TableCell<?, ?> cell(int row, int column) {
        // Searches every drawn cell on each call, and orElseThrow fails the caller when the row is
        // not rendered.
        return projects.table.lookupAll(".table-cell").stream().map(n -> (TableCell<?, ?>) n)
                .filter(c -> c.getIndex() == row && c.getTableColumn() == projects.table.getColumns().get(column))
                .findFirst().orElseThrow();
    }

    private static String cellText(int row, int column) {
        return cell(row, column).getText();
    }

    private static void waitForRows(String... names) throws Exception {
        // Compares the full ordered list of names, so a call without names waits for an empty
        // table.
        waitUntil("rows " + List.of(names), () -> projects.table.getItems().stream().map(TableItemEntity::getName)
                .collect(Collectors.toList()).equals(List.of(names)), 15);
    }
}
