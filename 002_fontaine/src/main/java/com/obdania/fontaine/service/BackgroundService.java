package com.obdania.fontaine.service;

import com.obdania.fontaine.config.CurrentSettings;
import com.obdania.fontaine.utils.SimpleThreadFactory;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Executor of request and other background work, sized by {@link CurrentSettings#getRequestThreads()}.
 */
public class BackgroundService {
    private final Set<Future<?>> tasks = ConcurrentHashMap.newKeySet();
    private final ThreadPoolExecutor executor;

    public BackgroundService(CurrentSettings settings) {
        int threads = settings.getRequestThreads();
        this.executor = new ThreadPoolExecutor(threads, threads, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), SimpleThreadFactory.create("request")) {
            @Override
            protected void afterExecute(Runnable r, Throwable t) {
                tasks.remove(r);
            }
        };
        this.executor.allowCoreThreadTimeOut(true);
    }

    /**
     * Run a task in the pool; a {@link RunnableFuture} (e.g. a JavaFX Task) is run as it is, so cancelling it works.
     */
    public void submit(Runnable task) {
        RunnableFuture<?> future = task instanceof RunnableFuture ? (RunnableFuture<?>) task : new FutureTask<>(task, null);
        tasks.add(future);
        executor.execute(future);
    }

    /**
     * Cancel all queued and running tasks; the service stays usable.
     */
    public void cancelAll() {
        for (Future<?> task : tasks) {
            task.cancel(true);
        }
        tasks.clear();
        executor.purge();
    }
}
