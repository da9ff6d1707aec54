/*
 * Builds and runs the settings dialog, where the user picks a server node, a language, the
 * system-proxy flag and, when enabled, download parallelism and threads. Each opening clears and
 * rebuilds the rows from SettingsDesc and CurrentSettings. Property fields mirror the widgets so
 * that saveSettings can read them after the dialog closes. Saving persists the values, then may
 * show a restart tip, switch the locale, or publish an unauthorized event and resync server time.
 * A debug-only double-click on the title zips logs and data files in the background or clears
 * caches.
 */
package com.obdania.fontaine.controller.dialogs;

import com.obdania.fontaine.GUIUtils;
import com.obdania.fontaine.config.CurrentSettings;
import com.obdania.fontaine.config.SettingsDesc;
import com.obdania.fontaine.constant.PropertiesNames;
import com.obdania.fontaine.controller.BaseController;
import com.obdania.fontaine.controller.GUIControl;
import com.obdania.fontaine.events.UserUnAuthorizedEvent;
import com.obdania.fontaine.exceptions.BGIStatusException;
import com.obdania.fontaine.framework.Action;
import com.obdania.fontaine.framework.annotation.RefreshScope;
import com.obdania.fontaine.service.CurrentSession;
import com.obdania.fontaine.utils.FileUtils;
import com.obdania.fontaine.view.dialogs.SettingsView;
import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXRadioButton;
import com.jfoenix.validation.RequiredFieldValidator;

import de.felixroske.jfxsupport.FXMLController;
import de.felixroske.jfxsupport.GUIState;

import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Window;
import javafx.util.StringConverter;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Lazy;
import org.springframework.util.StringUtils;

/**
 * Spring-managed FXML controller whose settings rows are rebuilt on every opening of the dialog;
 * the dialog and callParent fields are held only between showDialog and the dialog closing.
 */
@FXMLController
@RefreshScope
public class SettingsController implements Initializable, ApplicationContextAware {
    private static final Logger log = LoggerFactory.getLogger(SettingsController.class);

    /**
     * Container for the generated rows; addSettingsNode appends to it and loadSettings empties it
     * before rebuilding.
     */
    public VBox settingsContent;
    private final SettingsDesc desc;
    private final CurrentSettings settings;
    public Label txtInfo;
    private Dialog<ButtonType> dialog;
    private ToggleGroup languageToggleGroup;
    /**
     * Bound to the node combo's selected item, so saveSettings reads the choice without touching
     * the combo.
     */
    private final ObjectProperty<SettingsDesc.VisitNodeDesc> visitNode = new SimpleObjectProperty<>();
    private JFXComboBox<SettingsDesc.VisitNodeDesc> visitNodeComboBox;
    /**
     * Bound to the parallel-downloads combo when it is built. It stays 0 when that row is hidden
     * or nothing is selected, and saveSettings treats 0 as "no change".
     */
    private final IntegerProperty maxDownloadFiles = new SimpleIntegerProperty(0);
    /**
     * Same as maxDownloadFiles but for the per-file thread combo, which offers 1 to 9.
     */
    private final IntegerProperty downloadThreads = new SimpleIntegerProperty(0);
    private final BooleanProperty useSystemProxy = new SimpleBooleanProperty(false);
    private ResourceBundle resources;
    private ApplicationContext applicationContext;
    @Resource
    @Lazy
    private GUIControl control;
    /**
     * Controller that opened the dialog; it runs the time-sync and log-dump tasks, so showDialog
     * must have run before those paths.
     */
    private BaseController callParent;

    public SettingsController(SettingsDesc desc, CurrentSettings settings) {
        this.desc = desc;
        this.settings = settings;
    }

    /**
     * A second call while a dialog is open does nothing, because dialog stays non-null until the
     * hidden handler clears it. An OK result saves on a later FX pulse and passes call on to the
     * time sync.
     */
    public void showDialog(BaseController parent, Action call) {
        if (null == dialog) {
            this.callParent = parent;
            Dialog<ButtonType> dialog = GUIUtils.showDialog(SettingsView.class);
            this.dialog = dialog;
            loadSettings();
            dialog.setOnHidden(e -> {
                if (dialog.getResult() == ButtonType.OK) {
                    Platform.runLater(() -> saveSettings(call));
                }
                this.dialog = null;
            });
        }
    }

    /**
     * Forces text typed into the editable node combo through the converter before validating. If
     * the combo is empty, the required validator fails, no result is set and the dialog stays
     * open; setting a result is what closes a JavaFX Dialog.
     */
    public void onConfirm(ActionEvent actionEvent) {
        if (visitNodeComboBox != null) {
            visitNodeComboBox.commitValue();
        }
        if (visitNodeComboBox != null && visitNodeComboBox.validate()) {
            dialog.setResult(ButtonType.OK);
        }
    }

    /**
     * The null check lets chooseAndLogDump call this with no dialog open.
     */
    public void onCancel(ActionEvent actionEvent) {
        if (null != dialog) {
            dialog.setResult(ButtonType.CANCEL);
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        this.resources = resources;
        initVisitNodeDescName();
        buildSettingsContent();
    }

    /**
     * Overwrites each node's name with the bundle text for its key, in place on the shared
     * SettingsDesc list. A key missing from the bundle is only logged, and that node keeps its old
     * name.
     */
    private void initVisitNodeDescName() {
        List<SettingsDesc.VisitNodeDesc> visitNodes = desc.getVisitNodes();
        for (SettingsDesc.VisitNodeDesc vs : visitNodes) {
            if (StringUtils.hasText(vs.getKey())) {
                try {
                    String name = resources.getString(vs.getKey());
                    vs.setName(name);
                } catch (Exception e) {
                    log.error("Unable resolve visit-node-desc key: [" + vs.getKey() + "] ", e);
                }
            }
        }
    }

    public CurrentSettings getSettings() {
        return settings;
    }

    /**
     * The version line appears only when a build time is configured. The node combo is editable
     * and uses a converter that shows a node's name, or its URL when the name is blank. Its
     * converter is set before selectVisitNodeBySettings so that a free-form URL can be shown.
     */
    private void buildSettingsContent() {
        String buildTime = applicationContext.getEnvironment().getProperty(PropertiesNames.VERSION_BUILD, "");
        String versionTag = applicationContext.getEnvironment().getProperty(PropertiesNames.VERSION_TAG, "");
        if (StringUtils.hasText(buildTime)) {
            String version = String.format("Version: %s (Build.%s)", versionTag, buildTime);
            txtInfo.setText(version);
        }
        String visitNodes = resources.getString("txt.visit-nodes");
        JFXComboBox<SettingsDesc.VisitNodeDesc> comboBox = new JFXComboBox<>();
        comboBox.setEditable(true);
        visitNodeComboBox = comboBox;
        comboBox.setItems(FXCollections.observableList(desc.getVisitNodes()));
        comboBox.setConverter(new StringConverter<SettingsDesc.VisitNodeDesc>() {
                    @Override
                    public String toString(SettingsDesc.VisitNodeDesc object) {
                        if (object != null) {
                            return !StringUtils.hasText(object.getName()) ? object.getUrl() : object.getName();
                        }
                        return "";
                    }

                    @Override
                    public SettingsDesc.VisitNodeDesc fromString(String string) {
                        if (StringUtils.hasText(string)) {
                            for (SettingsDesc.VisitNodeDesc desc : desc.getVisitNodes()) {
                                if (string.trim().equals(desc.getName())) {
                                    return desc;
                                }
                            }
                            return new SettingsDesc.VisitNodeDesc().setUrl(string);
                        }
                        return null;
                    }
                }
        );
        selectVisitNodeBySettings();
        comboBox.setValidators(new RequiredFieldValidator(resources.getString("msg.visit-nodes.required")));
        // Binding after the initial selection means visitNode already holds the stored node when
        // the dialog opens.
        this.visitNode.bind(comboBox.getSelectionModel().selectedItemProperty());
        addSettingsNode(visitNodes, comboBox);

        String language = resources.getString("txt.language");
        ToggleGroup group = new ToggleGroup();
        List<JFXRadioButton> radioButtons = new ArrayList<>();
        // One radio button per supported language; its user data holds the language key that
        // saveSettings stores. The stored language preselects a button, compared without regard to
        // case.
        for (Map.Entry<String, String> entry :
                desc.getSupportedLanguages().entrySet()) {
            String key = entry.getKey();
            String text = entry.getValue();
            JFXRadioButton radioButton = new JFXRadioButton(text);
            radioButton.setUserData(key);
            radioButton.setToggleGroup(group);
            radioButtons.add(radioButton);
            if (StringUtils.hasText(settings.getLanguage()) && key.equalsIgnoreCase(settings.getLanguage())) {
                radioButton.setSelected(true);
            }
        }
        this.languageToggleGroup = group;

        addSettingsNode(language, radioButtons.toArray(new JFXRadioButton[0]));
        // add system proxy checkBox
        String proxyTitle = resources.getString("txt.system-proxy");
        JFXCheckBox proxyCheck = new JFXCheckBox();
        // The property is bound before the box is set from settings, so it starts with the stored
        // value.
        useSystemProxy.bind(proxyCheck.selectedProperty());
        proxyCheck.selectedProperty().set(settings.isUseSystemProxy());
        addSettingsNode(proxyTitle, proxyCheck);
        // add download thread settings
        addDownloadThreadSettings();
    }

    /**
     * Each row is added only when its settings flag is on. The combo's index is the stored value
     * minus one: a stored 3 selects index 2, which holds 3. A stored value outside 1 to 5 (or 1 to
     * 9 for threads) leaves nothing selected, so the bound property reads 0.
     */
    private void addDownloadThreadSettings() {
        if (settings.isEnableTaskSettings()) {
            String downloadParallel = resources.getString("txt.download-parallel");
            JFXComboBox<Integer> comboBox = new JFXComboBox();
            comboBox.setItems(FXCollections.observableArrayList(IntStream.range(1, 6).boxed().collect(Collectors.toList())));
            comboBox.getSelectionModel().select(settings.getMaxDownloadFiles() - 1);
            comboBox.setMinWidth(80);
            this.maxDownloadFiles.bind(comboBox.getSelectionModel().selectedItemProperty());
            StackPane sp = new StackPane();
            sp.getChildren().add(comboBox);
            sp.setAlignment(Pos.CENTER_RIGHT);
            HBox.setHgrow(sp, Priority.ALWAYS);
            addSettingsNode(downloadParallel, sp);
        }

        if (settings.isEnableThreadSettings()) {
            String downloadThreads = resources.getString("txt.download-threads");
            JFXComboBox<Integer> comboBox = new JFXComboBox();
            comboBox.setItems(FXCollections.observableArrayList(IntStream.range(1, 10).boxed().collect(Collectors.toList())));
            comboBox.getSelectionModel().select(settings.getEachFileDownloadThreads() - 1);
            comboBox.setMinWidth(80);
            this.downloadThreads.bind(comboBox.getSelectionModel().selectedItemProperty());
            StackPane sp = new StackPane();
            sp.getChildren().add(comboBox);
            sp.setAlignment(Pos.CENTER_RIGHT);
            HBox.setHgrow(sp, Priority.ALWAYS);
            addSettingsNode(downloadThreads, sp);
        }
    }

    /**
     * Each row is a label plus an HBox of value nodes that grows to fill the width; the rows stack
     * in settingsContent in call order.
     */
    private void addSettingsNode(String name, Node... valueNodes) {
        HBox box = new HBox();
        box.setSpacing(10);
        box.setAlignment(Pos.CENTER_LEFT);
        Label label = new Label(name);
        label.getStyleClass().add("settings-name");
        HBox valueBox = new HBox();
        valueBox.setSpacing(20);
        valueBox.getStyleClass().add("settings-value");
        valueBox.getChildren().setAll(valueNodes);
        HBox.setHgrow(valueBox, Priority.ALWAYS);
        VBox.setVgrow(box, Priority.ALWAYS);
        box.getChildren().setAll(label, valueBox);
        settingsContent.getChildren().add(box);
    }

    /**
     * Runs after the dialog has closed. The language key is written to settings before the node
     * URL is checked.
     */
    private void saveSettings(Action call) {
        String languageKey = languageToggleGroup.getSelectedToggle() == null ? null : (String) languageToggleGroup.getSelectedToggle().getUserData();
        Locale locale = null;
        boolean nodeChanged = false;
        if (null != languageKey) {
            locale = Locale.forLanguageTag(languageKey);
            settings.setLanguage(languageKey);
            // need change locale
            if (Locale.getDefault() == locale) {
                locale = null;
            }
        }

        SettingsDesc.VisitNodeDesc visitNodeValue = visitNode.get();
        if (visitNodeValue != null && StringUtils.hasText(visitNodeValue.getUrl())) {
            if (!Objects.equals(settings.getVisitNode(), visitNodeValue.getUrl())) {
                String url = visitNodeValue.getUrl();
                try {
                    String[] split = url.split("://");
                    if (split.length < 2) {
                        url = "https://" + url;
                        visitNodeValue.setUrl(url);
                    }
                    URL parsedUrl = new URL(url);
                    url = parsedUrl.toString();
                } catch (MalformedURLException e) {
                    GUIUtils.startBuildAlert(resources)
                            .withTitle(resources.getString("txt.info.title"))
                            .withContent(resources.getString("txt.error.url"))
                            .showAndWait();
                    selectVisitNodeBySettings();
                    return;
                }
                settings.setVisitNode(url);
                nodeChanged = true;
            }
        }
        // A changed parallel-download count, thread count or proxy flag sets tipRestart; values of
        // 0 are skipped by the guards. The flag is compared before it is overwritten.
        boolean tipRestart = false;
        if (maxDownloadFiles.get() > 0 && maxDownloadFiles.get() != settings.getMaxDownloadFiles()) {
            settings.setMaxDownloadFiles(maxDownloadFiles.get());
            tipRestart = true;
        }

        if (downloadThreads.get() > 0 && downloadThreads.get() != settings.getEachFileDownloadThreads()) {
            settings.setEachFileDownloadThreads(downloadThreads.get());
            tipRestart = true;
        }
        if (settings.isUseSystemProxy() != useSystemProxy.get()) {
            tipRestart = true;
        }
        settings.setUseSystemProxy(useSystemProxy.get());

        // Persisted before the tip and the locale switch, so the reloaded window sees the new
        // values.
        CurrentSettings.save(settings);
        if (tipRestart) {
            GUIUtils.startBuildAlert(resources)
                    .withTitle(resources.getString("txt.info.title"))
                    .withContent(resources.getString("txt.download-settings-change"))
                    .showAndWait();
        }
        if (locale != null) {
            if (nodeChanged) {
                // the reloaded window sends its first requests at once: they go to the new node
                control.refreshSettingsNodeAction().act();
            }
            GUIUtils.changeLocale(locale);
        }
        // A new node publishes UserUnAuthorizedEvent(-1) and resyncs server time through the
        // opening controller; call runs when that task ends.
        if (nodeChanged) {
            applicationContext.publishEvent(new UserUnAuthorizedEvent(-1));
            callParent.startVoidTask(control.syncServerTime(),call);
        }
    }

    /**
     * Active only with debug logging on. A primary double-click dumps logs; a secondary
     * double-click clears the API and toast caches.
     */
    public void onTitleClicked(MouseEvent mouseEvent) {
        if (log.isDebugEnabled()) {
            if (mouseEvent.getButton() == MouseButton.PRIMARY && mouseEvent.getClickCount() == 2) {
                chooseAndLogDump();
            }else if (mouseEvent.getButton() == MouseButton.SECONDARY && mouseEvent.getClickCount() == 2) {
                control.apiCacheClear();
                control.toastCacheClear();
            }
        }
    }

    /**
     * Called on each showDialog: rows are rebuilt from scratch, then the combo is reselected by
     * exact URL (ignoring case) and the language toggle by an exact key match.
     */
    private void loadSettings() {
        settingsContent.getChildren().clear();
        buildSettingsContent();
        if (!StringUtils.isEmpty(settings.getVisitNode())) {
            int size = visitNodeComboBox.getItems().size();
            for (int i = 0; i < size; i++) {
                if (visitNodeComboBox.getItems().get(i).getUrl().equalsIgnoreCase(settings.getVisitNode())) {
                    visitNodeComboBox.getSelectionModel().select(i);
                    break;
                }
            }
        }
        for (Toggle toggle : languageToggleGroup.getToggles()) {
            if (toggle.getUserData().equals(settings.getLanguage())) {
                languageToggleGroup.selectToggle(toggle);
                break;
            }
        }
    }

    /**
     * Looks up the stored URL in the desc list by position, relying on the combo items being that
     * same list. A URL that is not in the list is selected as a new nameless node, so a custom URL
     * still shows. Nothing is selected when no URL is stored.
     */
    private void selectVisitNodeBySettings() {
        if (StringUtils.hasText(settings.getVisitNode())) {
            boolean selected = false;
            int size = desc.getVisitNodes().size();
            for (int i = 0; i < size; i++) {
                if (desc.getVisitNodes().get(i).getUrl().equalsIgnoreCase(settings.getVisitNode())) {
                    visitNodeComboBox.getSelectionModel().select(i);
                    selected = true;
                    break;
                }
            }

            if (!selected) {
                visitNodeComboBox.getSelectionModel().select(new SettingsDesc.VisitNodeDesc().setUrl(settings.getVisitNode()));
            }
        }
    }

    private void openDir(File dir) {
        Desktop desk = Desktop.getDesktop();
        try {
            if (dir.exists()) {
                desk.open(dir);
            }
        } catch (IOException e) {
            log.error("Unable to open desktop dir: " + dir.getAbsolutePath(), e);
        }
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    /**
     * The chooser is owned by the dialog's window while one is open, otherwise by the main stage.
     * A cancelled chooser returns null and nothing happens. The zip name carries the current
     * millis, so repeated dumps do not overwrite each other.
     */
    private void chooseAndLogDump() {
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle(resources.getString("txt.choose.dump.log"));
        Window window = Optional.ofNullable(dialog)
                .map(Dialog::getDialogPane)
                .map(Node::getScene)
                .map(Scene::getWindow)
                .orElse(GUIState.getStage());
        File dir = chooser.showDialog(window);
        if (null != dir) {
            String targetDir = dir.getAbsolutePath();
            File outFile = Paths.get(targetDir).resolve("GENEAN_DUMP_LOG_" + System.currentTimeMillis() + ".zip").toFile();
            // 先关闭
            onCancel(null);
            // The zipping runs as a background task; on success the parent shows a toast with the
            // zip's file name.
            Task<Void> task = control.backgroundService().submitGUITask(() -> doDumpLogs(outFile));
            String successMsg = resources.getString("txt.tip.dump.log") + outFile.getName();
            callParent.startTask(task, v -> callParent.window().toastSuccess(successMsg));
        }
    }

    /**
     * Picks top-level entries of the current path whose lowercase name contains "log" or the
     * session data dir name, or ends in .bin or .properties. It then zips every regular file under
     * them. If the directory cannot be listed, no zip is created.
     */
    private void doDumpLogs(File outFile) {
        String currentPath = FileUtils.getCurrentPath();
        File sourceDir = new File(currentPath);
        File[] rootFiles = sourceDir.listFiles(pathname -> {
            String name = pathname.getName().toLowerCase();
            return name.contains("log") || name.contains(CurrentSession.getDataDirName()) || name.endsWith(".bin") || name.endsWith(".properties");
        });
        if (rootFiles != null) {
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outFile))) {
                List<File> files = listAllFiles(rootFiles);
                // Copies in 1 KB chunks; read returns -1 at end of file, which ends the loop.
                byte[] buffer = new byte[1024];
                for (File file : files) {
                    try (FileInputStream fis = new FileInputStream(file)) {
                        String name = getRelativePath(file, sourceDir);
                        out.putNextEntry(new ZipEntry(name));
                        int len;
                        while ((len = fis.read(buffer)) > 0) {
                            out.write(buffer, 0, len);
                        }
                        out.closeEntry();
                    }
                }
            } catch (IOException e) {
                log.error("Error dump logs to: " + outFile, e);
                throw new BGIStatusException("txt.error.dum.log");
            }
        }
    }

    /**
     * Depth-first walk that keeps regular files and drops any .zip, so earlier dumps and the
     * output zip itself, if written inside the scanned tree, are not packed. Directories that
     * cannot be listed are skipped.
     */
    private List<File> listAllFiles(File[] listFiles) {
        List<File> files = new ArrayList<>();
        for (File file : listFiles) {
            if (file.isDirectory()) {
                File[] subFiles = file.listFiles();
                if (subFiles != null) {
                    files.addAll(listAllFiles(subFiles));
                }
            } else if (file.isFile() && !file.getName().toLowerCase().endsWith(".zip")) {
                files.add(file);
            }
        }
        return files;
    }

    /**
     * The entry name is the path relative to the scanned root, e.g. root/logs/app.log becomes
     * logs/app.log, so the folder layout is kept inside the zip.
     */
    private String getRelativePath(File file, File baseDir) {
        return baseDir.toPath().relativize(file.toPath()).toString();
    }
}
