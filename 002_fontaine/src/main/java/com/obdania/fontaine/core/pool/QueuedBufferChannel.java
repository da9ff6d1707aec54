package com.obdania.fontaine.core.pool;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

/**
 * A pool of reusable byte buffers, each carried by an item that can also hold one attached value.
 * An item from getIfAvailable or get belongs to the caller until release, which clears the buffer
 * and drops the data. Close makes the channel unusable; reset returns every item.
 */
public interface QueuedBufferChannel<T> {

    /**
     * try to get an available data item
     *
     * @return null if no available
     */
    QueuedItem<T> getIfAvailable();

    /**
     * try to get a data item within timeout
     *
     * @param time timeout
     * @param unit timeout unit
     * @return data, null if not available
     * @throws InterruptedException see {@link Thread#interrupt()}
     */
    QueuedItem<T> get(long time, TimeUnit unit) throws InterruptedException;

    /**
     * stop and release for channel
     */
    void close();

    /**
     * reset and release resources
     */
    void reset();

    /**
     * a queued buffer and data item.
     *
     * @param <T> data type
     */
    interface QueuedItem<T> {

        /**
         * get the data
         *
         * @return data
         */
        T data();

        /**
         * attach data
         *
         * @param data the item data
         */
        void data(T data);

        /**
         * get the buffer
         *
         * @return buffer of the item
         */
        ByteBuffer buffer();

        /**
         * set used
         *
         * @return true if set success, else false
         */
        boolean use();

        /**
         * determine whether it is in use.
         *
         * @return true if it is in use, else false
         */
        boolean isInUse();

        /**
         * release the buffer.
         */
        void release();

        /**
         * clear buffer and data
         */
        void clear();
    }
}
