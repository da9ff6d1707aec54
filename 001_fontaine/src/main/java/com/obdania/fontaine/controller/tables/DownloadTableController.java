/*
 * Controls the downloads table, which lists in-progress download records at root level and, after
 * drilling into one record, that record's files. loadData fetches records through GUIControl in a
 * task, turns them into table rows and keeps the downloading-count badge equal to the list size.
 * loadFiles runs on every DirNavigation index change and picks a root reload or a file listing.
 * Start, pause and cancel build one background task per eligible selected row via
 * doActionWithTableItem. A registered download-finished callback drops finished records from the
 * root listing.
 */
package com.obdania.fontaine.controller.tables;

import com.obdania.fontaine.GUIUtils;
import com.obdania.fontaine.constant.ViewPanel;
import com.obdania.fontaine.controller.GUIControl;
import com.obdania.fontaine.controls.DirNavigation;
import com.obdania.fontaine.controls.NormalizedWindow;
import com.obdania.fontaine.controls.nav.FileNavigation;
import com.obdania.fontaine.controls.search.SearchBox;
import com.obdania.fontaine.core.FileTaskStatus;
import com.obdania.fontaine.download.DownloadRecordEntityAdapter;
import com.obdania.fontaine.entity.DownloadFileEntity;
import com.obdania.fontaine.entity.DownloadRecordEntity;
import com.obdania.fontaine.entity.DownloadTableItemEntity;
import com.obdania.fontaine.framework.annotation.RefreshScope;
import com.obdania.fontaine.service.entity.BatchFileEntity;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;

import de.felixroske.jfxsupport.FXMLController;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Pagination;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Lazy;

@FXMLController
@RefreshScope
public class DownloadTableController extends BaseTableController<DownloadTableItemEntity> {
    private static final Logger log = LoggerFactory.getLogger(DownloadTableController.class);
    public TableView<DownloadTableItemEntity> table;
    public JFXCheckBox cbSelectAll;
    public StackPane loading;
    public Pagination pagination;
    public HBox controlBar;
    public JFXButton btnStart;
    public JFXButton btnPause;
    public JFXButton btnCancel;
    public SearchBox txtSearch;
    public FileNavigation navigation;

    private NormalizedWindow window;
    @Resource
    @Lazy
    private GUIControl control;

    /**
     * Turns batch data into table rows: record rows for the root level and file rows for one
     * record.
     */
    private final DownloadRecordEntityAdapter downloadRecordAdapter = new DownloadRecordEntityAdapter();

    private List<DownloadTableItemEntity> preRecords;
    /**
     * Tells whether the table shows the root record list or one record's files; it is created in
     * afterInitialize, so clear and loadData depend on initialization having run.
     */
    private DirNavigation dirNavigation;

    @Override
    public void loadData() {
        // Runs clear first, which also resets dirNavigation, so stale rows are gone before the
        // task's result arrives.
        clear();
        Task<List<BatchFileEntity>> task = control.getAllDownloadingRecords();
        startTask(task, records -> {
            List<DownloadRecordEntity> entities = downloadRecordAdapter.downloadingRecordEntity(records, resourceBundle);
            ObservableList<DownloadTableItemEntity> downloadRecordEntities = FXCollections.observableArrayList(entities);
            preRecords = downloadRecordEntities;
            // Items and badge are set on the FX application thread. The listener added below keeps
            // the badge equal to this list's size when rows are later removed, for example by
            // onCancel or onRecordFinished. loadFiles swaps in a different list for a record's
            // files, so that listener stays on this root list.
            Platform.runLater(() -> {
                table.setItems(downloadRecordEntities);
                control.setDownloadingCountBadge(downloadRecordEntities.size());
            });
            downloadRecordEntities.addListener((ListChangeListener<DownloadTableItemEntity>) c -> {
                Platform.runLater(() -> {
                    control.setDownloadingCountBadge(downloadRecordEntities.size());
                });
            });
        });
    }

    @Override
    public void clear() {
        table.getItems().clear();
        dirNavigation.reset();
    }

    @Override
    protected TableView<DownloadTableItemEntity> tableView() {
        return table;
    }

    @Override
    protected CheckBox selectionAllCheck() {
        return cbSelectAll;
    }

    @Override
    public NormalizedWindow window() {
        return this.window;
    }

    @Override
    public void afterInitialize(URL location, ResourceBundle resources) {
        super.afterInitialize(location, resources);

        // The start/pause/cancel bar is enabled only while at least one row is selected; the
        // listener below then enables each button by status.
        controlBar.disableProperty().bind(Bindings.isEmpty(table.getSelectionModel().getSelectedItems()));
        pagination.setVisible(false);

        dirNavigation = new DirNavigation();
        navigation.setNavigation(dirNavigation);
        // Every navigation change, into a record or back to the root, clears the hidden search box
        // and reloads the rows for the new level.
        dirNavigation.setOnIndexChanged((oldValue, newValue) -> {
            txtSearch.setText(""); // reset search text
            loadFiles();
        });

        table.getSelectionModel().getSelectedItems().addListener((ListChangeListener<DownloadTableItemEntity>) c -> {
            ObservableList<DownloadTableItemEntity> selectedItems = table.getSelectionModel().getSelectedItems();
            // Statuses are deduplicated through a set, so each distinct status is judged once.
            Set<Integer> statuses = selectedItems.stream().map(DownloadTableItemEntity::getStatus).collect(Collectors.toSet());
            boolean canPause = false;
            boolean canStart = false;
            boolean canCancel = true;
            // Below VERIFYING allows pause, strictly between VERIFYING and FINISHED allows start,
            // and anything else (VERIFYING itself or FINISHED and above) disables cancel for the
            // whole selection. Example: one row below VERIFYING plus one at FINISHED enables pause
            // and disables start and cancel.
            for (int status : statuses)
                if (status < FileTaskStatus.VERIFYING) canPause = true; // only download operation can be pause
                else if (status < FileTaskStatus.FINISHED && status > FileTaskStatus.VERIFYING) canStart = true;
                else canCancel = false;

            // check if selected records are in running or not.
            boolean selectBatchRunning = selectedItems.stream().anyMatch(i -> {
                if (i instanceof DownloadRecordEntity) {
                    String batchId = ((DownloadRecordEntity) i).getId();
                    return control.downloadManager().batchIsProcessing(batchId);
                }
                return false;
            });
            // Start is also refused if any selected root record's batch is already being processed
            // by the download manager; file rows never count here.
            if (selectBatchRunning) canStart = false;

            btnStart.setDisable(!canStart);
            btnPause.setDisable(!canPause);
            btnCancel.setDisable(!canCancel);
        });

        // Registers onRecordFinished with this controller as owner, so finished records can be
        // pruned from the root list.
        control.setDownloadFinishedAction(this, this::onRecordFinished);

        txtSearch.setVisible(false);
    }

    @Override
    protected Node loading() {
        return loading;
    }

    public void onStart(ActionEvent actionEvent) {
        // The selection is copied before being cleared, because clearing empties the live
        // selected-items list.
        List<DownloadTableItemEntity> data = new ArrayList<>(table.getSelectionModel().getSelectedItems());
        if (data.isEmpty()) return;
        table.getSelectionModel().clearSelection();
        // Only rows from PAUSED up to but not including FINISHED are submitted. Root rows resubmit
        // with file id 0, while file rows pass their own file id. Rows whose batch is not found
        // yield null tasks, which are dropped.
        List<Task<Void>> tasks = data.stream()
                // check if current item can be started
                .filter(d -> d.getStatus() >= FileTaskStatus.PAUSED && d.getStatus() < FileTaskStatus.FINISHED)
                .map(doActionWithTableItem((r, fileId) -> control.downloadManager()
                        .submitBatch(r, fileId == null ? 0L : fileId))
                )
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        startBatchTask(tasks, null);
    }

    public void onPause(ActionEvent actionEvent) {
        List<DownloadTableItemEntity> data = new ArrayList<>(table.getSelectionModel().getSelectedItems());
        if (data.isEmpty()) return;
        table.getSelectionModel().clearSelection();
        // Only rows below PAUSED are submitted. A file row stops just that file and a root row
        // stops the whole batch, both with PAUSED as the target status.
        List<Task<Void>> tasks = data.stream()
                // check if current item can be paused
                .filter(d -> d.getStatus() < FileTaskStatus.PAUSED)
                .map(doActionWithTableItem((r, fileId) -> {
                    if (fileId != null) {
                        control.downloadManager().stopBatchFile(r.getBatchId(), fileId, FileTaskStatus.PAUSED);
                    } else {
                        control.downloadManager().stopBatch(r.getBatchId(), FileTaskStatus.PAUSED);
                    }
                }))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        startBatchTask(tasks, null);
    }

    public void onCancel(ActionEvent actionEvent) {
        List<DownloadTableItemEntity> data = new ArrayList<>(table.getSelectionModel().getSelectedItems());
        if (data.isEmpty()) return;
        table.getSelectionModel().clearSelection();
        // Every row below FINISHED is stopped with CANCELED, per file or per batch in the same way
        // as onPause.
        List<Task<Void>> tasks = data.stream()
                // check if current item can be cancelled
                .filter(d -> d.getStatus() < FileTaskStatus.FINISHED)
                .map(doActionWithTableItem((r, fileId) -> {
                    if (fileId != null) {
                        control.downloadManager().stopBatchFile(r.getBatchId(), fileId, FileTaskStatus.CANCELED);
                    } else {
                        control.downloadManager().stopBatch(r.getBatchId(), FileTaskStatus.CANCELED);
                    }
                }))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        // The originally selected rows are removed in the callback given to startBatchTask, but
        // only at root level; inside a record, the file rows stay until the listing reloads.
        startBatchTask(tasks, r -> {
            if (dirNavigation.isRootCurrent()) {
                Platform.runLater(() -> {
                    // localize item update
                    table.getItems().removeAll(data);
                });
            }
        });
    }

    @Override
    public void setWindow(NormalizedWindow window) {
        this.window = window;
    }

    public void onRefresh(ActionEvent actionEvent) {
        loadData();
    }

    @Override
    protected synchronized void navigationForward(int index) {
        // Only the root level drills down: the row becomes a DIR node pushed onto dirNavigation,
        // and actions on file rows do nothing, so navigation is one level deep.
        DownloadTableItemEntity item = table.getItems().get(index);
        if (dirNavigation.isRootCurrent()) {
            DownloadRecordEntity recordEntity = (DownloadRecordEntity) item;
            dirNavigation.push(recordEntity, DirNavigation.NodeType.DIR);
        }
    }

    private void loadFiles() {
        // debugIndex is -1 at root, otherwise the index before the file list is built; it feeds
        // only the debug log.
        int debugIndex;
        if (dirNavigation.isRootCurrent()) {
            debugIndex = -1;
            // root node always reload data
            loadData();
        } else {
            debugIndex = dirNavigation.currentIndex();
            DownloadTableItemEntity current = (DownloadTableItemEntity) dirNavigation.current();
            // File rows come from the record held by the current navigation node, not from a new
            // fetch.
            List<DownloadFileEntity> entities = downloadRecordAdapter.downloadingFileEntity((DownloadRecordEntity) current, resourceBundle);
            table.setItems(FXCollections.observableArrayList(entities));
        }
        log.debug("Download table reload, index={}, current={}", debugIndex, dirNavigation.currentIndex());
    }

    private Function<DownloadTableItemEntity, Task<Void>> doActionWithTableItem(BiConsumer<BatchFileEntity, Long> action) {
        // At root, each row is a DownloadRecordEntity and fileId stays null; inside a record, each
        // row is a DownloadFileEntity carrying its record id and file id. The value is copied to a
        // final local so the lambda can capture it.
        return dr -> {
            Long fileId_ = null;
            String recordId;

            if (!dirNavigation.isRootCurrent()) {
                fileId_ = ((DownloadFileEntity) dr).getFileId();
                recordId = ((DownloadFileEntity) dr).getRecordId();
            } else {
                recordId = ((DownloadRecordEntity) dr).getId();
            }

            Long fileId = fileId_;

            // If the data service has no batch for the record id, null is returned and callers
            // filter it out; otherwise the action is submitted through submitGUITask with the
            // batch and fileId.
            Optional<BatchFileEntity> batch = control.dataService().getBatchById(recordId);
            if (batch.isPresent()) {
                BatchFileEntity entity = batch.get();
                return control.backgroundService().submitGUITask(() -> {
                    action.accept(entity, fileId);
                });
            }
            return null;
        };
    }

    private void onRecordFinished(String id) {
        if (log.isDebugEnabled())
            log.debug("Download record finished: {}, current table index: {}, panel={}", id, dirNavigation.currentIndex(), GUIUtils.currentPanel);
        // the badge follows whichever panel is shown
        Platform.runLater(() -> control.refreshDownloadingCountBadge());
        // Returns early only when the table is inside a record and the download panel is not
        // shown; the badge refresh above runs in every case.
        if (!dirNavigation.isRootCurrent() && GUIUtils.currentPanel != ViewPanel.DOWNLOAD) {
            return;
        }
        ObservableList<DownloadTableItemEntity> tableItems = table.getItems();
        // Only a root listing, recognised by its first row being a record, is searched for the
        // finished id.
        if (tableItems.size() > 0 && tableItems.get(0) instanceof DownloadRecordEntity) {
            Optional<DownloadRecordEntity> first = tableItems.stream()
                    .map(r -> (DownloadRecordEntity) r)
                    .filter(r -> r.getId().equals(id)).findFirst();
            // An empty listener sits on the record's status property for the whole wait and is
            // removed at the end, whether or not the row is removed.
            if (first.isPresent()) {
                // first, attach the record change listener
                GUIUtils.attachEmptyListener(first.get().statusProperty());
                // second, wait the expected status done
                int maxWaitTime = 2000, pre = first.get().getStatus();
                // Polls every 500 ms while status is below PAUSED, at most four times (2000 ms).
                // The logged elapsed time is 2000 minus what remains, e.g. 1000 after two polls.
                // On interruption, the flag is restored and the countdown still runs to its end.
                while (first.get().getStatus() < FileTaskStatus.PAUSED && maxWaitTime > 0) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ignore) {
                        Thread.currentThread().interrupt();
                    }
                    maxWaitTime -= 500;
                }
                if (log.isDebugEnabled())
                    log.debug("Download record finished with status: {} from {} by {}ms in table view. {}", first.get().getStatus(), pre, 2000L - maxWaitTime, first.get());
                // then, let item refresh or table item update for removing finished item
                if (first.get().getStatus() >= FileTaskStatus.FINISHED) {
                    // Reached only when status is at or above FINISHED; a record that settled at
                    // PAUSED or any lower state stays in the table.
                    Platform.runLater(() -> {
                        // first, removing
                        tableItems.remove(first.get());

                        // second, table view refreshing
                        table.refresh();
                    });
                }
                // third, remove the status listener
                GUIUtils.removeEmptyListener(first.get().statusProperty());
            }
        }
    }

    @Override
    protected boolean tableItemNavigable() {
        return true;
    }
}
