/*
 * Runs one file transfer as a Runnable. run builds the task once: it creates the client, recovers
 * the block agent from the info file or creates a new one, and reconciles sizes. It then calls
 * start in a retry loop while the status stays in the error range. start is the scheduler: it
 * keeps up to parallelBlocks workers from acquireWorkers running on the shared executor, collects
 * finished futures, reports their errors through onError and periodically saves the block agent
 * through notifyBlockAgent. Finishing workers wake the scheduler through the waiter monitor, and
 * workers that outlive a pass are kept in runningWorkers so a later start does not overlap them.
 */
package com.obdania.fontaine.core;

import com.obdania.fontaine.constant.SystemConstant;
import com.obdania.fontaine.exceptions.RetryFailedRuntimeException;
import com.obdania.fontaine.exceptions.WrapRuntimeException;
import com.obdania.fontaine.utils.FormatUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Vector;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractFileTask<T extends Client, V extends FileTaskInfo> implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(AbstractFileTask.class);

    protected final ExecutorService service;
    protected final FileBlockManager blockManager;
    /**
     * 文件信息，传输传输管理有上层提供
     */
    private final V fileInfo;
    /**
     * Created in build by createFileClient and closed by close when run ends; null until a build
     * has got that far.
     */
    private T client;
    /**
     * 任务文件描述
     */
    private FileBlockAgent agent;
    /**
     * 是否已经构建
     */
    private volatile boolean built = false;
    /**
     * 是否正在运行
     */
    private volatile boolean running = false;
    /**
     * worker可能因为异常或者其他原因无法正常退出，记录该部分worker
     */
    private final Vector<StoppableRunnable> runningWorkers;
    /**
     * Monitor the scheduler in start waits on; each worker future notifies it on completion, so a
     * finished block is picked up without waiting the full poll interval.
     */
    private final Object waiter = new Object();

    protected AbstractFileTask(V fileInfo,
                               FileBlockManager blockManager,
                               ExecutorService service) {
        // Rejects a missing file info or block manager, and an executor that is null or already
        // terminated.
        if (fileInfo == null) {
            throw new IllegalArgumentException("required file task info");
        }
        if (blockManager == null) {
            throw new IllegalArgumentException("required file block manager");
        }
        if (service == null || service.isTerminated()) {
            throw new IllegalArgumentException("required executor");
        }
        this.fileInfo = fileInfo;
        this.blockManager = blockManager;
        this.service = service;
        this.runningWorkers = new Vector<>();
    }

    /**
     * Shares the task's monitor with build and the running check in run; does nothing before a
     * client has been created.
     */
    public synchronized void close() {
        if (this.client != null) {
            this.client.close();
        }
    }

    public V getFileInfo() {
        return fileInfo;
    }

    public boolean isFinished() {
        // While an agent exists and still has untransferred data, the answer is whatever
        // agent.stop() returns; otherwise it comes from the status, so PAUSED and every status
        // ordered above it count as finished.
        if (this.agent != null && !this.agent.allTransferred()) {
            return this.agent.stop();
        }
        return fileInfo.getStatus() >= FileTaskStatus.PAUSED;
    }

    protected T client() {
        return client;
    }

    protected FileBlockAgent agent() {
        return agent;
    }

    protected void notifyBlockAgent(FileBlockAgent agent, boolean watching) {
        // start's periodic calls pass true, and the isWatching check keeps an already watched
        // agent from being registered again.
        if (watching && !agent.isWatching()) {
            blockManager.watch(agent);
        }
        // Once the task has reached FINISHED or beyond, the info file is no longer rewritten.
        if (this.fileInfo.getStatus() >= FileTaskStatus.FINISHED) {
            return;
        }
        File infoFile = this.fileInfo.getInfoFile();
        // A failed save is logged and swallowed, so it does not abort the scheduling loop that
        // calls this periodically.
        try {
            this.blockManager.writeAgent(agent, infoFile);
        } catch (Exception e) {
            log.error("[Data] Save File block agent info error at: " + infoFile, e);
        }
    }

    protected abstract FileTaskSettings settings();

    protected abstract T createFileClient();

    protected Optional<FileBlockAgent> recoveryBlockAgent() {
        if (getFileInfo().isSkipRecovery()) { // 客户端指定不恢复
            return Optional.empty();
        }
        // Otherwise the agent saved earlier by notifyBlockAgent is read back from the same info
        // file; an empty result makes build create a fresh agent.
        File infoFile = getFileInfo().getInfoFile();
        return this.blockManager.readAgent(infoFile);
    }

    protected abstract Collection<StoppableRunnable> acquireWorkers(int count);

    public abstract void onError(Throwable error);

    protected abstract void onStart();

    protected abstract void onStop();

    public synchronized void build() {
        // Repeated calls do nothing once built, and a task already FINISHED or beyond is not given
        // a client.
        if (this.built) {
            return;
        }
        if (this.fileInfo.getStatus() >= FileTaskStatus.FINISHED) {
            return;
        }
        this.client = createFileClient();
        // The size reported by the client is treated as the real size; the recorded size is kept
        // in originSize only to detect a mismatch below.
        long size = this.client.fetchMetaFileSize();
        long originSize = this.fileInfo.getSize();
        // When this.agent has not been assigned yet, this reduces to whether the status is PAUSED
        // or above; the result is carried into the new or recovered agent through markStop.
        boolean stopped = isFinished();
        boolean recovered = false;

        // 尚无块描述时，恢复或新建
        if (this.fileInfo.getAgent() == null) {
            Optional<FileBlockAgent> blockAgent = recoveryBlockAgent();
            // A recovered agent keeps its saved progress; otherwise a new one is created from the
            // settings and the queried size.
            FileBlockAgent agent = blockAgent.orElseGet(() -> this.blockManager.create(this.settings(), size));

            this.fileInfo.setAgent(agent).setSize(size);
            recovered = blockAgent.isPresent();

            if (stopped) {
                agent.markStop(); // 记录已经停止
            }
            if (!this.client.transferringCrcSupport()) {
                agent.markSkipCrc();
            }
            log.info("[File] file task build, ({}), size={}/{}, transferred={}{}",
                     this.fileInfo.getRecordId(), size, this.fileInfo.getSize(),
                     agent.getTransferred(), recovered ? ", read from: " + this.fileInfo.getInfoFile() : ", new data");
        }
        // Matters when the agent already existed, so the branch above did not set the size: a
        // recorded size below 1 is replaced by a positive queried size.
        if (this.fileInfo.getSize() < 1 && size > 0) {
            this.fileInfo.setSize(size);
        }
        this.agent = this.fileInfo.getAgent();
        // A read-only agent is made writable through the block manager before any worker writes
        // progress into it.
        if (this.agent.readonly()) {
            this.blockManager.agentWritable(this.agent, this.settings(), size);
        }

        // A disagreement of either the agent size or the recorded size with the queried size is
        // logged, and both are overwritten; a recorded 1000 bytes against a queried 1200 leaves
        // agent and file info at 1200.
        if (this.agent.getSize() != size || originSize != size) {
            log.error("[File] file size not matched, record file size={}[{}]<{}>, queried file size={}, agentBasic=[{}]({}), file={}",
                    this.agent.getSize(), originSize, recovered ? "R" : "C", size,
                    this.agent.getIndex(), this.agent.getConsuming().size(), this.fileInfo.getRecordId());
            this.agent.setSize(size);
            this.fileInfo.setSize(size);
        }
        if (this.agent.getTransferred() > 0) {
            File file = new File(this.fileInfo.getClientPath());
            // 文件不存在，或文件长度小于已传输量
            if (!file.exists() || file.length() < this.agent.getTransferred()) {
                log.error("[File] file size truncated, ({}), client file: {}, size={}, transferred={}",
                        this.fileInfo.getRecordId(), file, file.exists() ? file.length() : -1, this.agent.getTransferred());
                // Saved progress claiming 4096 bytes against a missing or 2048-byte local file
                // cannot be matched to the data on disk, so the agent's progress is cleared.
                this.agent.clearProgress();
            }
        }
        // Set only after every step succeeded, so a build that throws is attempted again on the
        // next run.
        this.built = true;
    }

    public boolean isRunning() {
        return running;
    }

    private void start(int retryTimes) {
        // Maps each submitted future to its worker in submission order, only for workers of this
        // pass.
        Map<Future<?>, StoppableRunnable> futures = new LinkedHashMap<>();
        List<Future<?>> finished = null;
        boolean stop = false;
        // Set when the scheduler thread is interrupted; it stops new acquisition and turns into
        // stop on the next pass.
        boolean preferStop = false;
        long notifyTime = System.currentTimeMillis();
        long startTime = notifyTime;
        long startTransferred = 0;
        long startPrepared = 0;

        try {
            // Skips the pass when nothing is left to transfer, or when a worker from an earlier
            // pass, recorded in runningWorkers, still reports running, so passes do not overlap.
            if (this.agent.finished() || haveRunningWorkers()) {
                return;
            }
            // The agent is reset and watched before workers start; the counters read after onStart
            // feed the per-pass average speeds logged in finally.
            this.agent.reset();
            this.blockManager.watch(this.agent);
            FileTaskSettings settings = this.settings();
            int parallelBlocks = settings.getParallelBlocks();
            long notifyInterval = settings.getNotifyInterval().toMillis();

            onStart();
            startTransferred = this.agent.getTransferred();
            startPrepared = this.agent.getPrepared();

            finished = new ArrayList<>();
            do {
                // Finishing ends the loop only when no interrupt is pending; workers still
                // registered are stopped and awaited by waitFutures in finally.
                if (this.agent.finished() && !preferStop) {
                    stop = true;
                } else {
                    // Tops the pool back up to parallelBlocks: with 4 allowed and 3 still running,
                    // one worker is requested.
                    int acquired = parallelBlocks - futures.size();
                    Collection<StoppableRunnable> workers;
                    if (acquired > 0 && !preferStop // 设置了停止标识就不获取新的处理块
                            && (workers = acquireWorkers(acquired)) != null && !workers.isEmpty()) {
                        // The moment the first worker is submitted is recorded as the task start
                        // time, and later passes keep it.
                        if (this.fileInfo.getStartTime() < 1) {
                            this.fileInfo.setStartTime(System.currentTimeMillis());
                        }
                        for (StoppableRunnable worker : workers) {
                            // whenComplete fires on success, failure or cancellation, so every
                            // worker that ends cuts the wait below short.
                            Future<?> submit = CompletableFuture.runAsync(worker, this.service)
                                    .whenComplete((i, e) -> {
                                        synchronized (waiter) {
                                            waiter.notify(); // wakeup waiter for worker finished.
                                        }
                                    });
                            futures.put(submit, worker);
                        }
                    }
                    /*
                     * 如果有如下因素之一则停止
                     * 1. 主动停止
                     */
                    if (preferStop) { // 主动停止
                        stop = true;
                    }
                    // 没有运行中的worker时，同步进度；仍未完成且未停止则视为异常
                    if (futures.isEmpty()) {
                        // A watched agent is synced by its watcher, so this only waits for that
                        // sync, bounded by 1200, and logs the parts still untransferred.
                        if (this.agent.isWatching()) {
                            long start = System.currentTimeMillis();
                            this.agent.waitUntilSyncProcess(1200);
                            List<FileBlockAgent.BlockPart> unfinishedParts =
                                    this.agent.getConsuming().stream()
                                            .filter(b -> !b.transferred()).collect(Collectors.toList());
                            int maxPrintParts = 10;
                            log.debug("Unfinished file ({}) with watching, wait process by: {}ms, progress={}/{}, unfinished={}{}",
                                      this.fileInfo.getRecordId(), System.currentTimeMillis() - start,
                                      this.agent.getTransferred(), this.agent.getSize(),
                                      unfinishedParts.size() > maxPrintParts ?
                                              unfinishedParts.subList(0, maxPrintParts - 1) : unfinishedParts,
                                      unfinishedParts.size() > maxPrintParts ? "..." : "");
                        } else {
                            // 未监听时主动同步传输进度
                            this.agent.syncTransferred();
                        }
                        // With no worker left, the agent unfinished, no stop set and run still
                        // active, the pass has stalled; this exception lands in the outer catch
                        // and goes to onError.
                        if (!this.agent.finished() && !stop && running) {
                            log.warn("Unfinished file ({}): {}({})/{}", this.fileInfo.getRecordId(), agent.getTransferred(),
                                    agent.getPrepared(), this.agent.getSize());
                            throw new RuntimeException("unfinished");
                        }
                    } else {
                        for (Map.Entry<Future<?>, StoppableRunnable> entry : futures.entrySet()) {
                            Future<?> key = entry.getKey();
                            StoppableRunnable worker = entry.getValue();
                            // Done futures are collected and removed only after the loop, because
                            // removing from the map while iterating its entry set would throw
                            // ConcurrentModificationException.
                            if (key.isDone()) {
                                finished.add(key);
                                try {
                                    key.get();
                                } catch (InterruptedException | CancellationException e) {
                                    // Cancellation or interruption stops the pass without
                                    // reporting an error.
                                    stop = true;
                                } catch (ExecutionException e) {
                                    stop = true;
                                    Throwable realEx = e.getCause();
                                    // Worker failures arrive wrapped in ExecutionException; one
                                    // more layer is peeled off for WrapRuntimeException and
                                    // RetryFailedRuntimeException, so onError sees the underlying
                                    // cause.
                                    Throwable ex = (realEx instanceof WrapRuntimeException
                                            || realEx instanceof RetryFailedRuntimeException)
                                            ? realEx.getCause() : realEx;
                                    if (!(ex instanceof InterruptedException)) { // 中断也有可能在IO阻塞的时候抛出
                                        this.onError(ex);
                                    }
                                }
                            } else if (stop) {
                                worker.stop();
                                key.cancel(true);
                            }
                        }

                        if (!finished.isEmpty()) {
                            finished.forEach(futures::remove);
                            finished.clear();
                        }
                    }
                }

                // 每隔一段时间保存一次块描述信息
                if (System.currentTimeMillis() - notifyTime >= notifyInterval) {
                    notifyTime = System.currentTimeMillis();
                    // Passing true also registers the agent for watching again if it is no longer
                    // watched.
                    this.notifyBlockAgent(this.agent, true);
                }

                if (!stop) {
                    try {
                        // The timed wait bounds the delay when a worker's notify arrives while
                        // this thread is not waiting, since such a notify is lost.
                        synchronized (waiter) {
                            waiter.wait(SystemConstant.THREAD_WAIT_MS);
                        }
                    } catch (InterruptedException ignore) {
                        // The interrupt is not rethrown; it becomes preferStop, so the next pass
                        // stops acquiring and ends the loop in order.
                        preferStop = true;
                    }
                }
            } while (!stop);
        } catch (Throwable e) {
            this.onError(e);
        } finally {
            // Workers still mapped here may not have exited; keeping them lets haveRunningWorkers
            // hold off the next start until they report not running.
            this.runningWorkers.addAll(futures.values());

            long costMs = System.currentTimeMillis() - startTime;
            long transferred = this.agent.getTransferred();
            long prepared = this.agent.getPrepared();
            try {
                if (!futures.isEmpty()) {
                    // Remaining workers are stopped and unfinished futures cancelled and awaited
                    // before speeds are logged and onStop runs.
                    waitFutures(futures);
                }

                // Average speeds count only this pass: 10 MiB transferred since startTransferred
                // over 5000 ms logs 2 MiB/s, and a zero duration logs 0.
                log.info("[File] file schedule (retry {}) stopped after {}ms. ({}) {}[{}]/{}, " +
                                "speed={}/s, avgSpeed={}/s, prepare={}/s, avgPrepare={}/s, workerSizeRemains={}, status={}",
                        retryTimes, costMs, this.fileInfo.getRecordId(),
                        transferred, prepared, this.agent.getSize(),
                        FormatUtils.humanReadableSize(this.agent.getSpeed()),
                        costMs > 0 ? FormatUtils.humanReadableSize((long) ((transferred - startTransferred) / (costMs / 1000.0)))
                                : 0,
                        FormatUtils.humanReadableSize(this.agent.getPrepareSpeed()),
                        costMs > 0 ? FormatUtils.humanReadableSize((long) ((prepared - startPrepared) / (costMs / 1000.0)))
                                : 0,
                        this.runningWorkers.size(), this.fileInfo.getStatus());
            } catch (Throwable e) {
                log.error("error log info", e);
            }
            try {
                // Running time accumulates across passes, and onStop runs even when the pass
                // failed; its errors also go to onError.
                this.fileInfo.addRunningTime(costMs);
                this.onStop();
            } catch (Exception ex) {
                this.onError(ex);
            }
        }
    }

    @Override
    public void run() {
        // A failed build is reported through onError and ends the run before the running flag is
        // touched.
        if (!this.built) {
            try {
                this.build();
            } catch (Exception e) {
                this.onError(e);
                return;
            }
        }
        int status;
        int originStatus;
        int times = 0;
        int maxRetryTime = this.settings()
                .getTaskRetryTime();
        synchronized (this) {
            // The return happens before the try below, so the finally block does not clear the
            // running flag of the run already in progress.
            if (this.running) { // 不并行运行
                return;
            }
            this.running = true;
        }
        try {
            this.fileInfo.addSubmitTimes(1);
            // Retries only while the transfer is unfinished, the status lies from ERROR up to but
            // excluding VERIFY_FAILED, and running is still set; with maxRetryTime 2 the attempts
            // are start(0), start(1) and start(2), after which ++times reaches 3.
            do {
                originStatus = this.fileInfo.getStatus();
                // A status that cannot move to RUNNING ends the run; the finally block still
                // clears running, marks the agent finished and closes the client.
                if (!this.fileInfo.setStatusIfLessThen(FileTaskStatus.FINISHED, FileTaskStatus.RUNNING)) {
                    return; // 已经是终态，不应重复
                }
                this.start(times);
                status = this.fileInfo.getStatus();
            } while (!this.agent.finished()
                    && status >= FileTaskStatus.ERROR && status < FileTaskStatus.VERIFY_FAILED
                    && ++times <= maxRetryTime
                    && this.running); // 如果没有下载完，自动重试
            // 无结果状态不覆盖原始状态
            if (this.fileInfo.getStatus() < FileTaskStatus.ERROR) {
                this.fileInfo.setStatusIfLessThen(originStatus, originStatus);
            }
        } catch (Exception e) {
            this.onError(e);
        } finally {
            this.running = false;
            // Reached on every exit path, including the early return for a terminal status.
            this.agent.markFinished();
            this.close();
        }
    }

    /**
     * Removes workers that no longer report running as it goes, and stops at the first one still
     * running.
     */
    private boolean haveRunningWorkers() {
        if (this.runningWorkers.isEmpty()) {
            return false;
        }
        Iterator<StoppableRunnable> iterator = this.runningWorkers.iterator();
        while (iterator.hasNext()) {
            StoppableRunnable worker = iterator.next();
            if (worker.isRunning()) {
                return true;
            }
            iterator.remove();
        }
        return false;
    }

    private void waitFutures(Map<Future<?>, StoppableRunnable> futures) {
        // 停止全部worker，并等待未结束的任务取消
        for (Map.Entry<Future<?>, StoppableRunnable> entry : futures.entrySet()) {
            Future<?> key = entry.getKey();
            StoppableRunnable worker = entry.getValue();
            // Stop is signalled to every worker, even those already done; only unfinished futures
            // are cancelled and awaited, with their exceptions ignored.
            worker.stop();
            if (!key.isDone()) {
                key.cancel(true);
                try {
                    key.get();
                } catch (Exception ignore) { }
            }
        }
    }
}
