/*
 * Holds a concurrent map from source keys to target values. When the first entry is added to an
 * adapter that is not readonly, it starts a daemon thread that calls the abstract sync on every
 * entry, pausing syncInterval milliseconds between passes. Each pass first drops keys queued by
 * markToRemove, then runs sync over the map through doSyncValue, then calls eachSync. cleanAll
 * empties the map and the removal queue and stops the thread, so a later addData starts a new one.
 * Readonly adapters store and look up data but never start the loop.
 */
package com.obdania.fontaine.transfer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据变更监听
 *
 */
public abstract class DataSyncAdapter<V, T> {
    private final static Logger log = LoggerFactory.getLogger(DataSyncAdapter.class);
    /**
     * Concurrent map, so the loop thread can iterate it while callers add, update or remove
     * entries.
     */
    private final Map<V, T> recordMap;
    private SyncDataLoop dataLoop;
    private final boolean readonly;

    public DataSyncAdapter() {
        this(false);
    }

    public DataSyncAdapter(boolean readonly) {
        recordMap = new ConcurrentHashMap<>();
        this.readonly = readonly;
    }

    /**
     * Read by the loop thread before each sleep, so a new value applies from the next pause on.
     */
    private long syncInterval = 500L;

    protected DataSyncAdapter<V, T> setSyncInterval(long syncInterval) {
        this.syncInterval = syncInterval;
        return this;
    }

    /**
     * Interrupting and clearing dataLoop lets the next addData on a non-readonly adapter start a
     * fresh loop thread.
     */
    public final void cleanAll() {
        recordMap.clear();
        clearAllRemoveMark();
        if (dataLoop != null) {
            dataLoop.interrupt();
            dataLoop = null;
        }
    }

    public final void cleanData() {
        recordMap.clear();
        clearAllRemoveMark();
    }

    public void addData(V from, T to) {
        if (from != null) {
            recordMap.put(from, to);
            // The outer check avoids taking the lock once a loop exists. The re-check under the
            // lock keeps two racing callers from starting two threads.
            if (!readonly && dataLoop == null) {
                synchronized (this) {
                    if (dataLoop == null) {
                        dataLoop = new SyncDataLoop();
                        dataLoop.setDaemon(true);
                        dataLoop.start();
                    }
                }
            }
        }
    }

    public void addData(Map<V, T> records) {
        if (records != null && !records.isEmpty()) {
            records.forEach(this::addData);
        }
    }

    public Optional<T> find(V from) {
        if (from != null) {
            return Optional.ofNullable(recordMap.get(from));
        }
        return Optional.empty();
    }

    /**
     * Scans every key and returns the first one for which finder returns true. The order follows
     * the map's iteration, so when several keys match, which one is returned is not fixed.
     */
    public Optional<V> find(T to, BiFunction<V, T, Boolean> finder) {
        if (to != null) {
            return recordMap.keySet().stream()
                    .filter(from -> finder.apply(from, to))
                    .findFirst();
        }
        return Optional.empty();
    }

    public void foreachData(BiConsumer<V, T> action) {
        if (!recordMap.isEmpty()) {
            recordMap.forEach(action);
        }
    }

    /**
     * Between the remove and the re-add, a concurrent find or sync pass can miss this key.
     */
    public void update(V from, T to) {
        if (from != null) {
            recordMap.remove(from);
            addData(from, to);
        }
    }

    public abstract void sync(V src, T that);

    /**
     * Subclasses can override this to wrap the whole sync pass; by default the pass just runs.
     */
    protected void doSyncValue(Runnable action) {
        if (action != null) {
            action.run();
        }
    }

    protected void eachSync() {

    }

    /**
     * Removal is deferred: the entry stays in the map, and can still be synced, until the next
     * loop pass drops it.
     */
    protected final void markToRemove(V from) {
        if (from != null) {
            this.removableRecords.add(from);
        }
    }

    protected final void clearAllRemoveMark() {
        this.removableRecords.clear();
    }

    private class SyncDataLoop extends Thread {
        SyncDataLoop() {
            super("download-record-sync-loop");
            setDaemon(true);
        }

        @Override
        public void run() {
            // An interrupt during sleep restores the flag, so the while condition ends the loop.
            // If a pass throws, the error is logged and the next pass starts at once, without the
            // sleep.
            while (!isInterrupted()) {
                try {
                    loopSetValue();
                    try {
                        Thread.sleep(syncInterval);
                    } catch (InterruptedException ignored) {
                        Thread.currentThread().interrupt();
                    }
                } catch (Exception e) {
                    log.error("Error sync data: " + e.getMessage(), e);
                }
            }
        }
    }

    private final List<V> removableRecords = new CopyOnWriteArrayList<>();

    protected final void loopSetValue() {
        // Run delete
        List<V> keys = new ArrayList<>(removableRecords);
        removableRecords.removeAll(keys);
        if (!keys.isEmpty()) {
            keys.forEach(recordMap::remove);
        }
        // Run sync
        if (!recordMap.isEmpty()) {
            doSyncValue(() -> recordMap.forEach(this::sync));
        }
        eachSync();
    }
}
