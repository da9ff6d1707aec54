/*
 * Drives a paged table that lists projects at the root and, after drilling in, the files of a
 * project directory, with search, refresh and download of the selected rows. A DirNavigation holds
 * the current location, and its index listener, the page listener and search all end in
 * loadData(int) or loadFiles, which ask GUIControl for a background task and fill the table from
 * its result. setPaginationInfo writes the server's page back into the pager while userData is
 * set, so the page listener skips that change. Downloads take two steps: count the target paths,
 * confirm in a dialog, then start the download task.
 */
package com.obdania.fontaine.controller.tables;

import com.obdania.fontaine.constant.FileStorageType;
import com.obdania.fontaine.controller.GUIControl;
import com.obdania.fontaine.controls.DirNavigation;
import com.obdania.fontaine.controls.NormalizedWindow;
import com.obdania.fontaine.controls.nav.FileNavigation;
import com.obdania.fontaine.controls.pagination.PageSizePagination;
import com.obdania.fontaine.controls.search.SearchBox;
import com.obdania.fontaine.entity.LabeledEntity;
import com.obdania.fontaine.entity.ProjectEntity;
import com.obdania.fontaine.entity.ProjectFileEntity;
import com.obdania.fontaine.entity.TableItemEntity;
import com.obdania.fontaine.framework.annotation.RefreshScope;
import com.obdania.fontaine.service.CurrentSession;
import com.obdania.fontaine.service.entity.DeliveryFileItem;
import com.obdania.fontaine.service.entity.PageResult;
import com.obdania.fontaine.service.entity.ProjectItem;
import com.obdania.fontaine.service.entity.RetResultEntity;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.svg.SVGGlyph;

import de.felixroske.jfxsupport.FXMLController;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableView;
import javafx.scene.layout.StackPane;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.util.StringUtils;

@FXMLController
@RefreshScope
public class ProjectTableController extends BaseTableController<TableItemEntity> {

  private static final Logger log = LoggerFactory.getLogger(ProjectTableController.class);

  public CheckBox cbSelectAll;
  public TableView<TableItemEntity> table;
  public FileNavigation navigation;
  public JFXButton btnNavPre;
  public JFXButton btnNavNext;
  public PageSizePagination pagination;
  public StackPane loading;
  public JFXButton btnDownload;
  public SearchBox txtSearch;
  public JFXButton btnRefresh;
  public JFXButton btnUpload;

  private NormalizedWindow window;

  private DirNavigation dirNavigation;

  /**
   * Cached page size, re-read from the pager on each loadData and in setPaginationInfo; loadFiles
   * uses whatever value was read last.
   */
  private int pageSize = 30;

  @Resource @Lazy
  private GUIControl control;

  @Override
  public void clear() {
    // Resetting the index goes through the page listener registered in afterInitialize, which
    // reloads only when the index actually changes.
    pagination.setCurrentPageIndex(0);
    dirNavigation.reset();
    btnUpload.setVisible(false);
    // Unmanaged as well as invisible so the hidden button takes no space in the layout.
    btnUpload.setManaged(false);
    table.getItems().clear();
  }

  @Override
  public void loadData() {
    // The button is only ever shown here and only hidden in clear(), so a dev-mode token keeps it
    // visible across reloads.
    if (CurrentSession.getToken().isDevMode() && !btnUpload.isVisible()) {
      // when user switch from non-dev to dev account, then maintain the button visible
      btnUpload.setVisible(true);
      btnUpload.setManaged(true);
    }

    // The pager index is zero-based and the API page is one-based, e.g. index 0 asks for page 1.
    loadData(pagination.getCurrentPageIndex() + 1);
    // the delivery user summary should be refreshed as loading the tab
    control.refreshDeliveryUserSummary();
  }

  /**
   * Clamps the page to at least 1 and turns blank or whitespace-only search text into null, so no
   * filter is sent; the root lists projects, any other level lists that level's files.
   */
  private void loadData(int pageIndex) {
    pageSize = pagination.getPageSize();
    int page = Math.max(pageIndex, 1);

    String query = txtSearch.getText();
    if (StringUtils.isEmpty(query) || query.trim().isEmpty()) {
      query = null;
    }

    // Cleared before the request so stale rows are not shown while the task runs.
    table.getItems().clear();

    if (dirNavigation.isRootCurrent()) {
      Task<RetResultEntity<PageResult<ProjectItem>>> projectList = control.getProjectList(query, page, pageSize);
      startApiTask(projectList, (result) -> {
        setPaginationInfo(result);
        List<ProjectItem> items = result.getList();
        setProjectTableData(items);
      });
    } else {
      loadFiles(dirNavigation.currentIndex(), query, page);
    }
  }

  /**
   * A negative index means the project list, and loadData() then reads the page and search text
   * from the controls rather than the arguments. Inside a project, parentId stays 0 for its top
   * level; inside a dir it is that dir's file id.
   */
  public void loadFiles(int navIndex, String query, int page) {
    if (navIndex < 0) {
      loadData();
    } else {
      DirNavigation.NodeType nodeType = dirNavigation.indexType(navIndex);
      long parentId = 0;
      String defCreateUser = null;

      int projectId;

      if (nodeType != DirNavigation.NodeType.PROJECT) {
        // navigation is in a dir of the project, the dir is the parent of the listed items
        ProjectFileEntity entity = (ProjectFileEntity) dirNavigation.indexData(navIndex);
        projectId = entity.getProjectId();
        parentId = entity.getFileId();
        defCreateUser = entity.getCreateUser();
      } else { // current is in project
        ProjectEntity entity = (ProjectEntity) dirNavigation.indexData(navIndex);
        projectId = entity.getProjectId();
        defCreateUser = entity.getCreateUser();
      }

      // defCreateUser is assigned in both branches and so is not effectively final; this copy lets
      // the lambda below capture it.
      String defCreator = defCreateUser;

      table.getItems().clear();
      // Every file row will get the creator of the enclosing project or dir through
      // setFileTableData.
      Task<RetResultEntity<PageResult<DeliveryFileItem>>> fileList = control.getFileList(projectId, query, parentId, page, pageSize);
      startApiTask(fileList, (result) -> {
        setPaginationInfo(result);
        List<DeliveryFileItem> items = result.getList();
        setFileTableData(items, defCreator);
      });
    }
  }

  @Override
  protected Node loading() {
    return loading;
  }

  @Override
  protected TableView<TableItemEntity> tableView() {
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
  public void afterInitialize(URL location, ResourceBundle resources) {
    super.afterInitialize(location, resources);

    // Each controller gets its own navigation, shared with the FileNavigation control that
    // displays it.
    dirNavigation = new DirNavigation();
    navigation.setNavigation(dirNavigation);

    dirNavigation.setOnIndexChanged((oldValue, newValue) -> {
      txtSearch.setText("");
      // Moving to a new level drops the old search, picks the prompt for that level (a negative
      // index is the project list) and loads page 1.
      txtSearch.setPromptText(newValue.intValue() < 0 ? resources.getString("prompt.enter.search-project") : resources.getString("prompt.enter.search-file"));
      loadFiles(newValue, null, 1);
    });

    // navigation buttons follow the navigation state
    btnNavNext.disableProperty().bind(dirNavigation.canForwardProperty().not());
    btnNavPre.disableProperty().bind(dirNavigation.canBackProperty().not());

    ((SVGGlyph) btnNavPre.getGraphic()).fillProperty().bind(btnNavPre.textFillProperty());
    ((SVGGlyph) btnNavNext.getGraphic()).fillProperty().bind(btnNavNext.textFillProperty());
    ((SVGGlyph) btnRefresh.getGraphic()).fillProperty().bind(btnRefresh.textFillProperty());

    // upload button bind to pre button by default
    btnUpload.disableProperty().bind(btnNavPre.disabledProperty());
    // Download needs at least one selected row.
    btnDownload.disableProperty().bind(Bindings.isEmpty(table.getSelectionModel().getSelectedItems()));

    // pagination need not extra actions about page size changed, as it invokes page index changed also
    pagination.currentPageIndexProperty().addListener((observable, oldValue, newValue) -> {
      // A non-null userData marks an index change made by setPaginationInfo, which must not start
      // another load.
      if (pagination.getUserData() != null) {
        return;
      }
      if (oldValue.intValue() != newValue.intValue()) {
        loadData();
      }
    });

  }

  public void onNavPre(ActionEvent actionEvent) {
    dirNavigation.back();
  }

  public void onNavNext(ActionEvent actionEvent) {
    dirNavigation.forward();
  }

  public void onSearch(ActionEvent actionEvent) {
    loadData(1);
  }

  public void onRefresh(ActionEvent actionEvent) {
    // The button stays disabled for three seconds; the sleep runs on a background task and
    // re-enabling is posted back to the JavaFX thread.
    btnRefresh.setDisable(true);

    // stop spinning until a minimum period, by default 3 seconds
    control.backgroundService().submitGUITask(() -> {
      try { Thread.sleep(3_000); } catch (InterruptedException ignore) { }
      Platform.runLater(() -> btnRefresh.setDisable(false));
    });

    // The API cache is cleared before loadData so the reload does not reuse cached results.
    control.apiCacheClear();
    loadData();
  }

  public void onUpload(ActionEvent actionEvent) {
  }

  public void onDownload(ActionEvent actionEvent) {

    // Copied so the download callback keeps this selection even if the table is reloaded or
    // reselected before the dialog is confirmed.
    List<? extends TableItemEntity> data = new ArrayList<>(table.getSelectionModel().getSelectedItems());

    if (data.isEmpty()) {
      return;
    }

    Task<List<String>> tasks = queryDownloadFilesCount(data);
    startTask(tasks, counts -> {

      // counts holds one path string per file to download; e.g. ["a/x", "a/x", "b/y"] gives sum 3
      // and distinct 2, and both numbers go to the dialog.
      int sum = counts.size();
      Set<String> distinct = new HashSet<>(counts);
      if (sum < 1) {
        window().toastError(resourceBundle.getString("txt.error.empty-download"));
        return;
      }

      control.showDownloadDialog(sum, distinct.size(), (name, path) -> startDownload(name, path, data));
    });
  }

  public void onDelete(ActionEvent actionEvent) {
  }

  /**
   * The first selected row decides the branch and every row is cast to that kind; the table only
   * shows one kind at a time. The project map keeps selection order and collapses duplicate ids.
   */
  private void startDownload(String name, File targetDir, List<? extends TableItemEntity> selections) {
    log.info("Starting download at: " + targetDir);
    TableItemEntity select = selections.get(0);

    Task<Void> task = null;

    if (select instanceof ProjectEntity) {
      Map<Integer, String> projectIdWithName = new LinkedHashMap<>();
      for (TableItemEntity entity : selections) {
        ProjectEntity projectEntity = (ProjectEntity) entity;
        projectIdWithName.put(projectEntity.getProjectId(), projectEntity.getProjectName());
      }
      task = control.startNewDownload(name, targetDir, projectIdWithName);

    } else { // the selections are following a project dir
      // File downloads are attributed to the first project node on the navigation path, even from
      // nested dirs.
      ProjectEntity project = (ProjectEntity) dirNavigation.getFirst(DirNavigation.NodeType.PROJECT);
      List<Long> fileIdList = new ArrayList<>();
      for (TableItemEntity entity : selections) {
        ProjectFileEntity fileEntity = (ProjectFileEntity) entity;
        fileIdList.add(fileEntity.getFileId());
      }
      task = control.startNewDownload(name, targetDir, project.getProjectId(), project.getProjectName(), fileIdList);
    }

    // Once the download task finishes, the downloading-count badge is refreshed.
    startTask(task, r -> control.refreshDownloadingCountBadge());
  }

  /**
   * Uses the same branching and ids as startDownload, so the counted paths match what the download
   * will fetch.
   */
  private Task<List<String>> queryDownloadFilesCount(List<? extends TableItemEntity> selections) {
    TableItemEntity select = selections.get(0);

    Task<List<String>> task = null;
    if (select instanceof ProjectEntity) {
      Map<Integer, String> projectIdWithName = new LinkedHashMap<>();
      for (TableItemEntity entity : selections) {
        ProjectEntity projectEntity = (ProjectEntity) entity;
        projectIdWithName.put(projectEntity.getProjectId(), projectEntity.getProjectName());
      }

      task = control.countNewDownloadPath(projectIdWithName);

    } else { // the selections are following a project dir
      ProjectEntity project = (ProjectEntity) dirNavigation.getFirst(DirNavigation.NodeType.PROJECT);
      List<Long> fileIdList = new ArrayList<>();
      for (TableItemEntity entity : selections) {
        ProjectFileEntity fileEntity = (ProjectFileEntity) entity;
        fileIdList.add(fileEntity.getFileId());
      }
      task = control.countNewDownloadPath(project.getProjectId(), project.getProjectName(), fileIdList);
    }
    return task;
  }

  @Override
  protected synchronized void navigationForward(int index) {

    // At the root every row is a project; below it, project rows are ignored and only directories
    // are pushed, so opening a plain file does not change the location.
    TableItemEntity item = table.getItems().get(index);
    DirNavigation.NodeType type;
    LabeledEntity entity;

    if (dirNavigation.isRootCurrent()) {
      ProjectEntity project = (ProjectEntity) item;
      type = DirNavigation.NodeType.PROJECT;
      entity = project;
    } else {
      if (item instanceof ProjectEntity) {
        return;
      }

      ProjectFileEntity file = (ProjectFileEntity) item;
      type = (file.getStorageType() == FileStorageType.TYPE_DIR) ? DirNavigation.NodeType.DIR : DirNavigation.NodeType.FILE;
      entity = item;
    }

    // only use for navigation to dir
    if (type != DirNavigation.NodeType.FILE) {
      dirNavigation.push(entity, type);
    }
  }

  private void setProjectTableData(List<ProjectItem> projects) {
    // A null list becomes empty, so the table is cleared instead of failing.
    if (null == projects) { // should not null at any scenario
      projects = Collections.emptyList();
    }

    List<TableItemEntity> collect = projects.stream().map(ProjectEntity::new).collect(Collectors.toList());
    table.setItems(FXCollections.observableArrayList(collect));
  }

  private void setFileTableData(List<DeliveryFileItem> files, String defCreator) {
    if (null == files) { // should not null at any scenario
      files = Collections.emptyList();
    }

    List<TableItemEntity> collect = files
            .stream()
            .map(ProjectFileEntity::new)
            .peek(p -> p.setCreateUser(defCreator))
            .collect(Collectors.toList());
    table.setItems(FXCollections.observableArrayList(collect));
  }

  private void setPaginationInfo(PageResult<?> pageResult) {
    int size = pageResult.getTotal();
    pagination.setTotalSize(size);
    pageSize = pagination.getPageSize();
    pagination.setPageSize(pageSize);

    if (size > 0) {
      // Ceiling division, e.g. 65 items at 30 per page gives 2 remainder 5, hence 3 pages. With a
      // total of 0 the page count and index are left as they were.
      int pageCount = size / pageSize;
      if (size % pageSize > 0) {
        pageCount++;
      }
      pagination.setPageCount(pageCount);

      // user data marks the index change as programmatic, so the page listener does not reload
      pagination.setUserData(pageResult);
      // The server's one-based page becomes a zero-based index, clamped so page 0 or below maps to
      // index 0.
      pagination.setCurrentPageIndex(Math.max(pageResult.getPage(), 1) - 1);
      pagination.setUserData(null);
    }
  }

  @Override
  public void setWindow(NormalizedWindow window) {
    this.window = window;
  }

  @Override
  protected boolean tableItemNavigable() {
    return true;
  }
}
