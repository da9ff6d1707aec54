/*
 * Schedules batches of file tasks on an ExecutorService from one background thread. submitBatch
 * records the batch as queued, appends it to batchQueue and starts the thread on first use. Each
 * pass of run takes the head of the queue: if a running batch has the same id, the new tasks are
 * merged into it; otherwise the batch joins the running list once a ConditionSize slot is
 * acquired. Each running batch then builds and submits tasks until getBatchSize() are in flight,
 * drops finished ones and adds their agents' speeds to the total. A batch with no pending or
 * running tasks fires onBatchFinished with its duration and frees its slot. The thread waits on
 * batchQueue between passes, and a task completion wakes it early.
 */
package com.obdania.fontaine.core;

import com.obdania.fontaine.constant.SystemConstant;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * to perform batched tasks
 *
 */
public class BatchFileTaskManager extends Thread {

    private static final Logger log = LoggerFactory.getLogger(BatchFileTaskManager.class);

    /**
     * A task whose build throws goes back to the end of its batch; counts run 1 to 6 on failures
     * one to six, and on the seventh failure 7 > 6, so onError is called and the task is dropped.
     */
    private static final int MAX_BUILD_RETRY = 6;

    /**
     * Shared by all instances only to number thread names, so they come out as BatchTaskManager_0,
     * BatchTaskManager_1 and so on.
     */
    private static final AtomicInteger idx = new AtomicInteger(0);

    /**
     * Limits how many batches are in the running list at once; a slot is acquired when a batch
     * enters it and released when the batch finishes.
     */
    private final ConditionSize parallelBatch;

    /**
     * Read on every pass of the submit loop, so a changing supplier changes the in-flight task
     * limit per batch while running.
     */
    private final Supplier<Integer> batchSize;

    /**
     * Set when run starts and cleared by close or when run exits; getSpeed reports 0 while it is
     * false.
     */
    private volatile boolean running = false;
    private volatile long speed;

    /**
     * Filled by submitBatch callers and drained only by the scheduler thread; it is also the
     * monitor that run waits on and that task completions notify.
     */
    private final Queue<BatchEntry> batchQueue = new LinkedBlockingQueue<>();
    /**
     * A Vector, so getRunningBatchSize called from other threads reads a synchronized size while
     * the scheduler adds and removes entries.
     */
    private final List<BatchEntry> runningBatch = new Vector<>();

    private final ExecutorService service;

    private BiConsumer<Object, Long> onBatchFinished;

    /**
     * Maps batch id to S_QUEUE, S_PROCESS or S_RUNNING; the entry is removed when the batch
     * finishes, unless the same id was queued again meanwhile.
     */
    private final Map<Object, Integer> batchStatusMap = new ConcurrentHashMap<>();

    /**
     * Uses a constant batch size and a new ConditionSize with the given capacity.
     */
    public BatchFileTaskManager(int parallelBatch, int batchSize, ExecutorService service) {
        this(new ConditionSize(parallelBatch), () -> batchSize, service);
    }

    public BatchFileTaskManager(ConditionSize parallelBatch, Supplier<Integer> batchSize, ExecutorService service) {
        this.parallelBatch = parallelBatch;
        this.batchSize = batchSize;
        this.service = service;
        this.setName("BatchTaskManager_" + idx.getAndIncrement());
    }

    public int getParallelBatch() {
        return this.parallelBatch.getCapacity();
    }

    public int getBatchSize() {
        return this.batchSize.get();
    }

    public int getRunningBatchSize() {
        return runningBatch.size();
    }

    public void setOnBatchFinished(BiConsumer<Object, Long> onBatchFinished) {
        this.onBatchFinished = onBatchFinished;
    }

    /**
     * True from submitBatch until the batch finishes; an id submitted again while its batch runs
     * stays present.
     */
    public boolean batchProcessing(Object batchId) {
        return batchStatusMap.containsKey(batchId);
    }

    /**
     * The status is put before the entry is offered, so batchProcessing is already true when the
     * scheduler sees the entry; a second submission with a running id is merged rather than taking
     * another slot.
     */
    public <V extends AbstractFileTask> void submitBatch(Object batchId, Collection<V> tasks) {
        // A finished thread cannot be started again, so once run has returned every later
        // submission is rejected.
        if (this.getState() == Thread.State.TERMINATED) {
            throw new IllegalStateException("task dispatcher is already terminated by fatal error.");
        }
        batchStatusMap.put(batchId, S_QUEUE);
        BatchEntry entry = new BatchEntry(batchId, tasks);
        batchQueue.offer(entry);

        //if thread not started
        if (this.getState() == State.NEW) {
            // Checked again under the monitor so concurrent first submissions call start only
            // once; a second start would throw IllegalThreadStateException.
            synchronized (this) {
                if (this.getState() == State.NEW) {
                    this.start();
                }
            }
        }

        //debug
        if (log.isDebugEnabled()) {
            // Each file is shown as fileId@status(transferred/size).
            List<String> fileInfoList = tasks.stream().map(t -> String.format("%d@%d(%d/%d)", t.getFileInfo().getFileId(), t.getFileInfo().getStatus(), t.getFileInfo().getTransferred(), t.getFileInfo().getSize())).collect(Collectors.toList());
            log.debug("Submitting new batch: {}\n Files: {}. ", batchId, fileInfoList);
        }
    }

    /**
     * Returns the total agent speed of unfinished running tasks from the last pass, or 0 when the
     * scheduler is not running.
     */
    public long getSpeed() {
        if (this.running) {
            return speed;
        } else {
            return 0L;
        }
    }

    /**
     * True when the last pass submitted a task or found one still unfinished.
     */
    public boolean isScheduling() {
        return scheduling;
    }

    /**
     * Only clears the flag; run sees it before its next submit or after its wait and exits, and
     * tasks already on the executor keep running.
     */
    public void close() {
        this.running = false;
    }

    /**
     * Written only by run; see working there.
     */
    private volatile boolean scheduling = false;

    //batch status: queued, moved to running list, tasks submitted
    private static final int S_QUEUE = 0;
    /**
     * S_PROCESS: the entry has entered or merged into the running list. S_RUNNING: at least one of
     * its tasks has been submitted.
     */
    private static final int S_PROCESS = 1;
    private static final int S_RUNNING = 2;

    @Override
    public void run() {
        // Guards against a second call of run, such as a direct call while the thread is already
        // looping.
        if (this.running) return;
        this.running = true;

        // Build failure counts keyed by record id, local to the scheduler thread; a successful
        // build removes the count.
        Map<String, Integer> buildRetryTimes = new HashMap<>();

        try {
            while (true) {
                //place batch to running list
                BatchEntry entry = batchQueue.peek();
                if (entry != null) {
                    // BatchEntry equality is by batch id, so this finds a running batch with the
                    // same id.
                    int idx = runningBatch.indexOf(entry);
                    if (idx > -1) {
                        //already running, move it (append to existing batch)
                        batchQueue.remove();
                        // The local name shadows the runningBatch field and holds the existing
                        // entry; it keeps its slot and timer, and the queued entry is dropped
                        // after its pending tasks are appended.
                        BatchEntry runningBatch = this.runningBatch.get(idx);
                        batchStatusMap.put(entry.batchId, S_PROCESS);
                        runningBatch.tasks.addAll(entry.tasks);
                    } else {
                        //add (start) new batch
                        if (parallelBatch.hasRemaining()) {
                            // If acquire fails, the entry stays at the head and is retried next
                            // pass, and no later queued batch overtakes it even one that could
                            // merge.
                            if (parallelBatch.acquire()) {
                                batchQueue.remove();
                                batchStatusMap.put(entry.batchId, S_PROCESS);
                                runningBatch.add(entry);

                                //start timer
                                if (entry.start > 0) {
                                    // Closes any interval still open before the timer restarts, so
                                    // duration sums only closed intervals in milliseconds.
                                    entry.duration += (System.currentTimeMillis() - entry.start);
                                }
                                entry.start = System.currentTimeMillis();

                                //debug
                                if (log.isDebugEnabled()) {
                                    log.debug("[Submit] Batch file task submitted, batchId={}.", entry.batchId);
                                }
                            }
                        }
                    }
                }

                //foreach batch
                List<BatchEntry> finishedBatch = new ArrayList<>();
                // Reset on each pass, then summed over every unfinished running task in all
                // batches.
                long totalSpeed = 0;
                // Becomes true if this pass submits a task or finds one still in flight.
                boolean working = false;
                // Iterates the Vector directly; finished batches are collected in finishedBatch
                // and removed after the loop rather than during it.
                for (BatchEntry batch : runningBatch) {

                    //get new start new task
                    while (batch.running.size() < getBatchSize() && !batch.tasks.isEmpty()) {
                        // Tasks are taken in submission order. running still holds tasks that
                        // finished since the last pass, so their places are freed by the cleanup
                        // below and reused only on the next pass.
                        AbstractFileTask task = batch.tasks.removeFirst();

                        if (task.isFinished()) {
                            //already finished
                            if (log.isDebugEnabled()) {
                                log.debug("[Submit] File task skipped, batchId={}, file={}, status={}.", batch.batchId, task.getFileInfo().getFileId(), task.getFileInfo().getStatus());
                            }
                            continue;
                        }

                        //check build retry times
                        String recordId = task.getFileInfo().getRecordId();
                        // Keyed by record id, so tasks sharing a record id share one counter.
                        int retryTimes = buildRetryTimes.getOrDefault(recordId, 0);

                        // A failed build never reaches the executor. Since the while loop goes on
                        // at once, a batch whose only pending task keeps failing rebuilds it seven
                        // times in the same pass before onError.
                        try {
                            //build task
                            task.build();
                            //build success, clear retry times
                            buildRetryTimes.remove(recordId);
                        } catch (Exception e) {
                            retryTimes++;
                            buildRetryTimes.put(recordId, retryTimes);
                            if (retryTimes > MAX_BUILD_RETRY) {
                                task.onError(e);
                            } else {
                                //append task to the end
                                batch.tasks.addLast(task);
                            }
                            continue;
                        }

                        //quit if already stopped, skip submit
                        if (!running) return;
                        // Compared with equals, so a task object already in flight is not
                        // submitted twice.
                        if (!batch.running.contains(task)) {
                            // Checked again after build; a task found finished here is dropped
                            // without being submitted.
                            if (task.isFinished()) {
                                //already finished
                                continue;
                            }
                            //submit new task
                            working = true;
                            // Set on each submission, replacing S_PROCESS.
                            batchStatusMap.put(batch.batchId, S_RUNNING);
                            // Any completion, normal or exceptional, notifies the waiting
                            // scheduler so freed places are refilled before the wait times out.
                            CompletableFuture.runAsync(task, service).whenComplete((i, e) -> {
                                synchronized (batchQueue) {
                                    batchQueue.notify();
                                }
                            });
                            // Recorded after runAsync returns, so a task may already be finished
                            // here; the cleanup below handles that.
                            batch.running.addLast(task);
                            if (log.isDebugEnabled()) {
                                log.debug("[Submit] File task submitted, batchId={}, file={}, running={}/({}).", batch.batchId, task.getFileInfo().getFileId(), batch.running.stream().map(t -> String.format("%d@%d%s(%d/%d)", t.getFileInfo().getFileId(), t.getFileInfo().getStatus(), t.isFinished() ? "-" : "+", t.getFileInfo().getTransferred(), t.getFileInfo().getSize())).collect(Collectors.toList()), batchSize.get());
                            }
                        }
                    }

                    // Copied because finished tasks are removed from batch.running inside this
                    // loop.
                    List<AbstractFileTask> taskRunning = new ArrayList<>(batch.running);
                    for (AbstractFileTask task : taskRunning) {
                        if (task.isFinished()) {
                            //remove from running queue
                            batch.running.remove(task);
                        } else {
                            totalSpeed += task.getFileInfo().getAgent().getSpeed();
                            // Keeps the scheduling flag true while any task is in flight, even
                            // when nothing new was submitted this pass.
                            working = true;
                        }
                    }

                    //release and notify
                    if (batch.tasks.isEmpty() && batch.running.isEmpty()) {
                        //stop timer
                        if (batch.start > 0) {
                            // Closes the open interval; zeroing start keeps it from being counted
                            // twice.
                            batch.duration += (System.currentTimeMillis() - batch.start);
                        }
                        batch.start = 0L;

                        //batch finished, trigger callback
                        if (onBatchFinished != null) {
                            try {
                                // Runs on the scheduler thread, so a slow callback holds up every
                                // batch; an exception is logged and the loop goes on.
                                onBatchFinished.accept(batch.batchId, batch.duration);
                            } catch (Exception e) {
                                log.error("[Batch] Batch finished callback error, batchId={}.", batch.batchId, e);
                            }
                        }
                        //mark for removing
                        if (log.isDebugEnabled()) {
                            log.debug("[Batch] Batch file task finished, batchId={}.", batch.batchId);
                        }
                        // Removed after the loop, not here, so runningBatch is not changed while
                        // it is iterated.
                        finishedBatch.add(batch);
                    }
                }

                //update speed
                this.speed = totalSpeed;

                //remove finished batch and notify
                if (!finishedBatch.isEmpty()) {
                    // removeAll matches by batch id through equals.
                    runningBatch.removeAll(finishedBatch);
                    //clear status of finished batches
                    for (BatchEntry batch : finishedBatch) {
                        // S_QUEUE here means the id was submitted again after this batch entered
                        // the running list, so the entry is kept for the queued copy; S_PROCESS
                        // and S_RUNNING are removed.
                        batchStatusMap.compute(batch.batchId, (k, v) -> {
                            if (v != null && v > S_QUEUE) {
                                //remove finished or error
                                return null;
                            }
                            return v;
                        });
                    }
                    //release finished batches
                    //force stop if error
                    if (!parallelBatch.release(finishedBatch.size())) {
                        // release fails only when used would drop below zero; returning ends the
                        // thread, the finally block resets the flags, and later submitBatch calls
                        // throw.
                        return;
                    }
                }
                //update scheduling flag
                this.scheduling = working;

                //check interrupted and running flags
                boolean next = !Thread.currentThread().isInterrupted() && running;
                // Exits when close cleared running or the thread was interrupted; anything still
                // queued stays unprocessed.
                if (!next) {
                    return;
                }

                //blocking and waiting for event
                synchronized (batchQueue) {
                    try {
                        // Wakes on a task completion notify or after
                        // SystemConstant.THREAD_WAIT_MS; submitBatch does not notify, so a new
                        // batch can wait up to that timeout.
                        batchQueue.wait(SystemConstant.THREAD_WAIT_MS);
                    } catch (InterruptedException e) {
                        // An interrupt during the wait ends the scheduler.
                        return;
                    }
                }

            }
        } finally {
            //reset running flag
            this.running = false;
            // Runs on every exit, including an exception escaping the loop, so getSpeed and
            // isScheduling report idle afterwards.
            this.speed = 0;
            this.scheduling = false;
        }
    }

    /**
     * A counting limit of capacity permits held in an AtomicInteger; acquire and release are
     * private, so outside BatchFileTaskManager only the read methods can be used.
     */
    public static class ConditionSize {

        private final int capacity;
        private final AtomicInteger used;

        public ConditionSize(int capacity) {
            this.capacity = capacity;
            this.used = new AtomicInteger(0);
        }

        public int getCapacity() {
            return this.capacity;
        }

        /**
         * With capacity 0 or less, hasRemaining is always false and no new batch is ever started.
         */
        public int getRemains() {
            return this.capacity - used.get();
        }

        public boolean hasRemaining() {
            return getRemains() > 0;
        }

        /**
         * One compare-and-set without a retry loop, so it returns false both when full and when
         * the count changed in between; with capacity 2 and used 2, val is 3 > 2, giving false.
         */
        private boolean acquire() {
            int i = used.get();
            int val = i + 1;

            //no more space
            if (val > capacity) return false;
            return used.compareAndSet(i, val);
        }

        /**
         * Retries until its compare-and-set succeeds; a release that would make used negative,
         * such as used 1 and size 2, is logged, refused and leaves the count unchanged.
         */
        private boolean release(int size) {
            for (; ; ) {
                int i = used.get();

                int val = i - size;
                if (val < 0) {
                    log.error("condition size release illegal, used={}, release={}, capacity={}.", i, size, capacity);
                    return false;
                }
                if (used.compareAndSet(i, val)) return true;
            }
        }

    }

    /**
     * One submitted batch: tasks not yet started, tasks handed to the executor and not yet seen
     * finished, and its timing.
     */
    private static class BatchEntry {

        private final Object batchId;

        private final LinkedList<AbstractFileTask> tasks;
        private final LinkedList<AbstractFileTask> running;

        //stat start time and duration (ms)
        private long duration;
        /**
         * Millisecond timestamp of the open interval, or 0 when none is open; duration holds the
         * closed intervals.
         */
        private long start;

        <V extends AbstractFileTask> BatchEntry(Object batchId, Collection<V> tasks) {
            this.batchId = batchId;
            // The caller's collection is copied, so later changes to it do not affect the batch.
            this.tasks = new LinkedList<>(tasks);
            this.running = new LinkedList<>();
        }

        /**
         * Equality by batch id only, which lets indexOf and removeAll in run treat a resubmitted
         * id as the running batch.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            BatchEntry that = (BatchEntry) o;
            return Objects.equals(batchId, that.batchId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(batchId);
        }
    }

}
