package com.obdania.fontaine.core.pool;

import com.obdania.fontaine.core.AbstractBufferedWriteWorker;
import com.obdania.fontaine.core.AbstractQueuedBufferReadWorker;
import com.obdania.fontaine.core.CloseableBlockingQueue;
import com.obdania.fontaine.core.impl.CloseableBlockingQueueWrapper;
import com.obdania.fontaine.exceptions.WrapRuntimeException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class QueuedBuffersTest {

    @Test
    void itemReleasedAgainAfterAResetIsHandedOutOnce() throws Exception {
        // A channel with two items, both taken before the reset.
        DefaultQueuedBufferChannel<String> channel = new DefaultQueuedBufferChannel<>(2, 8);
        QueuedBufferChannel.QueuedItem<String> held = channel.get(1, TimeUnit.SECONDS);
        channel.get(1, TimeUnit.SECONDS);
        channel.reset(); // as a restarted download does, while a worker still holds its item
        // Released after the reset, this item must not return to the pool a second time.
        held.release();
        Set<Object> handed = Collections.newSetFromMap(new IdentityHashMap<>());
        for (QueuedBufferChannel.QueuedItem<String> item; (item = channel.getIfAvailable()) != null; ) {
            // Identity comparison catches the same item object handed out twice.
            assertTrue(handed.add(item), "an item handed out twice");
        }
        assertEquals(2, handed.size());
        channel.close();
    }

    @Test
    void readWorkerThatFailsIsNoLongerRunning() throws Exception {
        CloseableBlockingQueue<QueuedBufferChannel.QueuedItem<String>> queue = new CloseableBlockingQueueWrapper<>(new LinkedBlockingQueue<>());
        queue.put(new DefaultQueuedBufferChannel<String>(1, 8).get(1, TimeUnit.SECONDS));
        AbstractQueuedBufferReadWorker<String> worker = new AbstractQueuedBufferReadWorker<>(queue, 100) {
            @Override
            protected boolean readBuffer(ByteBuffer buffer, String data) throws Exception {
                throw new IOException("disk full");
            }
        };
        // The read failure reaches the caller wrapped in WrapRuntimeException.
        assertThrows(WrapRuntimeException.class, worker::run);
        // A failed worker must not still report itself as running.
        assertFalse(worker.isRunning());
    }

    @Test
    void workersStoppedBeforeTheyRunHandNoItemOnAndReleaseTheirItems() throws Exception {
        AtomicInteger handled = new AtomicInteger();
        DefaultQueuedBufferChannel<String> channel = new DefaultQueuedBufferChannel<>(2, 8);
        AbstractBufferedWriteWorker<String> writer = new AbstractBufferedWriteWorker<>(channel, 100) {
            @Override
            protected boolean writeBuffer(QueuedBufferChannel.QueuedItem<String> bufferItem) {
                // Counts every call; any count above 0 means a stopped worker did some work.
                return handled.incrementAndGet() > 0;
            }
        };
        CloseableBlockingQueue<QueuedBufferChannel.QueuedItem<String>> queue = new CloseableBlockingQueueWrapper<>(new LinkedBlockingQueue<>());
        queue.put(channel.get(1, TimeUnit.SECONDS));
        AbstractQueuedBufferReadWorker<String> reader = new AbstractQueuedBufferReadWorker<>(queue, 100) {
            @Override
            protected boolean readBuffer(ByteBuffer buffer, String data) {
                return handled.incrementAndGet() > 0;
            }
        };
        // a download stopped just after its workers were handed to the executor
        writer.stop();
        reader.stop();
        // Each run returns at once because stop came first.
        writer.run();
        reader.run();
        assertEquals(0, handled.get());
        // Both items can be taken again, so the one queued for the reader was released and the
        // writer held none back.
        assertNotNull(channel.get(1, TimeUnit.SECONDS));
        assertNotNull(channel.get(1, TimeUnit.SECONDS));
        channel.close();
    }

    @Test
    void interruptMetInTheFirstPollIsKept() {
        DefaultQueuedBufferChannel<String> channel = new DefaultQueuedBufferChannel<>(1, 8);
        // The interrupt is set before the first poll of the channel.
        Thread.currentThread().interrupt();
        channel.getIfAvailable();
        // Thread.interrupted also clears the flag, so it does not leak into later tests.
        assertTrue(Thread.interrupted());
        channel.close();
    }
}
