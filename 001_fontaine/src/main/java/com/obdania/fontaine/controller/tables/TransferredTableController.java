/*
 * Shows the local download history as a paged table of download records, with drill-down into one
 * record's files, a search mode, and delete and open-folder actions. A DirNavigation tracks the
 * level: the root lists records from getDownloadedRecords, a pushed record lists its files through
 * the adapter, and a temporary node pushed by the search box marks a search. Page changes and
 * navigation index changes both go through loadFiles, which either filters one record's files in
 * memory or falls back to loadData for the paged query.
 */
package com.obdania.fontaine.controller.tables;

import com.obdania.fontaine.controller.GUIControl;
import com.obdania.fontaine.controls.DirNavigation;
import com.obdania.fontaine.controls.NormalizedWindow;
import com.obdania.fontaine.controls.nav.FileNavigation;
import com.obdania.fontaine.controls.pagination.PageSizePagination;
import com.obdania.fontaine.controls.search.SearchBox;
import com.obdania.fontaine.core.FileTaskInfo;
import com.obdania.fontaine.download.DownloadRecordEntityAdapter;
import com.obdania.fontaine.entity.DownloadFileEntity;
import com.obdania.fontaine.entity.DownloadRecordEntity;
import com.obdania.fontaine.entity.DownloadTableItemEntity;
import com.obdania.fontaine.entity.LabeledEntity;
import com.obdania.fontaine.framework.annotation.RefreshScope;
import com.obdania.fontaine.service.entity.BatchFileEntity;
import com.obdania.fontaine.utils.FileUtils;
import com.jfoenix.controls.JFXCheckBox;

import de.felixroske.jfxsupport.FXMLController;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Paths;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.util.StringUtils;

@FXMLController
@RefreshScope
public class TransferredTableController extends BaseTableController<DownloadTableItemEntity> {

  private static final Logger log = LoggerFactory.getLogger(TransferredTableController.class);

  public HBox controlBar;
  public TableView<DownloadTableItemEntity> table;
  public JFXCheckBox cbSelectAll;
  public PageSizePagination pagination;
  public StackPane loading;
  public SearchBox txtSearch;
  public FileNavigation navigation;

  private NormalizedWindow window;

  /**
   * Page size read at initialization; loadData restores it because listing a record's files sets
   * the page size to the file count.
   */
  private int initPageSize;

  @Resource @Lazy
  private GUIControl control;

  private DownloadRecordEntityAdapter adapter = new DownloadRecordEntityAdapter(true);
  private DirNavigation dirNavigation;

  @Override
  public void loadData() {
    this.loadData(pagination.getCurrentPageIndex() + 1);
  }

  /**
   * With an empty query the navigation goes back to the root and records are listed; with a query
   * the files of all returned records are flattened into one list, e.g. records with 3 and 2 files
   * give 5 rows.
   */
  private void loadData(int pageIndex) {
    int page = Math.max(pageIndex, 1);

    if (initPageSize > 0) {
      pagination.setPageSize(initPageSize);
    }

    String query = txtSearch.getText().trim();
    Task<AbstractMap.SimpleEntry<Integer, List<BatchFileEntity>>> task = control.getDownloadedRecords(query, page, pagination.getPageSize());
    startTask(task, e -> {
      int size = e.getKey();
      List<BatchFileEntity> records = e.getValue();
      pagination.setTotalSize(size);

      ObservableList<DownloadTableItemEntity> downloadRecordEntities;
      if (StringUtils.isEmpty(query)) {

        dirNavigation.reset();

        List<DownloadRecordEntity> list = adapter.downloadingRecordEntity(records, resourceBundle);
        downloadRecordEntities = FXCollections.observableArrayList(list);

      } else {

        // flat all records to files
        List<FileTaskInfo> list = records.stream().flatMap(b -> b.getFiles().stream()).collect(Collectors.toList());
        List<DownloadFileEntity> entities = adapter.fileEntities(list, resourceBundle);
        downloadRecordEntities = FXCollections.observableArrayList(entities);

      }
      table.setItems(downloadRecordEntities);
    });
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
    return window;
  }

  @Override
  public void afterInitialize(URL url, ResourceBundle resources) {
    super.afterInitialize(url, resources);

    // initial page size of pagination
    this.initPageSize = pagination.getPageSize();

    // The whole control bar is disabled while nothing is selected.
    controlBar.disableProperty().bind(Bindings.isEmpty(table.getSelectionModel().getSelectedItems()));

    txtSearch.setOnAction(e -> {
      String query = txtSearch.getText().trim();
      // Non-empty text pushes a temporary node labelled with the formatted query; empty text while
      // a temporary node is current goes back.
      if (!StringUtils.isEmpty(query)) {
        String fmt = resourceBundle.getString("fmt.query.nav-txt");
        dirNavigation.pushTemporary(String.format(fmt, query));
      } else if (!dirNavigation.isCurrentNotTemporary()) {
        dirNavigation.back();
      }
    });

    pagination.currentPageIndexProperty().addListener((observable, oldValue, newValue) -> {
      if (oldValue.intValue() != newValue.intValue()) {
        // Page changes go through loadFiles, which reaches loadData at the root or in a root-level
        // search.
        loadFiles(false);
      }
    });

    // initialize for navigation
    this.adapter = new DownloadRecordEntityAdapter(true);

    // init navigation for indexing
    dirNavigation = new DirNavigation();
    navigation.setNavigation(dirNavigation);
    dirNavigation.setOnIndexChanged((oldValue, newValue) -> loadFiles(false));

  }

  @Override
  protected synchronized void navigationForward(int index) {

    DownloadTableItemEntity item = table.getItems().get(index);

    // Only root rows, the records, are pushed; rows inside a record do not navigate further.
    if (dirNavigation.isRootCurrent()) {
      DownloadRecordEntity recordEntity = (DownloadRecordEntity) item;
      dirNavigation.push(recordEntity, DirNavigation.NodeType.DIR);
    }
  }

  @Override
  public void clear() {
    pagination.setCurrentPageIndex(0);

    dirNavigation.reset();
    table.getItems().clear();
  }

  private void loadFiles(boolean reload) {
    // On a real node any search text is dropped, and an empty query clears temporary nodes.
    if (dirNavigation.isCurrentNotTemporary()) {
      txtSearch.setText("");
    }

    String query = txtSearch.getText().trim();
    if (StringUtils.isEmpty(query)) {
      dirNavigation.clearTemporary();
    }

    // Record files are listed when a record is current, or when a temporary search node sits above
    // one (index 1 or more). A search pushed at the root has index 0 and goes to loadData instead.
    if (!dirNavigation.isRootCurrent()
        && (dirNavigation.isCurrentNotTemporary() || dirNavigation.currentIndex() >= 1)) {
      pagination.setCurrentPageIndex(0);
      // a temporary search node lists the files of the record before it
      DownloadRecordEntity current;
      if (dirNavigation.isCurrentNotTemporary()) {
        current = (DownloadRecordEntity) dirNavigation.current();
      } else {
        current = (DownloadRecordEntity) dirNavigation.indexData(dirNavigation.currentIndex() - 1);
      }

      // After a deletion the record is re-read from the data service in the background, so the
      // list reflects what was removed.
      if (reload) {
        startTask(control.backgroundService().submitGUITask(() -> control.dataService().getBatchById(current.getId()).orElse(null)), r -> {
          List<DownloadFileEntity> entities = Optional.ofNullable(adapter.downloadingFileEntity(r, resourceBundle)).orElse(Collections.emptyList()).stream()
                                                      .filter(p -> StringUtils.isEmpty(query) || p.getName().contains(query))
                                                      .collect(Collectors.toList());

          // Page size and total are both set to the filtered count, so every file fits on one
          // page.
          pagination.setPageSize(entities.size());
          pagination.setTotalSize(entities.size());

          Platform.runLater(() -> table.setItems(FXCollections.observableArrayList(entities)));
        });
      } else {
        List<DownloadFileEntity> entities = Optional.ofNullable(adapter.downloadingFileEntity(current, resourceBundle)).orElse(Collections.emptyList()).stream()
                                                    .filter(p -> StringUtils.isEmpty(query) || p.getName().contains(query))
                                                    .collect(Collectors.toList());

        pagination.setPageSize(entities.size());
        pagination.setTotalSize(entities.size());

        table.setItems(FXCollections.observableArrayList(entities));
      }
    } else {
      loadData();
    }
  }

  public void onDelete(ActionEvent actionEvent) {
    // The live selection list is read again when the dialog answers.
    List<DownloadTableItemEntity> selection = table.getSelectionModel().getSelectedItems();

    if (selection.isEmpty()) {
      return;
    }

    control.deletionConfirmDialogController().showDialog(selection, res -> {
      log.info("Do deletion: {}", selection.stream().map(LabeledEntity::getName).collect(Collectors.toList()));
      Task<Void> task = control.backgroundService().submitGUITask(() -> {
        // At the root the selected rows are records and whole batches are deleted; inside a record
        // single files are deleted by record id and file id.
        if (dirNavigation.isRootCurrent()) {
          // navigation to batch file list
          selection.stream().map(r -> ((DownloadRecordEntity) r).getId()).forEach(id -> control.dataService().deleteBatch(id));
        } else {
          // navigation to inner of file of batch
          Collection<DownloadFileEntity> files = selection.stream().map(f -> (DownloadFileEntity) f).collect(Collectors.toList());
          files.forEach(f -> control.dataService().deleteBatchFile(f.getRecordId(), f.getFileId()));
        }
        // The dialog result decides whether local files are removed as well as the records.
        if (res) {
          // the local files: a download's folder, or the file itself (its dir is the file's path)
          selection.forEach(d -> FileUtils.delete(dirNavigation.isRootCurrent() ? Paths.get(d.getDir()).resolve(d.getName()).toFile() : new File(d.getDir())));
        }
      });
      startTask(task, r -> Platform.runLater(() -> {
        // Reloads with reload=true so the record is fetched again after deletion.
        loadFiles(true);
      }));
    });
  }

  public void onOpenDir(ActionEvent actionEvent) {
    List<DownloadTableItemEntity> selection = table.getSelectionModel().getSelectedItems();

    if (selection.isEmpty()) {
      return;
    }

    if (log.isDebugEnabled()) {
      log.debug("Open dir of {}", selection.stream().map(LabeledEntity::getName).collect(Collectors.toList()));
    }

    // At the root each record opens its own folder (dir plus name); inside a record each file
    // opens its parent folder, and distinct opens a shared folder once.
    selection.stream().map(d -> {
      if (dirNavigation.isRootCurrent()) {
        return Paths.get(d.getDir()).resolve(d.getName()).toFile();
      }
      return Paths.get(d.getDir()).getParent().toFile();
    }).distinct().forEach(this::openDir);
  }

  @Override
  protected Node loading() {
    return loading;
  }

  @Override
  public void setWindow(NormalizedWindow window) {
    this.window = window;
  }

  private void openDir(File dir) {
    Desktop desk = Desktop.getDesktop();
    if (dir.exists()) {
      // not on the JavaFX thread: with GTK (Linux) Desktop.open called there never returns
      control.backgroundService().submitGUITask(() -> {
        try {
          desk.open(dir);
        } catch (IOException e) {
          log.error("Unable to open desktop dir: " + dir.getAbsolutePath(), e);
        }
      });
    } else {
      // A missing target only shows a toast.
      window().toast(resourceBundle.getString("txt.target.missing"));
    }
  }

  @Override
  protected boolean tableColumnHorizontalScrollable() {
    return true;
  }

  @Override
  protected boolean tableItemNavigable() {
    return true;
  }
}
