/*
 * Consumes buffers from a closable blocking queue on a worker thread: run polls with a timeout,
 * hands each item's buffer and data to readBuffer, and releases the item afterwards. It ends when
 * readBuffer returns true, when the queue is closed and drained, or when stop clears running.
 * Errors pass through preStop, whose default rethrows, and postStop turns the final error into an
 * unchecked exception for whoever runs the worker.
 */
package com.obdania.fontaine.core;

import com.obdania.fontaine.core.pool.QueuedBufferChannel;
import com.obdania.fontaine.exceptions.WrapRuntimeException;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

public abstract class AbstractQueuedBufferReadWorker<T> implements StoppableRunnable {

    private final CloseableBlockingQueue<QueuedBufferChannel.QueuedItem<T>> queue;
    private final long timeout;
    private volatile boolean running;
    private volatile boolean stopped;

    public AbstractQueuedBufferReadWorker(CloseableBlockingQueue<QueuedBufferChannel.QueuedItem<T>> queue,
                                          long timeout) {
        this.queue = queue;
        this.timeout = timeout;
    }

    @Override
    public void stop() {
        this.stopped = true;
        this.running = false;
    }

    @Override
    public boolean isRunning() {
        return this.running;
    }

    protected void postStart() {
        // do nothing here
    }

    protected abstract boolean readBuffer(ByteBuffer buffer, T data) throws Exception;

    /**
     *
     * @param e the error met while reading
     * @return true to stop the worker; false to keep polling
     * @throws Exception the given error, by default
     */
    protected boolean preStop(Exception e) throws Exception {
        throw e;
    }

    protected void postStop(Exception e) {
        if (e != null) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            // Checked errors are wrapped in WrapRuntimeException, which AbstractFileTask unwraps
            // before calling onError.
            throw new WrapRuntimeException(e);
        }
    }

    @Override
    public void run() {
        Exception error = null;
        // A stop that came before run began clears running again, so the loop makes one pass and
        // releases any polled item unread.
        this.running = true;
        if (this.stopped) {
            this.running = false;
        }
        try {
            this.postStart();
            do {
                error = null;
                QueuedBufferChannel.QueuedItem<T> item = null;

                try {
                    // An interrupt while polling is kept as the error and goes to preStop like a
                    // read failure.
                    item = queue.poll(this.timeout, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    error = e;
                }

                if (this.running && item != null) {
                    try {
                        if (readBuffer(item.buffer(), item.data())) {
                            return;
                        }
                    } catch (Exception e) {
                        error = e;
                    } finally {
                        // Release happens whether readBuffer returns or throws.
                        item.release();
                    }
                } else if (item != null) {
                    item.release();
                } else if (queue.isClosed() && queue.isEmpty()) {
                    return;
                }
                if (error != null && preStop(error)) {
                    return;
                }
            } while (this.running);
        } catch (Exception e) {
            // An error already recorded is kept, so postStop gets the one passed to preStop.
            if (error == null) {
                error = e;
            }
        } finally {
            this.running = false;
            this.postStop(error);
        }
    }
}
