/*
 * Splits a file of known size into consecutive byte ranges for transfer and keeps each transfer's
 * progress synced in the background. A BlockCreatorFactory picks an IFileBlockCreator for each
 * task. create and agentWritable bind that creator and the size to a FileBlockAgent, then call
 * setFileBlockAgent on creators that implement FileBlockAgentAware. watch hands an agent to a
 * daemon BlockWatcher, which is either one shared long-lived thread or a thread per agent; the
 * watcher calls syncTransferred on a delay and wakes threads waiting on the agent's syncNotify.
 * writeAgent and the readAgent methods persist and restore an agent through the serializer unless
 * progress saving is disabled.
 */
package com.obdania.fontaine.core;

import com.obdania.fontaine.constant.StorageConstant;
import com.obdania.fontaine.utils.FormatUtils;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.unit.DataSize;

/**
 * 提供给 FileBlock 相关的功能
 * 1. 创建块，builtin Agent create strategy
 *      FixSizeBlockCreator, DefaultBlockCreatorFactory, ScalableSizePartCreator
 * 2. 分块进度实时更新， 启动一个守护线程
 */
public class FileBlockManager {
    /**
     * 一个块监控，同时监控多个文件块信息响应
     * 当文件传输完成时会从监听队列中移除对应的 agent
     */
    private static class BlockWatcher extends Thread {
        /**
         * Holds one DelayedItem per queued agent; a DelayQueue only hands an item out once its
         * delay has expired, so each agent is synced on its own schedule.
         */
        private final BlockingQueue<DelayedItem<FileBlockAgent>> queue;
        /**
         * Watched agents keyed by record id; a second agent for the same record replaces the first
         * one here.
         */
        private final Map<String, FileBlockAgent> agents;
        /**
         * True for the shared watcher, which survives interrupts and an empty agent map; false for
         * a per-agent watcher, which exits once its agent is finished.
         */
        private final boolean keepRunning;

        /**
         * Per-agent watcher named after the record id. It registers its single agent before start
         * can be called, so the loop's empty-map exit does not fire at once.
         */
        private BlockWatcher(FileBlockAgent agent) {
            // 只监控一个文件，不保持运行, 文件完成即停止
            this(agent.getInfo().getRecordId(), false);
            addWatch(agent);
        }

        public BlockWatcher(String name, boolean keepRunning) {
            this.keepRunning = keepRunning;
            queue = new DelayQueue<>();
            agents = new ConcurrentHashMap<>();
            this.setName("BlockWatcher_" + name);
            // Daemon, so a watcher does not keep the JVM alive; uncaught errors are logged instead
            // of silently ending the thread.
            this.setDaemon(true);
            this.setUncaughtExceptionHandler((t, e) -> {
                log.error("[Watcher] Uncaught error occur at thread: " + t.getName(), e);
            });
        }

        /**
         * put returns the agent previously stored for the record. A new item is queued only when
         * that differs from the given agent, so re-adding the same agent queues nothing. A
         * different agent gets its own first sync after WATCHER_INTERVAL_MS.
         */
        public void addWatch(FileBlockAgent agent) {
            String rid = agent.getInfo().getRecordId();
            // a record restarted with a new agent gets its own item; the old one's item is dropped when it ends
            if (agents.put(rid, agent) != agent) {
                queue.offer(new DelayedItem<>(agent).setDelay(Duration.ofMillis(WATCHER_INTERVAL_MS)));
            }
        }

        /**
         * Each pass marks agents as watched and takes at most one due item. It syncs that item,
         * then re-queues it or drops it when finished, and wakes any waiters. The 300 ms poll
         * bound lets the loop re-check its exit conditions even when no item is due.
         */
        @Override
        public void run() {
            try {
                while (true) {
                    for (FileBlockAgent agent : agents.values()) {
                        // Re-applied on every pass so an agent added since the last pass reports
                        // isWatching, which makes watch skip it.
                        agent.setWatching(true);
                    }
                    try {
                        DelayedItem<FileBlockAgent> item = queue.poll(300, TimeUnit.MILLISECONDS);
                        if (item != null) {
                            FileBlockAgent localAgent = item.getData();
                            localAgent.syncTransferred();
                            // Unfinished agents go back into the queue with a re-armed delay via
                            // reset; finished ones leave both the map and the queue.
                            if (!localAgent.finished()) {
                                queue.offer(item.reset());
                            } else {
                                // 从监听队列中移除该 agent
                                agents.remove(localAgent.getInfo().getRecordId(), localAgent);

                                // 标记为未监听状态
                                localAgent.setWatching(false);
                            }
                            // Runs after every sync, finished or not, so threads waiting on
                            // syncNotify can re-check progress.
                            synchronized (localAgent.syncNotify) {
                                localAgent.syncNotify.notifyAll();
                            }
                        }
                    } catch (InterruptedException e) {
                        // The shared watcher keeps looping after an interrupt; a per-agent watcher
                        // stops.
                        if (keepRunning) continue;
                        break;
                    }
                    // A per-agent watcher ends here once its only agent has been removed as
                    // finished.
                    if ((!keepRunning && agents.isEmpty()) || Thread.currentThread().isInterrupted()) {
                        break;
                    }
                }
            } finally {
                // On any exit, agents still in the map are marked unwatched so a later watch call
                // can register them again.
                for (FileBlockAgent agent : agents.values()) {
                    agent.setWatching(false);
                }
            }
        }
    }

    /**
     * Chooses the block creator for a task from its settings and total size.
     */
    public interface BlockCreatorFactory {
        IFileBlockCreator getCreator(FileTaskSettings settings, long totalSize);
    }

    /**
     * Hands out the same creator instance for every task, so all agents that use it share its
     * block size.
     */
    public static class SingletonBlockCreatorFactory implements BlockCreatorFactory {
        private final IFileBlockCreator creator;
        public SingletonBlockCreatorFactory(IFileBlockCreator creator) {
            this.creator = creator;
        }

        @Override
        public IFileBlockCreator getCreator(FileTaskSettings settings, long totalSize) {
            return this.creator;
        }
    }

    public static class DefaultBlockCreatorFactory implements BlockCreatorFactory {
        @Override
        public IFileBlockCreator getCreator(FileTaskSettings settings, long totalSize) {
            // 采用定长的 block 规则, 同时配置有最大的 block 数量。
            int minBlockSize = settings.getBlockSize();
            int maxBlockCount = settings.getMaxBlockCount();
            int blockSizeFactor = settings.getBlockSizeFactor();
            // Starts at blockSizeFactor times the minimum size. Example: block size 1000, factor
            // 4, total 10001, max count 2 gives a start of 4000 and 10001/4000=2 blocks. Since
            // 8000<10001 that rises to 3, then is capped to 2. The average is 5000, and since
            // 10000<10001 each block becomes 5001.
            int startBlockSize =  blockSizeFactor * minBlockSize;
            // Files no larger than the start size keep it as the block size and fit in one block.
            if (startBlockSize < totalSize) {
                long numBlocks = totalSize / startBlockSize;
                if ((startBlockSize * numBlocks) < totalSize) {
                    numBlocks ++;
                }
                numBlocks = Math.min(numBlocks, maxBlockCount);
                long avgSize = totalSize / numBlocks;
                if (avgSize >= Integer.MAX_VALUE) {
                    // 直接转换成 int 类型， 可能会造成不可预估的后果
                    log.error("Error create block size of: {}, each block part over limited: {}", totalSize, avgSize);
                }
                startBlockSize = (int) (avgSize);
                // Rounding up by one makes numBlocks blocks of this size cover the whole file, so
                // the count stays within maxBlockCount.
                if ((startBlockSize * numBlocks) < totalSize) {
                    startBlockSize ++;
                }
            }

            return new FixSizeBlockCreator(startBlockSize);
        }

    }
    
    /**
     * Cuts ranges of a fixed length one after another; blockSize is volatile so a resize from
     * another thread is seen by the next cut.
     */
    public static class FixSizeBlockCreator implements IFileBlockCreator {
        private volatile int blockSize;

        public FixSizeBlockCreator() {
            this.blockSize = StorageConstant.MIN_BLOCK_SIZE;
        }

        public FixSizeBlockCreator(int blockSize) {
            this.blockSize = blockSize;
        }

        public void setBlockSize(int blockSize) {
            this.blockSize = blockSize;
        }

        @Override
        public Range blockPart(int index, Range preRange, long size) {
            // Each range starts right after preRange's tail, or at 0 when preRange is empty, and
            // is clipped to the last byte. Example: size 10, blockSize 4 gives [0,3], [4,7],
            // [8,9], then [-1,-1].
            long head;
            if (preRange.empty()) {
                head = 0;
            } else {
                head = preRange.tail + 1;
            }
            long tail = head + this.blockSize - 1;
            long limit = size - 1;
            if (tail > limit) {
                tail = limit;
            }
            // 已无剩余数据, 返回空区间
            if (head > tail) {
                head = tail = -1;
            }
            return new Range(head, tail);
        }

        @Override
        public int currentBlockSize() {
            return blockSize;
        }
    }

    /**
     * Fixed-size creator whose size is raised to fit the agent's file size and can be retuned from
     * the agent's average speed.
     */
    public static class ScalableSizePartCreator extends FixSizeBlockCreator implements IFileBlockCreator.FileBlockAgentAware {
        /**
         * Limits the block count by raising the minimum block size in setFileBlockAgent.
         */
        private static final int MAX_BLOCK_COUNT = 5000;
        // 按平均速度计算块大小时所取的秒数
        private static final int CALC_BLOCK_SIZE_SECONDS = 3;
        private static final int MIN_BLOCK_SIZE = (int) DataSize.ofMegabytes(4).toBytes();
        private static final int MAX_BLOCK_SIZE = (int) DataSize.ofMegabytes(32).toBytes();
        // 修改幅度至少 1M
        private static final int MIN_BLOCK_SIZE_CHANGE = (int) DataSize.ofMegabytes(1).toBytes();
        // 剩余不超过该值时并入当前块
        private static final int MIN_BLOCK_SIZE_OVERFLOW = (int) DataSize.ofMegabytes(1).toBytes();
        private static final long MIN_SIZE_CHANGE_TIME = Duration.ofSeconds(30).toMillis();

        /**
         * Set by setFileBlockAgent; speed-based scaling reads it, so that call must come before
         * blockPart when scaling is on.
         */
        private FileBlockAgent agent;
        /**
         * Floor for speed-based sizes, fixed when the agent is bound.
         */
        private int minBlockSize;
        /**
         * Starting at 0 lets the first blockPart call recalculate right away.
         */
        private volatile long lastSizeChangeTime = 0;
        private final boolean scaleWithAvgSpeed;

        public ScalableSizePartCreator(boolean scaleWithAvgSpeed) {
            this.scaleWithAvgSpeed = scaleWithAvgSpeed;
            // 初始化的时候设置一个最小值
            setBlockSize(ScalableSizePartCreator.MIN_BLOCK_SIZE);
        }

        /**
         * Uses the given default but never less than 4 MB; speed scaling stays off.
         */
        public ScalableSizePartCreator(int defBlockSize) {
            this(false);
            setBlockSize(Math.max(defBlockSize, ScalableSizePartCreator.MIN_BLOCK_SIZE));
        }

        @Override
        public Range blockPart(int index, Range preRange, long size) {
            // get default fixed size block part;
            int blockSize = currentBlockSize();
            if (scaleWithAvgSpeed) {
                // 使用平均速度计算块大小, 两次修改之间至少间隔 MIN_SIZE_CHANGE_TIME
                long now = System.currentTimeMillis();
                if ((now - lastSizeChangeTime) > MIN_SIZE_CHANGE_TIME) {
                    // Updated whenever the interval has passed, even if the new size then turns
                    // out too close to apply, so recalculation runs at most once per 30 seconds.
                    lastSizeChangeTime = now;
                    long preferredBlockSize = agent.getAvgSpeed() * CALC_BLOCK_SIZE_SECONDS;
                    // Example: an average speed of 2 MB/s times 3 seconds is 6 MB, clamped into
                    // [minBlockSize, 32 MB]; it replaces the current size only when they differ by
                    // at least 1 MB.
                    int calcBlockSize = (int) Math.min(Math.max(preferredBlockSize, minBlockSize), MAX_BLOCK_SIZE);
                    if (Math.abs(calcBlockSize - blockSize) >= MIN_BLOCK_SIZE_CHANGE) {
                        setBlockSize(calcBlockSize);
                        if (log.isDebugEnabled()) {
                            log.debug("[BlockManager] Change block size of file({}) to: {}({}), currentPreferred={}, previousSize={}({}).",
                                    agent.getInfo() == null ? "Unbind" : agent.getInfo().getRecordId(),
                                    calcBlockSize, FormatUtils.humanReadableSize(calcBlockSize),
                                    preferredBlockSize,
                                    blockSize, FormatUtils.humanReadableSize(blockSize));
                        }
                    }
                }
            }
            Range range = super.blockPart(index, preRange, size);
            // Bytes left after this range. If 1 MB or less would remain, the range is recut with
            // the remainder added, so no tiny last block is produced.
            long remains = size - range.tail - 1;
            if (remains > 0 && remains <= MIN_BLOCK_SIZE_OVERFLOW) {
                // 修复分区大小 避免均分的最后出现的很小的一个分区;
                blockSize = currentBlockSize();
                // Example: size 9 MB, block 4 MB, previous tail at 4 MB - 1. The range would end
                // at 8 MB - 1 with 1 MB left, so the block grows to 5 MB and the range runs to the
                // last byte.
                int tempBlockSize = blockSize + (int) remains;
                try {
                    setBlockSize(tempBlockSize);
                    return super.blockPart(index, preRange, size);
                } finally {
                    // Restored in finally so the temporary enlargement never carries over into
                    // later calls.
                    setBlockSize(blockSize);
                }
            }
            return range;
        }

        @Override
        public void setFileBlockAgent(FileBlockAgent agent) {
            // Raises the block size so the file splits into roughly no more than 5000 blocks. For
            // example, a 40000 MB file gives 8 MB when the current size is 4 MB. The result also
            // becomes the floor used by speed scaling.
            long size = agent.getSize();
            this.agent = agent;
            long originBlockSize = currentBlockSize();
            // 这部分还是存在隐患，当文件有追加或者文件大小发生改变的时候，会产生对应的影响.
            this.minBlockSize = (int) Math.max(size / MAX_BLOCK_COUNT, originBlockSize);
            setBlockSize(this.minBlockSize);
        }
    }

    private static final Logger log = LoggerFactory.getLogger(FileBlockManager.class);
    /**
     * Delay between two syncs of the same agent in a watcher.
     */
    private static final long WATCHER_INTERVAL_MS = Duration.ofSeconds(1).toMillis();

    /**
     * Also true when no serializer is given, which makes writes and reads no-ops.
     */
    private boolean disableProgressSave = false;
    /**
     * 使用单一的 watcher 管理所有的 agent 处理, 保持唯一的 watch 线程
     * 不同的 agent 共享同一个监听队列
     */
    private boolean useSingleWatcher = true;

    private final FileAgentSerializer serializer;

    private BlockCreatorFactory blockCreatorFactory;

    /**
     * Shared watcher thread; watch recreates it once it has terminated.
     */
    private BlockWatcher singleWatcher;

    public FileBlockManager(FileAgentSerializer serializer) {
        this.serializer = serializer;
        if (serializer == null) {
            disableProgressSave = true;
        }
    }
    /**
     * The given flag replaces the value the first constructor set.
     */
    public FileBlockManager(FileAgentSerializer serializer, boolean disableProgressSave) {
        this(serializer);
        this.disableProgressSave = disableProgressSave;
    }

    public boolean isUseSingleWatcher() {
        return useSingleWatcher;
    }

    public FileBlockManager setUseSingleWatcher(boolean useSingleWatcher) {
        this.useSingleWatcher = useSingleWatcher;
        return this;
    }

    public boolean isDisableProgressSave() {
        return disableProgressSave;
    }

    public FileBlockManager setDisableProgressSave(boolean disableProgressSave) {
        this.disableProgressSave = disableProgressSave;
        return this;
    }

    /**
     * On first use, installs a default factory that shares one FixSizeBlockCreator of the minimum
     * size between all tasks.
     */
    public IFileBlockCreator getBlockCreator(FileTaskSettings settings, long size) {
        if (blockCreatorFactory == null) {
            blockCreatorFactory = new SingletonBlockCreatorFactory(new FixSizeBlockCreator());
        }
        return blockCreatorFactory.getCreator(settings, size);
    }

    public void setBlockCreatorFactory(BlockCreatorFactory blockCreatorFactory) {
        this.blockCreatorFactory = blockCreatorFactory;
    }

    /**
     * Size is set before setFileBlockAgent because aware creators read agent.getSize() there.
     */
    public FileBlockAgent create(FileTaskSettings settings, long size) {
        IFileBlockCreator blockCreator = getBlockCreator(settings, size);
        FileBlockAgent agent = new FileBlockAgent(blockCreator);
        agent.setSize(size);
        if (blockCreator instanceof IFileBlockCreator.FileBlockAgentAware) {
            ((IFileBlockCreator.FileBlockAgentAware) blockCreator).setFileBlockAgent(agent);
        }
        return agent;
    }

    /**
     * watch agent file progress,
     */
    public void watch(FileBlockAgent agent) {
        // Finished agents, and agents a watcher has already marked as watching, are skipped.
        if (agent.finished() || agent.isWatching()) return;
        if (this.useSingleWatcher) {
            // Double-checked under this manager's monitor so concurrent callers start only one
            // shared watcher; a terminated watcher is replaced.
            if (this.singleWatcher == null || this.singleWatcher.getState() == Thread.State.TERMINATED) {
                synchronized (this) {
                    if (this.singleWatcher == null || this.singleWatcher.getState() == Thread.State.TERMINATED) {
                        this.singleWatcher = new BlockWatcher("Single", true);
                        this.singleWatcher.start();
                    }
                }
            }
            this.singleWatcher.addWatch(agent);
        } else {
            // Without the shared watcher, each agent gets its own thread, which stops when the
            // agent finishes.
            BlockWatcher watcher = new BlockWatcher(agent);
            watcher.start();
        }
    }

    /**
     * 寫入進度到文件
     * @param agent FileBlockAgent
     * @param file 目標文件
     *
     */
    public void writeAgent(FileBlockAgent agent, File file) {
        // Serializes while holding the agent's lock, so others using that lock cannot change the
        // agent mid-write; failures are only logged.
        if (disableProgressSave) return;
        ReentrantLock lock = agent.getLock();
        lock.lock();
        try {
            this.serializer.write(agent, file);
        } catch (Exception e) {
            log.error("[Data] Block info write error at file: " + file + ", cause by: " + e.getMessage(), e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * 從文件中讀取進度
     * @param info FileTaskInfo
     */
    public void readAgent(FileTaskInfo info) {
        // Restores the agent into the info via setAgent, which links it back. Nothing happens when
        // saving is disabled, there is no info file, or nothing could be read.
        if (disableProgressSave) return;
        File infoFile = info.getInfoFile();
        if (infoFile == null) return;
        Optional<FileBlockAgent> fileBlockAgent = readAgent(infoFile);
        fileBlockAgent.ifPresent(info::setAgent);
    }

    /**
     * 适用于：
     * 之前未保存的进度 Agent，在首次获取到文件大小后，需要重新分区.
     * 或者文件大小改变，重新分区.
     *
     * 当使用当前的 ScalableSizePartCreator 的时候可能存在有更大的 block 分区
     */
    public void agentWritable(FileBlockAgent agent, FileTaskSettings settings, long size) {
        // When parts are in progress, new parts reuse the first one's size through a fixed creator
        // so existing ranges line up; otherwise the factory picks a creator for the new size. Size
        // is set before binding, as in create.
        IFileBlockCreator blockCreator;
        List<FileBlockAgent.BlockPart> consuming = agent.getConsuming();
        // 避免对之前的正在执行的块进行修改;
        if (!consuming.isEmpty()) {
            long blockSize = consuming.get(0).size();
            if (blockSize >= Integer.MAX_VALUE) {
                log.error("Error covert agent, block size over limit: {}", blockSize);
            }
            blockCreator = new FixSizeBlockCreator((int) blockSize);
        } else {
            blockCreator = getBlockCreator(settings, size);
        }
        agent.setCreator(blockCreator);
        agent.setSize(size);
        if (blockCreator instanceof IFileBlockCreator.FileBlockAgentAware) {
            ((IFileBlockCreator.FileBlockAgentAware) blockCreator).setFileBlockAgent(agent);
        }
    }

    public Optional<FileBlockAgent> readAgent(File file) {
        // Fills a fresh agent from the file; a missing file or disabled saving gives empty.
        if (disableProgressSave || !file.exists()) return Optional.empty();
        return this.serializer.read(new FileBlockAgent(), file);
    }

}
