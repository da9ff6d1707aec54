/*
 * Runs file transfer tasks grouped into batches. On the first submit of a batch id, every file
 * info becomes a task through the subclass's createTask, and the full task list is cached under
 * that id. Only tasks that filterAndPrepareTaskSubmit re-queues go to a lazily built
 * BatchFileTaskManager, which shares one fixed-size worker pool. Stop methods mark running agents
 * to stop and can move statuses, using the cached tasks or, for an uncached batch, infos fetched
 * through batchQuery. When the batch manager reports a batch done, its running time is recorded
 * and onBatchFinished fires only if every cached task reached FINISHED. stopAll tears this down
 * and resets the lazy state so the next submit rebuilds it.
 */
package com.obdania.fontaine.core;

import com.obdania.fontaine.config.CurrentSettings;
import com.obdania.fontaine.constant.SystemConstant;
import com.obdania.fontaine.utils.SimpleThreadFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * V is the per-file info and T the task built for it by the subclass's createTask; T must expose V
 * through getFileInfo.
 */
public abstract class AbstractTaskManager<V extends FileTaskInfo, T extends AbstractFileTask<?, V>> {

    protected static final Logger log = LoggerFactory.getLogger(AbstractTaskManager.class);

    /**
     * Volatile for the double-checked creation in getWorkerExecutor; stopAll sets it back to null.
     */
    private volatile ExecutorService workerExecutor;
    /**
     * Read directly by batchIsProcessing and getCurrentSpeed, so before the first submit, or after
     * stopAll, they report false and 0.
     */
    private volatile BatchFileTaskManager batchManager;
    private CredentialProvider credentialProvider;
    private FileBlockManager fileBlockManager;
    /**
     * Holds every task built for a batch, including ones not re-queued on that submit, so later
     * single-file submits and stops can still find them.
     */
    private final Map<Object, List<T>> batchFileCache;
    /**
     * Kept only so onBatchFinishedProcess can add running time to the submitted batch info.
     */
    private final Map<Object, BatchFileTaskInfo<?>> batchCache;
    private BatchIdGenerator<?> idGenerator;
    private final CurrentSettings settings;
    private Consumer<Object> onBatchFinished;
    private Function<Object, BatchFileTaskInfo<?>> batchQuery;

    /**
     * Ensures the finish callback is registered once per batch manager; stopAll clears it so a
     * rebuilt manager gets it again.
     */
    private volatile boolean init = false;

    public AbstractTaskManager(CurrentSettings settings, CredentialProvider credentialProvider) {
        this.batchFileCache = new ConcurrentHashMap<>();
        this.batchCache = new ConcurrentHashMap<>();
        this.settings = settings;
        this.credentialProvider = credentialProvider;
        // ENDPOINT_PROTOCOL is static, so this assignment applies to the whole process; a false
        // flag leaves whatever value is already there.
        if (settings.isEndpointSsl()) {
            SystemConstant.ENDPOINT_PROTOCOL = SystemConstant._ENDPOINT_PROTOCOL_SSL;
        }
    }

    public void setCredentialProvider(CredentialProvider credentialProvider) {
        this.credentialProvider = credentialProvider;
    }

    public void setIdGenerator(BatchIdGenerator<?> idGenerator) {
        this.idGenerator = idGenerator;
    }

    @SuppressWarnings("unchecked")
    public <X> void setOnBatchFinished(Consumer<X> onBatchFinishedHandle) {
        // The cast is unchecked, so a handler typed for a different id type fails with
        // ClassCastException only when a batch finishes.
        this.onBatchFinished = o -> onBatchFinishedHandle.accept((X) o);
    }

    public void setBatchQuery(Function<Object, BatchFileTaskInfo<?>> batchQuery) {
        this.batchQuery = batchQuery;
    }

    @SuppressWarnings("unchecked")
    public <X> X nextBatchId() {
        // Creates the generator through createIdGenerator if none was set; X must match the
        // generator's id type or the caller's assignment throws.
        return (X) getIdGenerator().nextId();
    }

    public void submitBatch(BatchFileTaskInfo<?> batch) {
        // A fileId of 0 means every file, because the filters treat any id below 1 as no file
        // filter.
        submitBatch(batch, 0);
    }

    /**
     * Synchronized with the stop methods so task lists and statuses are not changed mid-submit. On
     * a repeat submit, the cached tasks are used and batch.getFiles() is ignored. Example: a
     * cached batch with files 3, 5 and 7, resubmitted with fileId 5, sends only the task for 5,
     * and only if filterAndPrepareTaskSubmit accepts it.
     */
    public synchronized void submitBatch(BatchFileTaskInfo<?> batch, long fileId) {
        List<T> taskList = batchFileCache.get(batch.getBatchId());
        List<T> allTaskList = null;
        boolean cache = false;
        if (taskList == null) {
            List<V> files = batch.getFiles();
            // createTask reaches getWorkerExecutor and getFileBlockManager, so the first submit
            // also creates the pool and block manager.
            allTaskList = files.stream().map(this::createTask).collect(Collectors.toList());
            // The id filter runs before the preparing filter, so statuses change only for matching
            // tasks; the parallel stream means those status updates run on several threads.
            taskList = allTaskList.parallelStream()
                .filter(t -> fileId < 1 || t.getFileInfo().getFileId().equals(fileId))
                .filter(this::filterAndPrepareTaskSubmit).collect(Collectors.toList());
            cache = true;
        } else {
            if (fileId > 0) {
                taskList = taskList.stream()
                    .filter(t -> t.getFileInfo().getFileId().equals(fileId))
                    .filter(this::filterAndPrepareTaskSubmit)
                    .collect(Collectors.toList());
            } else {
                taskList = taskList.stream().filter(this::filterAndPrepareTaskSubmit).collect(Collectors.toList());
            }
        }
        // The unfiltered allTaskList is cached, not taskList, so files skipped now remain
        // reachable by id later.
        if (cache) {
            batchFileCache.put(batch.getBatchId(), allTaskList);
            batchCache.put(batch.getBatchId(), batch);
        }
        // Subclass hooks surround the hand-off: beforeBatchSubmit sees the filtered list, which
        // may be empty.
        beforeBatchSubmit(batch.getBatchId(), taskList);
        // The first call creates the batch manager and registers onBatchFinishedProcess as its
        // finish callback.
        getBatchManager().submitBatch(batch.getBatchId(), taskList);
        onBatchSubmit(batch.getBatchId());
    }


    public boolean batchIsProcessing(Object batchId) {
        if (batchManager != null) {
            return batchManager.batchProcessing(batchId);
        }
        return false;
    }

    public void stopBatch(Object batchId) {
        // A status of -1 only marks agents to stop and leaves every status unchanged.
        stopBatch(batchId, -1);
    }

    // a pause (300) leaves errored files as they are, a cancel (700) ends them too
    public synchronized void stopBatch(Object batchId, int status) {
        List<T> list = batchFileCache.get(batchId);
        List<String> logInfoList = new ArrayList<>();
        // An uncached batch can still get its statuses changed through batchQuery, but there are
        // no agents to stop here; a negative status does nothing in this branch.
        if (list == null && status >= 0 && batchQuery != null) {
            BatchFileTaskInfo<?> info = batchQuery.apply(batchId);
            if (info != null) {
                List<FileTaskInfo> files = info.getFiles();
                for (FileTaskInfo f : files) {
                    int preStatus = f.getStatus();
                    if (f.setStatusIfLessThen(status >= FileTaskStatus.CANCELED ? FileTaskStatus.FINISHED : FileTaskStatus.ERROR, status)) {
                        // Each entry records the file's record id and its status before the
                        // change, in braces.
                        logInfoList.add(String.format("%s{%d}", f.getRecordId(), preStatus));
                    }
                }
            }
        } else if (list != null) {
            for (T task : list) {
                FileTaskInfo info = task.getFileInfo();
                if (info.getAgent() != null) {
                    info.getAgent().markStop();
                }
                if (status >= 0) {
                    int preStatus = info.getStatus();
                    if (info.setStatusIfLessThen(status >= FileTaskStatus.CANCELED ? FileTaskStatus.FINISHED : FileTaskStatus.ERROR, status)) {
                        logInfoList.add(String.format("%s{%d}", info.getRecordId(), preStatus));
                    }
                }
            }
        }
        // Logs only when at least one file's status actually changed.
        if (!logInfoList.isEmpty()) {
            log.info("[Batch] Stop manual to [{}]: {}.", status, logInfoList);
        }
    }

    /**
     * Not free while any cached task is unfinished; the batch manager's scheduling flag is asked
     * only when nothing is cached. When not busy, it checks the pool's active thread count, which
     * assumes createExecutorService returned a ThreadPoolExecutor.
     */
    public boolean isFreeNow() {
        boolean busy = false;
        if (!batchFileCache.isEmpty()) {
            for (Map.Entry<Object, List<T>> entry : batchFileCache.entrySet()) {
                List<T> tasks = entry.getValue();
                for (T t : tasks) {
                    if (!t.isFinished()) {
                        busy = true;
                        break;
                    }
                }
                if (busy) {
                    break;
                }
            }
        } else if (batchManager != null) {
            busy = batchManager.isScheduling();
        }
        if (!busy) {
            return workerExecutor == null || ((ThreadPoolExecutor)workerExecutor).getActiveCount() < 1;
        }
        return false;
    }
    
    public long getCurrentSpeed() {
        if (batchManager != null) {
            return batchManager.getSpeed();
        }
        return 0;
    }

    /**
     * Does nothing if the pool was never created, so caches and the credential provider are then
     * left as they are.
     */
    public synchronized void stopAll() {
        ExecutorService executor = workerExecutor;
        if (executor == null) {
            return;
        }
        batchFileCache.forEach((b, tasks) -> {
            for (T task : tasks) {
                FileTaskInfo info = task.getFileInfo();
                if (info.getAgent() != null) {
                    info.getAgent().markStop();
                }
                // Unfinished files are set to PAUSED rather than cancelled, so a later submit can
                // re-queue them.
                info.setStatusIfLessThen(FileTaskStatus.PAUSED, FileTaskStatus.PAUSED);
            }
        });
        // With the caches empty, the next submitBatch rebuilds tasks from the batch's file list.
        batchFileCache.clear();
        batchCache.clear();
        // shutdownNow interrupts running workers; the wait below is capped at five seconds and its
        // result is not checked.
        executor.shutdownNow();
        log.info("Download manager closing...");
        try {
            // the worker pool can exist without a batch manager (tasks submitted alone)
            if (batchManager != null) {
                batchManager.close();
            }
            executor.awaitTermination(5L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            log.error("Error Terminate Worker Pool.");
        } finally {
            // Nulling these lets the lazy getters build a fresh pool and batch manager; the
            // credential provider is closed but its reference kept, and any failure to close is
            // ignored.
            batchManager = null;
            workerExecutor = null;
            init = false;
            if (credentialProvider != null) {
                try {
                    credentialProvider.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    public void stopBatchFile(Object batchId, int fileId) {
        // The int id widens to long; -1 means stop the file's agent without a status change.
        stopBatchFile(batchId, fileId, -1);
    }

    /**
     * Same rules as stopBatch but limited to one file; an id below 1 falls back to the whole
     * batch.
     */
    public synchronized void stopBatchFile(Object batchId, long fileId, int status) {
        if (fileId < 1) {
            stopBatch(batchId, status);
            return;
        }
        List<String> logInfoList = new ArrayList<>();
        List<T> list = batchFileCache.get(batchId);
        if (list == null && status >= 0 && batchQuery != null) {
            BatchFileTaskInfo<?> info = batchQuery.apply(batchId);
            if (info != null) {
                List<FileTaskInfo> files = info.getFiles();
                for (FileTaskInfo f : files) {
                    if (fileId == f.getFileId()) {
                        int preStatus = f.getStatus();
                        if (f.setStatusIfLessThen(status >= FileTaskStatus.CANCELED ? FileTaskStatus.FINISHED : FileTaskStatus.ERROR, status)) {
                            logInfoList.add(String.format("%s{%d}", f.getRecordId(), preStatus));
                        }
                    }
                }
            }
        } else if (list != null) {
            for (T task : list) {
                FileTaskInfo info = task.getFileInfo();
                if (info.getFileId() == fileId) {
                    if (info.getAgent() != null) {
                        info.getAgent().markStop();
                    }
                    if (status >= 0) {
                        int preStatus = info.getStatus();
                        if (info.setStatusIfLessThen(status >= FileTaskStatus.CANCELED ? FileTaskStatus.FINISHED : FileTaskStatus.ERROR, status)) {
                            logInfoList.add(String.format("%s{%d}", info.getRecordId(), preStatus));
                        }
                    }
                }
            }
        }
        if (!logInfoList.isEmpty()) {
            log.info("[Batch] Stop manual to [{}]: {}.", status, logInfoList);
        }
    }

    /**
     * Tasks built here share the worker pool, credential provider and block manager.
     */
    private T createTask(V taskInfo) {
        return createTask(taskInfo, getWorkerExecutor(), getCredentialProvider(), getFileBlockManager());
    }

    /**
     * Delegates to the block manager, which reads the saved agent for this file info.
     */
    public void tryRestoreAgentInfo(V info) {
        getFileBlockManager().readAgent(info);
    }

    /**
     * A null or finished task gets an already completed future holding it, which may be null.
     * Otherwise build and run happen on the worker pool, and exceptions from either go to onError,
     * so the returned future completes normally.
     */
    public Future<?> submitTaskAlone(T task) {
        if (task == null || task.isFinished()) {
            return CompletableFuture.completedFuture(task);
        }
        return getWorkerExecutor().submit(() -> {
            try {
                task.build();
                task.run();
            } catch (Exception e) {
                task.onError(e);
            }
        });
    }

    /**
     * A null service or block manager falls back to the shared one; the given service is passed to
     * the task, while the submit itself always uses the shared worker pool.
     */
    public Future<?> submitTaskAlone(V info, ExecutorService service, FileBlockManager blockManager) {
        T task = createTask(
            info,
            service == null ? getWorkerExecutor() : service,
            getCredentialProvider(),
            blockManager == null ? getFileBlockManager() : blockManager);
        return submitTaskAlone(task);
    }

    protected abstract T createTask(
            V taskInfo, ExecutorService executorService, CredentialProvider credentialProvider,
            FileBlockManager blockManager);

    protected ExecutorService createExecutorService(CurrentSettings settings) {
        // Core and max size are equal, so the pool is fixed. Example: 2 parallel records, 3
        // download files with 4 threads each, and 1 upload file with 2 threads gives 2 * (4*4 +
        // 2*2) = 40 threads. A total of 0 makes the ThreadPoolExecutor constructor throw
        // IllegalArgumentException.
        int threads =
                settings.getParallelRecords()
                        * ((settings.getMaxDownloadFiles() + 1) * settings.getEachFileDownloadThreads()
                        + (settings.getMaxUploadFiles() + 1) * settings.getEachFileUploadThreads());

        ExecutorService executor = new ThreadPoolExecutor(
            threads,
            threads,
            60,
            TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(1024),
            SimpleThreadFactory.create("worker"));
        log.info("[Workers] Init workers of size: {}.", threads);
        return executor;
    }

    protected FileBlockManager createFileBlockManager() {
        FileAgentSerializer fileAgentSerializer = agentSerializer();
        FileBlockManager blockManager = new FileBlockManager(fileAgentSerializer);
        // Uses the subclass's agentSerializer together with the default block creator factory.
        blockManager.setBlockCreatorFactory(new FileBlockManager.DefaultBlockCreatorFactory());
        return blockManager;
    }

    protected BatchFileTaskManager createBatchManager(CurrentSettings settings, ExecutorService service) {
        // Sized from parallel records and max download files only; upload limits are not passed.
        return new BatchFileTaskManager(settings.getParallelRecords(), settings.getMaxDownloadFiles(), service);
    }

    protected abstract BatchIdGenerator<?> createIdGenerator();

    protected abstract FileAgentSerializer agentSerializer();

    protected void onBatchSubmit(Object batchId) {}

    /**
     * Called after every finish report from the batch manager, whether or not the batch completed.
     */
    protected void onBatchStop(Object batchId) {}

    protected void beforeBatchSubmit(Object batchId, List<T> tasks) {}

    /**
     * Registered as the batch manager's finish callback. Example: cached statuses FINISHED and
     * ERROR add the duration but skip onBatchFinished, though onBatchStop still runs.
     */
    private void onBatchFinishedProcess(Object batchId, long duration) {
        BatchFileTaskInfo<?> info = batchCache.get(batchId);
        if (info != null) {
            info.addRunningTime(duration);
        }
        if (onBatchFinished != null) {
            List<T> tasks = batchFileCache.get(batchId);
            if (tasks != null) {
                boolean finished = true;
                for (T t : tasks) {
                    if (t.getFileInfo().getStatus() < FileTaskStatus.FINISHED) {
                        finished = false;
                        break;
                    }
                }
                if (finished) {
                    onBatchFinished.accept(batchId);
                }
            }
        }
        onBatchStop(batchId);
    }

    /**
     * Decides whether a task is re-queued: agent flags are always cleared, progress only for
     * statuses from VERIFY_FAILED up to FINISHED. The task passes only if the status moves to
     * WAITING, and then its old error message is dropped.
     */
    private boolean filterAndPrepareTaskSubmit(T task) {
        FileTaskInfo fileInfo = task.getFileInfo();
        if (fileInfo.getAgent() != null) {
            fileInfo.getAgent().clearFlags();
            if (fileInfo.getStatus() >= FileTaskStatus.VERIFY_FAILED && fileInfo.getStatus() < FileTaskStatus.FINISHED) { // finished files keep their progress
                log.info("clear file progress... {}", fileInfo.getRecordId());
                fileInfo.getAgent().clearProgress();
            }
        }
        boolean r = fileInfo.setStatusIfLessThen(FileTaskStatus.FINISHED, FileTaskStatus.WAITING);
        if (r) {
            fileInfo.setErrMsg(null);
        }
        return r;
    }

    /**
     * Double-checked locking on this, relying on the volatile field so other threads see the built
     * pool.
     */
    private ExecutorService getWorkerExecutor() {
        if (workerExecutor == null) {
            synchronized (this) {
                if (workerExecutor == null) {
                    workerExecutor = createExecutorService(settings);
                }
            }
        }
        return workerExecutor;
    }

    private CredentialProvider getCredentialProvider() {
        return credentialProvider;
    }

    /**
     * Built on first use through createFileBlockManager and kept for the manager's lifetime;
     * stopAll does not reset it.
     */
    private FileBlockManager getFileBlockManager() {
        if (fileBlockManager == null) {
            fileBlockManager = createFileBlockManager();
        }
        return fileBlockManager;
    }

    /**
     * Double-checked like the pool; building the manager also creates the pool first.
     */
    private BatchFileTaskManager getBatchManager() {
        if (batchManager == null) {
            synchronized (this) {
                if (batchManager == null) {
                    batchManager = createBatchManager(settings, getWorkerExecutor());
                    log.info("[Batch] Init batch barbecue. pre={}.", init);
                    if (!init) {
                        batchManager.setOnBatchFinished(this::onBatchFinishedProcess);
                        init = true;
                    }
                }
            }
        }
        return batchManager;
    }

    private BatchIdGenerator<?> getIdGenerator() {
        if (idGenerator == null) {
            idGenerator = createIdGenerator();
        }
        return idGenerator;
    }

    /**
     * Produces ids from a random UUID, with the prefix prepended when non-empty; a null or empty
     * prefix gives the bare 36-character UUID.
     */
    protected static class DefaultBatchIdGenerator implements BatchIdGenerator<String> {

        private final String prefix;

        public DefaultBatchIdGenerator(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public String nextId() {
            String id = UUID.randomUUID().toString();
            if (prefix != null && !prefix.isEmpty()) {
                return String.format("%s%s", prefix, id);
            }
            return id;
        }
    }
}
