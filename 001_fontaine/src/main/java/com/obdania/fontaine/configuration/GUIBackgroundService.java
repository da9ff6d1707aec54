/*
 * Wraps callables, runnables and CompletableFutures in JavaFX Tasks, so callers can watch state
 * and results that Task reports on the FX application thread. The Callable and Runnable overloads
 * build a Task and pass it to the Task overload, which hands it to the inherited pool through
 * super.submit. The CompletableFuture overload never uses the pool.
 */
package com.obdania.fontaine.configuration;

import com.obdania.fontaine.config.CurrentSettings;
import com.obdania.fontaine.service.BackgroundService;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

import javafx.concurrent.Task;

/**
 * gui background execute pool <br>
 * submited task will throw result in ui thread.
 *
 */
public class GUIBackgroundService extends BackgroundService {

    public GUIBackgroundService(CurrentSettings settings) {
        super(settings);
    }

    public <V> Task<V> submitGUITask(Callable<V> action) {
        Task<V> task = new Task<V>() {
            @Override
            protected V call() throws Exception {
                return action.call();
            }
        };
        return submitGUITask(task);
    }

    public <V> Task<V> submitGUITask(CompletableFuture<V> future) {
        Task<V> task = new Task<V>() {
            @Override
            protected V call() throws Exception {
                return future.get();
            }
        };
        // Instead of using a pool thread, the task runs once the future completes, on the future's
        // default async executor. There get() returns at once or throws ExecutionException, which
        // moves the task to FAILED.
        future.whenCompleteAsync((r, e) -> task.run());
        return task;
    }


    public Task<Void> submitGUITask(Runnable action) {
        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                action.run();
                return null;
            }
        };
        return submitGUITask(task);
    }

    public <V> Task<V> submitGUITask(Task<V> task) {
        super.submit(task);
        return task;
    }

}
