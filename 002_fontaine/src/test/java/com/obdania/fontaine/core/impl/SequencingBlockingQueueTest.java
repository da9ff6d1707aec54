package com.obdania.fontaine.core.impl;

import com.obdania.fontaine.core.CloseableBlockingQueue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SequencingBlockingQueueTest {

    private static List<Integer> pollAll(CloseableBlockingQueue<Integer> queue) throws InterruptedException {
        List<Integer> out = new ArrayList<>();
        Integer i;
        while ((i = queue.poll(10, TimeUnit.MILLISECONDS)) != null) {
            out.add(i);
        }
        return out;
    }

    @Test
    void handsOutInIndexOrderPastAMissingIndexWithoutBlocking() throws InterruptedException {
        CloseableBlockingQueue<Integer> queue =
                new CloseableBlockingQueueWrapper<>(new SequencingBlockingQueue<>(2, 1, i -> i, true));
        assertTrue(queue.offer(3));
        // Index 3 is held back while index 1 has not arrived.
        assertNull(queue.poll(10, TimeUnit.MILLISECONDS)); // waits for index 1
        assertTrue(queue.offer(4));                         // full
        // When full, an index that is not due is refused rather than blocking.
        assertFalse(queue.offer(5));
        assertTrue(queue.offer(1));                         // the expected index, accepted although full
        assertTrue(queue.offer(0));                         // a lower index (retried block) as well
        // index 2 never comes: once full, the queue hands out the lowest index
        assertEquals(List.of(0, 1, 3, 4), pollAll(queue));
    }

    @Test
    void closedQueueDrainsWithoutWaitingForMissingIndex() throws InterruptedException {
        CloseableBlockingQueue<Integer> queue =
                new CloseableBlockingQueueWrapper<>(new SequencingBlockingQueue<>(4, 1, i -> i, true));
        queue.offer(3);
        queue.offer(2);
        // Nothing is handed out while index 1 is still awaited.
        assertNull(queue.poll(10, TimeUnit.MILLISECONDS));
        queue.close(); // last producer stopped
        // After close, whatever is left drains in index order.
        assertEquals(List.of(2, 3), pollAll(queue));
        assertTrue(queue.isClosed() && queue.isEmpty());
    }
}
