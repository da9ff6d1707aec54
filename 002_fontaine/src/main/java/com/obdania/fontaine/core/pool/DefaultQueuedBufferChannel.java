/*
 * Pools up to capacity ByteBuffers of one size, each wrapped in an item that carries an attached
 * data value and an in-use flag, and hands them out to callers. Items are created lazily in the
 * caches array at a rotating index. With the queue that blockingQueue returns by default, a
 * monitor thread started on the first request fills the queue whenever it is empty, and released
 * items go back into the queue. If a subclass returns null instead, callers scan the array
 * directly and release clears the in-use flag. close() ends the pool for good, while reset()
 * releases every item.
 */
package com.obdania.fontaine.core.pool;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedTransferQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple {@link QueuedBufferChannel} implementation
 *
 */
public class DefaultQueuedBufferChannel<T> implements QueuedBufferChannel<T> {

    private static final Logger log = LoggerFactory.getLogger(DefaultQueuedBufferChannel.class);

    private final BlockingQueue<QueuedItem<T>> cacheQueue;
    private final BufferCreator                bufferCreator;
    private final int                          capacity;
    private final int                          bufferSize;
    private final QueuedItem<?>[]              caches;
    /**
     * Next slot to try in caches; it grows with each attempt and is wrapped back below capacity in
     * nextUnUsedItem.
     */
    private final AtomicInteger                idx;
    private final QueueMonitor                 monitor;
    private volatile boolean                   closed;

    public DefaultQueuedBufferChannel(int capacity, int bufferSize) {
        this(capacity, bufferSize, false);
    }

    public DefaultQueuedBufferChannel(int capacity, int bufferSize, boolean directMemory) {
        if (capacity < 1) {
            throw new IllegalArgumentException("illegal capacity value: " + capacity);
        }
        if (bufferSize < 1) {
            throw new IllegalArgumentException("illegal bufferSize value: " + bufferSize);
        }
        this.capacity = capacity;
        this.bufferSize = bufferSize;
        this.bufferCreator = directMemory ? new DirectBufferCreator() : new HeapBufferCreator();
        this.cacheQueue = blockingQueue(capacity);
        // A null queue from blockingQueue selects array mode, with no monitor thread.
        if (this.cacheQueue != null) {
            this.monitor = new QueueMonitor();
        } else {
            this.monitor = null;
        }
        this.caches = new QueuedItem[capacity];
        this.idx = new AtomicInteger(0);
    }

    @Override
    public QueuedItem<T> getIfAvailable() {
        if (this.closed) {
            throw new RuntimeException("buffer pool already closed");
        }
        if (this.monitor != null) {
            boolean loop = false;
            // Double-checked start under the queue lock, because starting a Thread twice throws
            // IllegalThreadStateException.
            if (this.monitor.getState() == Thread.State.NEW) {
                synchronized (this.cacheQueue) {
                    if (this.monitor.getState() == Thread.State.NEW) {
                        this.monitor.start();
                        loop = true;
                    }
                }
            }
            // Right after starting, the queue is still empty, so the first caller waits up to 300
            // ms for the monitor to supply an item. If interrupted, it restores the flag and falls
            // back to a plain poll.
            if (loop) {
                try {
                    return this.cacheQueue.poll(300L, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            return this.cacheQueue.poll();
        }
        return nextUnUsedItem(true);
    }

    @Override
    public QueuedItem<T> get(long time, TimeUnit unit) throws InterruptedException {
        if (this.closed) {
            throw new RuntimeException("buffer pool already closed");
        }
        if (this.monitor != null) {
            if (this.monitor.getState() == Thread.State.NEW) {
                synchronized (this.cacheQueue) {
                    if (this.monitor.getState() == Thread.State.NEW) {
                        this.monitor.start();
                    }
                }
            }
            if (time > 0) {
                return this.cacheQueue.poll(time, unit);
            }
            // A time of zero or less blocks until an item is queued.
            return this.cacheQueue.take();
        }
        QueuedItem<T> item = nextUnUsedItem(true);
        if (item == null && time > 0) {
            // Array mode retries in ten slices. For example, one second gives ten waits of 100 ms
            // on the caches lock, each followed by a fresh scan.
            long millis = unit.toMillis(time);
            int times = 10;
            long eachWait = millis / times;
            synchronized (this.caches) {
                do {
                    this.caches.wait(eachWait);
                    item = nextUnUsedItem(true);
                    times -= 1;
                } while (item == null && times > 0);
            }
        }
        return item;
    }

    @Override
    public synchronized void close() {
        if (!this.closed) {
            // Setting closed before interrupting ends the monitor loop either way, and makes later
            // get calls throw.
            this.closed = true;
            if (this.monitor != null) {
                this.monitor.interrupt();
            }
            if (this.cacheQueue != null) {
                this.cacheQueue.clear();
            }
            for (int i = 0; i < this.caches.length; ++i) {
                QueuedItem<?> item = this.caches[i];
                if (item != null) {
                    // Items are cleared and dropped, so an item still held by a caller returns
                    // null from buffer() afterwards.
                    item.clear();
                    this.caches[i] = null;
                }
            }
        }
    }

    @Override
    public synchronized void reset() {
        if (this.closed) {
            throw new RuntimeException("buffer channel already closed.");
        }
        // Holding the caches lock keeps the monitor from queueing items mid-reset. In queue mode,
        // each release puts the item back into the just-cleared queue.
        synchronized (this.caches) {
            if (this.cacheQueue != null) {
                this.cacheQueue.clear();
            }
            for (QueuedItem<?> item : this.caches) {
                if (item != null) {
                    item.release();
                }
            }
            this.idx.set(0);
        }
    }

    /**
     * Releasing an item that is not in use is ignored.
     */
    public void release(QueuedItem<?> item) {
        if (item != null && item.isInUse()) {
            item.release();
        }
    }

    /**
     * Find an available item
     *
     * @param reloop {@code false} stop once the index reaches the capacity, {@code true} wrap the index around
     * @return an unused item, or null if none is found within capacity attempts
     */
    protected QueuedItem<T> nextUnUsedItem(boolean reloop) {
        int tried = 0;
        do {
            // Without reloop, the scan ends at capacity. The monitor uses this mode, so it creates
            // and queues each slot at most once.
            if (!reloop && this.idx.get() >= capacity) {
                return null;
            }
            // getAndIncrement gives each concurrent caller its own index. For example, with
            // capacity 4, index 5 wraps to slot 1 and idx is set back to 1.
            int index = this.idx.getAndIncrement();
            if (index >= this.capacity) {
                if (!reloop) {
                    return null;
                }
                index %= this.capacity;
                this.idx.compareAndSet(this.idx.get(), index);
            }
            if (this.caches[index] == null) {
                // Double-checked creation under the caches lock keeps two callers from building
                // different buffers for the same slot.
                synchronized (this.caches) {
                    if (this.caches[index] == null) {
                        QueuedItem<?> item = createItem(this.bufferCreator, this.bufferSize);
                        this.caches[index] = item;
                    }
                }
            }
            QueuedItem<?> item = this.caches[index];
            // use() claims the item atomically; a failed claim moves on to the next slot, giving
            // up after capacity attempts.
            if (item.use()) {
                return (QueuedItem<T>) item;
            }
            tried += 1;
        } while (tried < this.capacity);

        return null;
    }

    protected QueuedItem<T> createItem(BufferCreator creator, int bufferSize) {
        ByteBuffer byteBuffer = bufferCreator.newBuffer(bufferSize);
        return new DefaultQueuedItem(byteBuffer);
    }

    /**
     * Subclasses may override this; returning null switches the pool to array mode.
     */
    protected BlockingQueue<QueuedItem<T>> blockingQueue(int capacity) {
        return new LinkedTransferQueue<>();
    }

    protected class DefaultQueuedItem implements QueuedItem<T> {

        private       ByteBuffer buffer;
        private final AtomicBoolean inUse;
        private volatile T data;

        public DefaultQueuedItem(ByteBuffer buffer) {
            this.buffer = buffer;
            this.inUse = new AtomicBoolean(false);
        }

        @Override
        public T data() {
            return this.data;
        }

        @Override
        public void data(T data) {
            this.data = data;
        }

        @Override
        public ByteBuffer buffer() {
            return this.buffer;
        }

        @Override
        public boolean use() {
            // The plain read skips the compare-and-set when the item is visibly taken.
            return !this.inUse.get() && this.inUse.compareAndSet(false, true);
        }

        @Override
        public boolean isInUse() {
            return this.inUse.get();
        }

        @Override
        public void release() {
            // clear() resets position to 0 and limit to capacity without erasing the contents.
            this.buffer.clear();
            this.data = null;
            // In queue mode the in-use flag stays set, because queued items are handed out by the
            // queue, not by use().
            if (DefaultQueuedBufferChannel.this.cacheQueue != null) {
                // an item already back in the queue is not queued twice
                if (!DefaultQueuedBufferChannel.this.cacheQueue.contains(this)) {
                    DefaultQueuedBufferChannel.this.cacheQueue.offer(this);
                }
            } else {
                boolean used = this.inUse.get();
                // Retries until this call or another one flips the flag from true to false.
                while (used && !this.inUse.compareAndSet(true, false)) {
                    used = this.inUse.get();
                }
            }
        }

        @Override
        public void clear() {
            // After clear, the item has no buffer and cannot be used again.
            this.buffer = null;
            data = null;
        }
    }

    /**
     * Queue monitoring threads
     */
    private class QueueMonitor extends Thread {

        public QueueMonitor() {
            setName("queue-buffer-" + DefaultQueuedBufferChannel.this.hashCode());
        }

        @Override
        public void run() {
            // Loops until the pool is closed, the thread is interrupted, or no slot is left to
            // queue.
            while (!DefaultQueuedBufferChannel.this.closed) {
                try {
                    synchronized (DefaultQueuedBufferChannel.this.caches) {
                        if (DefaultQueuedBufferChannel.this.cacheQueue.isEmpty()) {
                            QueuedItem<T> item = DefaultQueuedBufferChannel.this.nextUnUsedItem(false);
                            // Once every slot has been visited, the monitor thread ends; after
                            // that, only released items refill the queue.
                            if (item == null) {
                                return;
                            }
                            while (!DefaultQueuedBufferChannel.this.cacheQueue.offer(item, 300L, TimeUnit.MILLISECONDS)) ;
                        }
                    }
                } catch (Exception e) {
                    if (e instanceof InterruptedException) {
                        return;
                    }
                    log.error("error monitor: " + e.getMessage(), e);
                }
            }
        }
    }

    private static class HeapBufferCreator implements BufferCreator {

        @Override
        public ByteBuffer newBuffer(int size) {
            return ByteBuffer.allocate(size);
        }
    }

    /**
     * Off-heap buffers from allocateDirect, chosen by the directMemory constructor flag.
     */
    private static class DirectBufferCreator implements BufferCreator {

        @Override
        public ByteBuffer newBuffer(int size) {
            return ByteBuffer.allocateDirect(size);
        }
    }

    protected interface BufferCreator {
        ByteBuffer newBuffer(int size);
    }
}
