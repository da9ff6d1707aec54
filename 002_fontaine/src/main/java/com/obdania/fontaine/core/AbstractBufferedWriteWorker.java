/*
 * Runs a consumer loop that pulls items from a QueuedBufferChannel with a timeout and passes each
 * to the subclass's writeBuffer. The loop ends when writeBuffer returns true, when the worker is
 * stopped, or when preStop ends it. Subclasses hook in through postStart, postBuffer, preStop and
 * postStop. By default preStop releases the current item and rethrows, so any error leaves the
 * loop, and postStop rethrows it from run as an unchecked exception.
 */
package com.obdania.fontaine.core;

import com.obdania.fontaine.core.pool.QueuedBufferChannel;
import com.obdania.fontaine.exceptions.WrapRuntimeException;

import java.util.concurrent.TimeUnit;

public abstract class  AbstractBufferedWriteWorker<T> implements StoppableRunnable {
    private final QueuedBufferChannel<T> bufferChannel;
    private final long timeout;

    /**
     * Both flags are volatile so that a stop() from another thread is seen by the polling loop.
     */
    private volatile boolean running;
    private volatile boolean stopped;

    public AbstractBufferedWriteWorker(QueuedBufferChannel<T> bufferChannel, long timeout) {
        this.bufferChannel = bufferChannel;
        this.timeout = timeout;
    }

    @Override
    public void stop() {
        this.stopped = true;
        this.running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    protected void postStart() {
        // do nothing.
    }

    protected abstract boolean writeBuffer(QueuedBufferChannel.QueuedItem<T> bufferItem) throws Exception;

    protected void postBuffer(QueuedBufferChannel.QueuedItem<T> bufferItem) throws Exception {
        // do nothing.
    }

    /**
     * Returning true ends the loop and returning false keeps polling after the error. The default
     * releases the item and then rethrows, which reaches run's outer catch.
     */
    protected boolean preStop(Exception exception, QueuedBufferChannel.QueuedItem<T> currItem) throws Exception {
        if (currItem != null) {
            currItem.release();
        }
        throw exception;
    }

    /**
     * Called from run's finally with the last error or null; checked exceptions are wrapped in
     * WrapRuntimeException.
     */
    protected void postStop(Exception exception) {
        if (exception != null) {
            if (exception instanceof RuntimeException) {
                throw (RuntimeException) exception;
            }
            throw new WrapRuntimeException(exception);
        }
    }

    @Override
    public void run() {
        Exception error = null;
        running = true;
        // A stop() before run starts leaves running false, so the first polled item, if any, is
        // released instead of written, and the loop then exits.
        if (stopped) {
            running = false;
        }
        try {
            postStart();
            while (true) {
                error = null;
                QueuedBufferChannel.QueuedItem<T> bufferItem = null;
                try {
                    bufferItem = bufferChannel.get(this.timeout, TimeUnit.MILLISECONDS);
                } catch (InterruptedException ex) {
                    // An interrupt becomes the error and is handed to preStop below with a null
                    // item.
                    error = ex;
                }
                if (running && bufferItem != null) {
                    try {
                        boolean isLast = writeBuffer(bufferItem);

                        // postBuffer also runs for the last item, before the loop breaks.
                        postBuffer(bufferItem);

                        if (isLast) {
                            break;
                        }
                    } catch (Exception ex) {
                        error = ex;
                    }
                } else if (bufferItem != null) {
                    // Items polled after stop() are released rather than written, so their buffers
                    // are not held.
                    bufferItem.release();
                }
                if (error != null) {
                    // After a write error the item passed is the one that failed, so the default
                    // preStop releases it.
                    if (preStop(error, bufferItem)) {
                        break;
                    }
                }
                if (!running) {
                    break;
                }
            }
        } catch (Exception ex) {
            // If preStop throws something different, the original error is kept for postStop.
            if (error == null) {
                error = ex;
            }
        } finally {
            running = false;
            postStop(error);
        }
    }
}
