/*
 * All state is guarded by one ReentrantLock with two conditions. Producers wait on notFull while
 * acceptable() is false, and consumers wait on notEmpty while available() is false. Each item is
 * wrapped in a Node holding its index (0 when not sequencing) and an arrival counter, so the
 * PriorityQueue orders by index and then by arrival, or by arrival alone. dequeue moves expected
 * past each index it hands out. That lets the next index through, and lets late, lower indexes in
 * at once.
 */
package com.obdania.fontaine.core.impl;

import com.obdania.fontaine.core.CloseableBlockingQueue;

import java.util.AbstractQueue;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.PriorityQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.ToIntFunction;

/**
 * A bounded blocking queue that, when sequencing, hands its items out in ascending index order
 * from the start index (items of one index in arrival order); otherwise a bounded FIFO.
 * <p>
 * Sequencing never blocks the transfer:
 * <ul>
 *     <li>an item whose index is not above the expected one (a retried block, or the next buffer of a block
 *     already handed out) is accepted even when the queue is full, and handed out at once;</li>
 *     <li>an index may never come (skipped blocks): when the queue is full, or closed, the lowest
 *     index is handed out and the expected index moves past it.</li>
 * </ul>
 */
public class SequencingBlockingQueue<E> extends AbstractQueue<E> implements CloseableBlockingQueue<E> {

    private final int capacity;
    private final ToIntFunction<? super E> indexOf;
    private final boolean sequencing;
    private final PriorityQueue<Node<E>> items;
    private final ReentrantLock lock = new ReentrantLock();
    private final Condition notEmpty = lock.newCondition();
    private final Condition notFull = lock.newCondition();
    /**
     * The next index to hand out. It never decreases: each dequeued node at or above it sets it to
     * that node's index plus one.
     */
    private int expected;
    /**
     * Arrival counter that breaks ties, so items with the same index keep their insertion order.
     */
    private long sequence;
    /**
     * A plain boolean, because it is only read and written while holding the lock.
     */
    private boolean closed;

    public SequencingBlockingQueue(int capacity, int startIndex, ToIntFunction<? super E> indexOf, boolean sequencing) {
        this.capacity = capacity;
        this.expected = startIndex;
        this.indexOf = indexOf;
        this.sequencing = sequencing;
        // The base order is by arrival. In sequencing mode the index is compared first, and
        // arrival only breaks ties.
        Comparator<Node<E>> order = Comparator.comparingLong(n -> n.seq);
        if (sequencing) {
            order = Comparator.<Node<E>>comparingInt(n -> n.index).thenComparing(order);
        }
        // Math.max(1, ...) is needed because PriorityQueue rejects an initial capacity below 1.
        // With capacity 0 the queue still works: in sequencing mode only items at or below
        // expected get in.
        this.items = new PriorityQueue<>(Math.max(1, capacity), order);
    }

    private boolean acceptable(E e) {
        // An item fits if there is room, or, in sequencing mode, if its index is not above
        // expected, even when that pushes size past capacity. Example: capacity 2, expected 5,
        // holding 7 and 8: an item of index 5 or 3 goes in, while index 6 must wait.
        return items.size() < capacity || (sequencing && indexOf.applyAsInt(e) <= expected);
    }

    private boolean available() {
        Node<E> head = items.peek();
        // The head may leave if it is at or below expected, or if waiting would be useless. When
        // full, no index above expected can get in; when closed, nothing more is awaited. Example:
        // expected 5, items 7 and 8, capacity 2: the queue is full, so 7 goes out and expected
        // becomes 8.
        return head != null && (!sequencing || head.index <= expected || items.size() >= capacity || closed);
    }

    private void enqueue(E e) {
        // In FIFO mode every node gets index 0, so only the arrival counter orders them.
        items.add(new Node<>(sequencing ? indexOf.applyAsInt(e) : 0, sequence++, e));
        // signalAll rather than signal, because each waiting consumer must re-check available(),
        // which depends on the new head and the new size.
        notEmpty.signalAll();
    }

    private E dequeue() {
        // Every caller checks available() first, so node is never null here.
        Node<E> node = items.poll();
        // A node below expected (a retry) leaves it unchanged. Otherwise expected jumps past the
        // node: handing out 7 while expecting 5 skips 5 and 6, and any later 5 or 6 is accepted
        // and handed out at once.
        if (node.index >= expected) {
            expected = node.index + 1;
        }
        // Removing an item can make room, and can make a waiting item acceptable, so all producers
        // re-check.
        notFull.signalAll();
        return node.item;
    }

    @Override
    public boolean offer(E e) {
        lock.lock();
        try {
            // Never waits: returns false only when the queue is full and the index is above
            // expected.
            if (!acceptable(e)) {
                return false;
            }
            enqueue(e);
            return true;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void put(E e) throws InterruptedException {
        lock.lockInterruptibly();
        try {
            // A loop, because of spurious wakeups and because expected may have moved while this
            // thread waited.
            while (!acceptable(e)) {
                notFull.await();
            }
            enqueue(e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean offer(E e, long timeout, TimeUnit unit) throws InterruptedException {
        long nanos = unit.toNanos(timeout);
        lock.lockInterruptibly();
        try {
            while (!acceptable(e)) {
                // The wait ran out, or the timeout was 0 or less, with no room: returns false and
                // adds nothing. awaitNanos returns the time still left, which feeds the next
                // check.
                if (nanos <= 0) {
                    return false;
                }
                nanos = notFull.awaitNanos(nanos);
            }
            enqueue(e);
            return true;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public E take() throws InterruptedException {
        lock.lockInterruptibly();
        try {
            // Items held back in order to wait for a missing index keep take blocked, even when
            // size is above 0.
            while (!available()) {
                notEmpty.await();
            }
            return dequeue();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public E poll(long timeout, TimeUnit unit) throws InterruptedException {
        long nanos = unit.toNanos(timeout);
        lock.lockInterruptibly();
        try {
            while (!available()) {
                if (nanos <= 0) {
                    return null;
                }
                // Waits for the time still left, counted down across wakeups; returns null once it
                // runs out.
                nanos = notEmpty.awaitNanos(nanos);
            }
            return dequeue();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public E poll() {
        lock.lock();
        try {
            // Returns null both when empty and when the head is being held back for a missing
            // index.
            return available() ? dequeue() : null;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public E peek() {
        lock.lock();
        try {
            // Uses the same test as poll, so peek shows only an item that poll would actually
            // return.
            return available() ? items.peek().item : null;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public int remainingCapacity() {
        lock.lock();
        try {
            // Clamped at 0, because accepted low indexes can push size above capacity.
            return Math.max(0, capacity - items.size());
        } finally {
            lock.unlock();
        }
    }

    @Override
    public int drainTo(Collection<? super E> c) {
        return drainTo(c, Integer.MAX_VALUE);
    }

    @Override
    public int drainTo(Collection<? super E> c, int maxElements) {
        lock.lock();
        try {
            int n = 0;
            // Stops at the first head that is being held back, so it may drain fewer items than
            // size.
            while (n < maxElements && available()) {
                c.add(dequeue());
                n++;
            }
            return n;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public int size() {
        lock.lock();
        try {
            return items.size();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void clear() {
        lock.lock();
        try {
            // Leaves expected and closed unchanged; only producers are woken, since nothing is
            // left to take.
            items.clear();
            notFull.signalAll();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Once closed, the items are handed out in order without waiting for missing indexes.
     */
    @Override
    public void close() {
        lock.lock();
        try {
            // From now on available() is true for any head, so consumers are woken to re-check.
            // Offers are not refused, and expected keeps advancing as items leave.
            closed = true;
            notEmpty.signalAll();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean isClosed() {
        lock.lock();
        try {
            return closed;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void reOpen() {
        lock.lock();
        try {
            // No signal is needed, because reopening can only make fewer items available.
            closed = false;
        } finally {
            lock.unlock();
        }
    }

    /**
     * @return an iterator over a snapshot, in hand-out order
     */
    @Override
    public Iterator<E> iterator() {
        List<Node<E>> snapshot;
        lock.lock();
        try {
            // Copied under the lock, then sorted outside it, because a PriorityQueue does not
            // iterate in priority order.
            snapshot = new ArrayList<>(items);
        } finally {
            lock.unlock();
        }
        snapshot.sort(items.comparator());
        return new Iterator<E>() {
            private int cursor;
            private Node<E> last;

            @Override
            public boolean hasNext() {
                return cursor < snapshot.size();
            }

            @Override
            public E next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                last = snapshot.get(cursor++);
                return last.item;
            }

            @Override
            public void remove() {
                if (last == null) {
                    throw new IllegalStateException();
                }
                lock.lock();
                try {
                    // Matches by identity, so only the node returned by next is removed, not an
                    // equal item. If that node was already taken, nothing changes.
                    items.removeIf(n -> n == last);
                    notFull.signalAll();
                } finally {
                    lock.unlock();
                }
                // Cleared so that a second remove without a next throws.
                last = null;
            }
        };
    }

    /**
     * Index is 0 in FIFO mode; seq comes from the queue's arrival counter.
     */
    private static final class Node<E> {
        private final int index;
        private final long seq;
        private final E item;

        private Node(int index, long seq, E item) {
            this.index = index;
            this.seq = seq;
            this.item = item;
        }
    }
}
