/*
 * Abstract base for FXML controllers. initialize is final: it stores the bundle, resolves the
 * error messages and only then calls the afterInitialize hook. The start* methods never run a
 * task; they only attach listeners to one. They bind the optional loading node to the task's
 * running state and route results or failures to handlers or to toasts on window(). startApiTask
 * unwraps RetResultEntity on top of startTask. A listener added after a task has already finished
 * never fires.
 */
package com.obdania.fontaine.controller;

import com.obdania.fontaine.constant.RetCodes;
import com.obdania.fontaine.controls.NormalizedWindow;
import com.obdania.fontaine.exceptions.BGIStatusException;
import com.obdania.fontaine.framework.Action;
import com.obdania.fontaine.service.entity.RetResultEntity;

import java.net.URL;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.value.ObservableBooleanValue;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.fxml.Initializable;
import javafx.scene.Node;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sqlite.SQLiteException;

/**
 * all gui controllers's base class.
 */
public abstract class BaseController implements Initializable {
    private static final Logger log = LoggerFactory.getLogger(BaseController.class);

    /**
     * Replaced in initialize whenever apiErrorMessageKey() returns a key.
     */
    protected String errorApiMsg = "Server Error.";
    /**
     * Null until initialize reads "txt.error.network". A missing key throws
     * MissingResourceException there.
     */
    protected String errorNetworkMsg;
    // batch bindings, which their tasks hold only weakly, are kept here until the tasks end
    private final Set<BooleanBinding> batchBindings = new HashSet<>();

    protected ResourceBundle resourceBundle;

    public abstract NormalizedWindow window();

    /**
     * Subclasses may return a node whose visibility follows task activity. Null means no indicator
     * is shown.
     */
    protected Node loading() {
        return null;
    }

    protected String apiErrorMessageKey() {
        return null;
    }

    @Override
    public final void initialize(URL location, ResourceBundle resources) {
        resourceBundle = resources;
        errorNetworkMsg = resources.getString("txt.error.network");
        if (apiErrorMessageKey() != null) {
            errorApiMsg = resources.getString(apiErrorMessageKey());
        }
        // Called last, so subclasses already see resourceBundle and both messages set.
        afterInitialize(location, resources);
    }

    protected void afterInitialize(URL location, ResourceBundle resources) {

    }

    public void startApiTask(Task<RetResultEntity<?>> task, Action resultHandle) {
        startApiTask(task, resultHandle, null);
    }

    public void startApiTask(Task<RetResultEntity<?>> task, Action resultHandle, Consumer<RetResultEntity<?>> apiErrorHandle) {
        // The double cast through Task<?> reuses the generic overload. The unwrapped result is
        // discarded, and only the Action runs on success.
        startApiTask((Task<RetResultEntity<Object>>) (Task<?>) task, o -> {
            if (resultHandle != null) {
                resultHandle.act();
            }
        }, apiErrorHandle);
    }


    public <T> void startApiTask(Task<RetResultEntity<T>> task, Consumer<T> resultHandle) {
        startApiTask(task, resultHandle, null);
    }

    public <T> void startApiTask(Task<RetResultEntity<T>> task, Consumer<T> resultHandle, Consumer<RetResultEntity<?>> apiErrorHandle) {
        startTask(task, result -> {
            // A null result counts as an API failure, so apiErrorHandle may receive null.
            if (result != null && result.isSuccess()) {
                if (resultHandle != null) {
                    resultHandle.accept(result.getResult());
                }
            } else {
                log.debug("request api fail response: {}", result);
                if (apiErrorHandle != null) {
                    apiErrorHandle.accept(result);
                } else {
                    String msg = errorApiMsg;
                    // The old-version and not-logged-in codes get specific messages. Any other
                    // failure falls back to errorApiMsg.
                    if (result != null && result.getRetCode() == RetCodes.RET_CLIENT_OLD_VERSION) {
                        msg = resourceBundle.getString("txt.error.version");
                    }
                    if (result != null && result.getRetCode() == RetCodes.RET_USER_UNLOGIN) {
                        msg = resourceBundle.getString("txt.error.unlogin");
                    }
                    window().toastError(msg);
                }
            }
        });
    }


    public <T> void startTask(Task<T> task, Consumer<T> resultHandle) {
        Node loading = loading();
        if (null != loading) {
            // Rebinding means the indicator follows only the most recent task. An earlier task
            // that is still running no longer controls it.
            loading.visibleProperty().unbind();
            loading.visibleProperty().bind(task.runningProperty());
        }
        // State changes arrive on the FX thread, so handlers can update the UI directly.
        task.stateProperty().addListener((observable, oldValue, newValue) -> {
            switch (newValue) {
                case SUCCEEDED:
                    if (resultHandle != null) {
                        resultHandle.accept(task.getValue());
                    }
                    break;
                case FAILED: {
                    Throwable exception = task.getException();

                    String msg = errorNetworkMsg;
                    if (exception instanceof BGIStatusException) {
                        String key = ((BGIStatusException) exception).getMessageKey();
                        // An unknown key makes getString throw. The error is logged and the
                        // network message is kept.
                        try {
                            msg = resourceBundle.getString(key);
                        } catch (Exception e) {
                            log.error("Unknown status error message of key=" + key, e);
                        }
                    } else {
                        // walk the cause chain looking for a busy sqlite database
                        Throwable e = exception;
                        // The e.getCause() != e check stops the walk at a self-referencing cause.
                        // A busy database gets its own toast and returns early, without logging.
                        // For example, a RuntimeException wrapping a SQLiteException whose message
                        // contains "[SQLITE_BUSY]" matches on the second pass.
                        do {
                            if (e instanceof SQLiteException && e.getMessage().contains("[SQLITE_BUSY]")) {
                                window().toastError(resourceBundle.getString("txt.error.busy"));
                                return;
                            }
                            if (e != null && e.getCause() != e) {
                                e = e.getCause();
                            } else {
                                break;
                            }
                        } while (e != null);
                    }

                    window().toastError(msg);
                    log.error("Task execute error:", exception);
                    break;
                }
                default:
                    break;
            }
        });
    }

    /**
     * On failure no toast is shown: the exception is only logged, and fail receives nothing about
     * it.
     */
    public void startVoidTask(Task<Void> task, Action success, Action fail) {
        Node loading = loading();
        if (null != loading) {
            loading.visibleProperty().unbind();
            loading.visibleProperty().bind(task.runningProperty());
        }
        task.stateProperty().addListener((observable, oldValue, newValue) -> {
            switch (newValue) {
                case SUCCEEDED:
                    if (success != null) {
                        success.act();
                    }
                    break;
                case FAILED:
                    Throwable exception = task.getException();
                    if (fail != null) {
                        fail.act();
                    }
                    log.error("Task execute error:", exception);
                    break;
                default:
                    break;
            }
        });
    }

    public void startVoidTask(Task<Void> task, Action handle) {
        // The same action runs whether the task succeeds or fails.
        startVoidTask(task, handle, handle);
    }

    public <T> void startBatchTask(Collection<Task<T>> tasks, Consumer<Collection<T>> resultHandle) {

        // An empty collection registers nothing, so resultHandle is never called.
        if (tasks.isEmpty()) {
            return;
        }

        List<ReadOnlyBooleanProperty> propertyList = tasks.stream().map(Task::runningProperty).collect(Collectors.toList());
        // True while any task is running. It is recomputed whenever any running property changes.
        BooleanBinding booleanBinding = Bindings.createBooleanBinding(() -> propertyList.stream().anyMatch(ObservableBooleanValue::get), propertyList.toArray(new ReadOnlyBooleanProperty[0]));
        Node loading = loading();
        if (null != loading) {
            loading.visibleProperty().unbind();
            loading.visibleProperty().bind(booleanBinding);
        }

        batchBindings.add(booleanBinding);
        // An invalidation listener fires only when the binding goes from valid to invalid. Calling
        // get() inside it revalidates the binding, so later changes are reported too.
        booleanBinding.addListener(o -> {
            if (!booleanBinding.get()) {
                batchBindings.remove(booleanBinding);
                List<T> resultList = tasks.stream().filter(t -> t.getState() == Worker.State.SUCCEEDED).map(Task::getValue).collect(Collectors.toList());
                // Unless every task succeeded, resultHandle is skipped entirely. A toast appears
                // only when a failed task carries an exception. For example, with three tasks
                // where two succeed and one is cancelled, 2 ≠ 3 and the throwables list is empty,
                // so nothing is shown.
                if (resultList.size() != tasks.size()) {
                    List<Throwable> throwables = tasks.stream().filter(t -> t.getState() == Worker.State.FAILED).map(Task::getException).filter(Objects::nonNull).collect(Collectors.toList());
                    if (!throwables.isEmpty()) {
                        window().toastError(errorNetworkMsg);
                        log.error("Batch task execute error: ", throwables.get(0));
                    }
                } else if (!resultList.isEmpty() && resultHandle != null) {
                    resultHandle.accept(resultList);
                }
            }
        });

    }

    public ResourceBundle getResourceBundle() {
        return resourceBundle;
    }
}
