/*
 * Tracks the progress of one file that is moved in numbered byte blocks. It keeps the blocks still
 * in play, the offset and id of the first one (head, headIndex) and running totals for transferred
 * and read-ahead bytes. nextBlock returns the next unconsumed block, asking the creator for a new
 * range when none is kept, and it chains CRC64 values over the leading consumed blocks before
 * dropping them. syncTransferred rebuilds the totals as head plus each kept block's counts and
 * derives speeds from the StopWatch interval. The addInitialRange overloads seed the list from
 * saved blocks before any block is handed out, and list and counter changes happen under the
 * shared lock.
 */
package com.obdania.fontaine.core;

import com.aliyun.oss.common.utils.CRC64;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.locks.ReentrantLock;

import org.springframework.util.StopWatch;

public class FileBlockAgent {

    /**
     * A null creator makes the agent read-only, and nextBlock and currentBlockSize then have no
     * creator to call.
     */
    private volatile IFileBlockCreator creator;
    private final StopWatch watch;
    /**
     * The first entry defines head and headIndex, and the bytes before head count as transferred.
     */
    private final LinkedList<BlockPart> consuming;
    private final ReentrantLock lock;
    private FileTaskInfo info;

    /**
     * At zero or below, finished() depends only on the finished flag.
     */
    private long size;
    /**
     * Last block id handed out by nextBlock; the next call starts looking at index + 1.
     */
    private volatile int index;
    private volatile int headIndex;
    private volatile long head;
    private volatile long transferred;
    /**
     * Set by syncTransferred to head plus the read-ahead counts of all kept blocks.
     */
    private volatile long prepared;

    private volatile long speed;
    private volatile long prepareSpeed;
    private volatile long avgSpeed;
    private volatile long avgPrepareSpeed;

    private volatile boolean finished;
    private volatile boolean checked;
    /**
     * Set by the addInitialRange overloads when the first kept block starts past offset zero with
     * no CRC64, and checked by nextBlock before it chains CRCs.
     */
    private boolean skipCrc; // 不校验CRC64
    private volatile boolean watching;

    /**
     * waitUntilSyncProcess waits on this monitor until it is notified or its timeout passes.
     */
    final Object syncNotify = new Object();

    public FileBlockAgent() {
        this.watch = new StopWatch();
        this.consuming = new LinkedList<>();
        this.lock = new ReentrantLock();
    }

    public FileBlockAgent(IFileBlockCreator creator) {
        this();
        this.creator = creator;
    }

    public boolean readonly() {
        return creator == null;
    }

    public List<BlockPart> getConsuming() {
        return consuming;
    }

    public long getSize() {
        return size;
    }

    public int getIndex() {
        return index;
    }

    public long getHead() {
        return head;
    }

    public int getHeadIndex() {
        return headIndex;
    }

    public long getTransferred() {
        return transferred;
    }

    public long getSpeed() {
        return speed;
    }

    public long getAvgSpeed() {
        return avgSpeed;
    }

    public long getPrepared() {
        return prepared;
    }

    public long getPrepareSpeed() {
        return prepareSpeed;
    }

    public long getAvgPrepareSpeed() {
        return avgPrepareSpeed;
    }

    public FileTaskInfo getInfo() {
        return info;
    }

    public boolean finished() {
        // With a known size, reaching it ends the transfer even if the flag is unset: size 100 and
        // transferred 100 give true.
        return size <= 0 ? finished : finished || transferred >= size;
    }

    public boolean stop() {
        // Both the finished state and the checked flag are needed; markStop sets both at once.
        return finished() && checked;
    }

    public void markFinished() {
        this.finished = true;
    }

    public void markStop() {
        this.finished = true;
        this.checked = true;
    }

    public void clearFlags() {
        this.finished = false;
        this.checked = false;
    }

    public void markSkipCrc() {
        this.skipCrc = true;
    }

    public void clearProgress() {
        // Each locked method gives up on interrupt without making its change and restores the
        // thread's interrupt flag.
        try {
            lock.lockInterruptibly();
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
            return;
        }
        try {
            // Only progress is rewound; size, the flags, the CRC setting and the average speeds
            // stay as they were.
            this.consuming.clear();
            this.index = 0;
            this.headIndex = 0;
            this.head = 0;
            this.transferred = 0;
            this.speed = 0;
            this.prepared = 0;
            this.prepareSpeed = 0;
        } finally {
            lock.unlock();
        }
    }

    public boolean allTransferred() {
        return this.transferred >= size;
    }

    public void markAllTransferred() {
        try {
            lock.lockInterruptibly();
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
            return;
        }
        // Pinning transferred to size makes allTransferred and finished() both report true.
        this.transferred = size;
        lock.unlock();
    }

    public boolean allPrepared() {
        return this.prepared >= size;
    }

    public void reset() {
        try {
            lock.lockInterruptibly();
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
            return;
        }
        try {
            // Head goes back to the first kept block and every read-ahead count to zero, while
            // consumed counts stay. With index at 0, the next nextBlock call jumps to headIndex.
            if (!this.consuming.isEmpty()) {
                this.head = this.consuming.getFirst().head;
                this.headIndex = this.consuming.getFirst().index;
                for (BlockPart part : this.consuming) {
                    part.prepareTo(0);
                }
            }
            this.index = 0;
        } finally {
            lock.unlock();
        }
    }

    public void waitUntilSyncProcess(long timeout) {
        synchronized (syncNotify) {
            try {
                // A timeout of 0 waits until notified, as Object.wait defines.
                syncNotify.wait(timeout);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public float getTransferredPercent() {
        // For example, 250 of 1000 bytes gives 0.25, and values above 1 are held at 1.
        double p = (double) transferred / (double) size;
        return (float) Math.min(p, 1);
    }

    public int getRemainSecondsForCurrentSpeed() {
        long remains = size - transferred;
        if (remains > 0 && speed > 0) {
            // For example, 1,000,000 bytes left at 250,000 bytes per second gives 4 seconds.
            return (int) (remains / speed);
        } else {
            return 0;
        }
    }

    public void markChecked() {
        this.checked = true;
    }

    public boolean isWatching() {
        return watching;
    }

    public int currentBlockSize() {
        return this.creator.currentBlockSize();
    }

    public Optional<BlockPart> nextBlock() {
        try {
            lock.lockInterruptibly();
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
            return Optional.empty();
        }
        try {
            // The search starts at the id after the last one handed out.
            int id = index + 1;
            BlockPart part = null, last = consuming.isEmpty() ? null : consuming.getLast();
            List<BlockPart> finishedParts = new ArrayList<>();
            // When index trails the first kept block, as after reset, the search starts there:
            // headIndex 5 and index 0 give id 1, which becomes 5.
            if (!consuming.isEmpty() && id < headIndex) {
                id = headIndex;
            }
            long crc = 0;
            boolean crcDrop = true;
            BlockPart lastFinished = null;
            // The matching id moves forward over consumed blocks: with kept blocks 5 and 6
            // consumed and 7 not, id goes 5, 6, 7 and block 7 is chosen.
            for (BlockPart b : consuming) {
                if (b.index == id) {
                    if (b.consumed()) {
                        id++;
                    } else {
                        part = b;
                    }
                }
                if (b.consumed()) {
                    if (crcDrop && !skipCrc) {
                        if (b.getCrc64() != 0) {
                            // a block kept from an earlier call already holds the CRC from the file's start
                            crc = b.crcCombined ? b.getCrc64() : CRC64.combine(crc, b.getCrc64(), b.size());
                            // Storing the running value and setting crcCombined lets a later call
                            // take this block's CRC as is instead of folding it in twice.
                            b.setCrc64(crc);
                            b.crcCombined = true;
                        } else {
                            // CRC64数据缺失.
                            crcDrop = false;
                        }
                    }
                    // only the consumed blocks in a row from the head are dropped (head moves over them), CRC or not
                    if (crcDrop && lastFinished != null) {
                        // A block is queued only once a later consumed block follows it. The last
                        // block of the consumed run therefore stays kept and holds the cumulative
                        // CRC: with 1, 2 and 3 consumed and 4 not, only 1 and 2 are queued.
                        finishedParts.add(lastFinished);
                    }
                    lastFinished = b;
                } else {
                    crcDrop = false;
                }
            }
            if (!finishedParts.isEmpty()) {
                for (BlockPart fb : finishedParts) {
                    // Queued blocks that carry an etag stay in the list; only those with an empty
                    // etag are removed.
                    if (fb.emptyEtag()) {
                        consuming.remove(fb);
                    }
                }
            }
            if (part == null) {
                // With no kept, unconsumed block for this id, the creator is given the id, the
                // range of the last kept block (or EMPTY) and the file size. An empty range means
                // there is no further block.
                IFileBlockCreator.Range pre = (last == null ? IFileBlockCreator.EMPTY : new IFileBlockCreator.Range(last.head, last.tail)),
                        range = creator.blockPart(
                                id, pre,
                                size);
                if (!range.empty()) {
                    part = new BlockPart();
                    part.index = id;
                    part.head = range.head;
                    part.tail = range.tail;
                    consuming.addLast(part);
                }
            }
            if (!consuming.isEmpty()) {
                // Head and headIndex follow whichever block is first after the removals.
                head = consuming.getFirst().head;
                headIndex = consuming.getFirst().index;
            }
            // Index takes the searched id even when no block is returned.
            index = id;
            if (part == null) {
                return Optional.empty();
            } else {
                return Optional.of(part);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Lets other classes in this package hold the same lock as the agent's own methods.
     */
    ReentrantLock getLock() {
        return lock;
    }

    void setCreator(IFileBlockCreator creator) {
        this.creator = creator;
    }

    void setInfo(FileTaskInfo info) {
        this.info = info;
    }

    void setWatching(boolean watching) {
        this.watching = watching;
    }

    /**
     * Appends one saved block and recomputes transferred as head plus the consumed bytes of all
     * kept blocks. For example, a first block at 4096 and 1000 consumed bytes give 5096. Setting
     * index to headIndex makes nextBlock begin at the id after it.
     */
    void addInitialRange(int index, IFileBlockCreator.Range range, int consumed, String etag, long crc) {
        try {
            lock.lockInterruptibly();
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
            return;
        }
        try {
            if (!range.empty()) {
                BlockPart part = new BlockPart();
                part.index = index;
                part.head = range.head;
                part.tail = range.tail;
                part.consumed = consumed;
                part.crc64 = crc;
                if (etag != null && !etag.isEmpty()) {
                    part.etag = etag;
                }
                consuming.addLast(part);
                head = consuming.getFirst().head;
                headIndex = consuming.getFirst().index;
                transferred = head;
                long data = 0;
                for (BlockPart block : consuming) {
                    data += block.consumed;
                }
                transferred += data;
            }
            this.index = headIndex;
            // The CRC chain cannot start at byte zero when the first block begins later and has no
            // CRC64.
            if (!(head <= 0 || consuming.getFirst().getCrc64() != 0)) {
                // First block has no CRC64.
                skipCrc = true;
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Appends saved blocks after any already kept and counts the consumed bytes of both. The
     * resulting list must not be empty, since getFirst on an empty LinkedList throws
     * NoSuchElementException.
     */
    void addInitialRange(Collection<BlockPartEntity> entities) {
        try {
            lock.lockInterruptibly();
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
            return;
        }
        try {
            long data = 0;
            for (BlockPart block : consuming) {
                data += block.consumed;
            }
            for (BlockPartEntity entity : entities) {
                BlockPart part = new BlockPart();
                part.index = entity.index;
                part.head = entity.head;
                part.tail = entity.tail;
                part.consumed = entity.consumed;
                part.crc64 = entity.crc64;
                String etag = entity.etag;
                if (etag != null && !etag.isEmpty()) {
                    part.etag = etag;
                }
                consuming.addLast(part);
                data += part.consumed;
            }
            head = consuming.getFirst().head;
            headIndex = consuming.getFirst().index;
            transferred = head;
            transferred += data;
            this.index = this.headIndex;
            if (!(head <= 0 || consuming.getFirst().getCrc64() != 0)) {
                // First block has no CRC64.
                skipCrc = true;
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Stores the values directly without taking the lock.
     */
    void speedSet(long speed, long avgSpeed) {
        this.speed = speed;
        this.avgSpeed = avgSpeed;
    }

    void setSize(long size) {
        try {
            lock.lockInterruptibly();
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
            return;
        }
        try {
            this.size = size;
        } finally {
            lock.unlock();
        }
    }

    public void syncTransferred() {
        try {
            lock.lockInterruptibly();
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
            return;
        }
        try {
            // The previous totals are kept so the speed can be worked out from the change.
            long transPre = transferred, preparePre = prepared;
            transferred = head;
            prepared = head;
            if (!consuming.isEmpty()) {
                long consumed = 0, reads = 0;
                // The loop sums over a copy of the list.
                for (BlockPart part : new ArrayList<>(consuming)) {
                    consumed += part.consumed;
                    reads += part.reads;
                }
                transferred += consumed;
                prepared += reads;
            }
            long currentSpeed, currentPrepSpeed;
            if (watch.isRunning()) {
                watch.stop();
                long duration = watch.getLastTaskTimeMillis();
                double seconds = duration / 1000.0;
                // Intervals under half a second report zero speed.
                if (seconds < 0.5) {
                    currentSpeed = 0;
                    currentPrepSpeed = 0;
                } else {
                    // For example, 3,000,000 new bytes over 2.0 seconds give 1,500,000 bytes per
                    // second. A negative change, as after clearProgress, is held at 0.
                    currentSpeed = (long) ((transferred - transPre) / seconds);
                    currentPrepSpeed = (long) ((prepared - preparePre) / seconds);
                    if (currentSpeed < 0) {
                        currentSpeed = 0;
                    }
                    if (currentPrepSpeed < 0) {
                        currentPrepSpeed = 0;
                    }
                }
                // The average is the mean of the previous speed and the new one: 1000 and 3000
                // give 2000.
                avgSpeed = (speed + currentSpeed) / 2;
                avgPrepareSpeed = (prepareSpeed + currentPrepSpeed) / 2;
                speed = currentSpeed;
                prepareSpeed = currentPrepSpeed;
            }
            // The first call only starts the watch, so speeds change from the second call on.
            watch.start();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Being an inner class ties each block to its agent, so finished() can read the agent's flag.
     * The checks below treat tail as the last byte of the block.
     */
    public class BlockPart extends BlockPartEntity {
        /**
         * While false, consumed() reports false even when every byte has been counted.
         */
        private volatile boolean markConsumed = true;
        private volatile boolean crcCombined; // crc64 covers the file from its start to this block's tail
        /**
         * Bytes read ahead in this block, held at or below size() by prepare and prepareTo.
         */
        protected volatile int reads; // 预读计数

        public BlockPart() {
        }

        public BlockPart(int index, long head, long tail) {
            this.index = index;
            this.head = head;
            this.tail = tail;
        }

        @JsonIgnore
        public int getReads() {
            return reads;
        }

        @Override
        public void reset() {
            super.reset();
            this.reads = 0;
        }

        public boolean prepared() {
            // For example, head 0, tail 99 and reads 100 give 100 > 99, so the block is prepared.
            return head + reads > tail;
        }

        public synchronized void prepare(int size) {
            reads += size;
            // Reads are capped at the block length taken as an int.
            int total = (int) size();
            if (reads > total) {
                reads = total;
            }
        }

        public synchronized void prepareTo(int size) {
            // Sets an absolute count instead of adding; reset uses 0 to clear it.
            reads = size;
            int total = (int) size();
            if (reads > total) {
                reads = total;
            }
        }

        @JsonIgnore
        @Override
        public boolean finished() {
            // While the agent's finished flag is set, every block reports finished.
            return FileBlockAgent.this.finished || head + consumed > tail;
        }

        @JsonIgnore
        public boolean consumed() {
            return markConsumed && head + consumed > tail;
        }

        public void markConsumed() {
            this.markConsumed = true;
        }

        public void markUnConsumed() {
            this.markConsumed = false;
        }

        @Override
        public String toString() {
            return "[" + index + "]"
                    + "(" + head
                    + ", " + tail
                    + ", " + consumed + "(" + reads + ")" + "/" + size()
                    + (etag != null && !etag.isEmpty() ? " {" + etag + "}" : "")
                    + (crc64 != 0 ? " <" + crc64 + ">" : "")
                    + ')';
        }
    }

    /**
     * Gives a block with id 1 over the EMPTY range, bound to the given agent.
     */
    public static FileBlockAgent.BlockPart emptyPart(FileBlockAgent agent) {
        final IFileBlockCreator.Range range = IFileBlockCreator.EMPTY;
        return agent.new BlockPart(1, range.head, range.tail);
    }

}
