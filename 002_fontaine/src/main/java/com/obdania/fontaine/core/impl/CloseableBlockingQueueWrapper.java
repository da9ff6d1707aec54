/*
 * Wraps any BlockingQueue so it can carry a closed flag. Every queue operation, the iterator
 * included, goes straight to the delegate and never checks the flag. As a result, producers can
 * still add items after close, and consumers block exactly as the delegate makes them. close and
 * reOpen also forward to the delegate when it is itself closeable, which keeps both flags in step.
 */
package com.obdania.fontaine.core.impl;

import com.obdania.fontaine.core.CloseableBlockingQueue;

import java.util.AbstractQueue;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Adds the closed flag of a {@link CloseableBlockingQueue} to any blocking queue.
 * Closing does not drop the queued items, consumers drain them; a closeable delegate is closed too.
 */
public class CloseableBlockingQueueWrapper<E> extends AbstractQueue<E> implements CloseableBlockingQueue<E> {

    private final BlockingQueue<E> delegate;
    /**
     * volatile because one thread may close the queue while consumers on other threads read
     * isClosed without any lock.
     */
    private volatile boolean closed;

    public CloseableBlockingQueueWrapper(BlockingQueue<E> delegate) {
        this.delegate = delegate;
    }

    @Override
    public void close() {
        this.closed = true;
        // A closeable delegate, such as a SequencingBlockingQueue, is closed as well, so its own
        // close behaviour also takes effect.
        if (delegate instanceof CloseableBlockingQueue) {
            ((CloseableBlockingQueue<E>) delegate).close();
        }
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public void reOpen() {
        this.closed = false;
        // Mirrors close: a closeable delegate is reopened too, so the two flags never disagree.
        if (delegate instanceof CloseableBlockingQueue) {
            ((CloseableBlockingQueue<E>) delegate).reOpen();
        }
    }

    @Override
    public boolean offer(E e) {
        // No closed check here: an offer made after close still reaches the delegate, and the
        // delegate's answer (false when it is full) is returned.
        return delegate.offer(e);
    }

    @Override
    public void put(E e) throws InterruptedException {
        delegate.put(e);
    }

    @Override
    public boolean offer(E e, long timeout, TimeUnit unit) throws InterruptedException {
        return delegate.offer(e, timeout, unit);
    }

    @Override
    public E take() throws InterruptedException {
        // Waits inside the delegate. Setting the flag does not wake this call; only the delegate
        // can, for example when close also closes it.
        return delegate.take();
    }

    @Override
    public E poll(long timeout, TimeUnit unit) throws InterruptedException {
        return delegate.poll(timeout, unit);
    }

    @Override
    public E poll() {
        return delegate.poll();
    }

    @Override
    public E peek() {
        return delegate.peek();
    }

    @Override
    public int remainingCapacity() {
        return delegate.remainingCapacity();
    }

    @Override
    public int drainTo(Collection<? super E> c) {
        return delegate.drainTo(c);
    }

    @Override
    public int drainTo(Collection<? super E> c, int maxElements) {
        return delegate.drainTo(c, maxElements);
    }

    @Override
    public int size() {
        return delegate.size();
    }

    @Override
    public boolean isEmpty() {
        return delegate.isEmpty();
    }

    @Override
    public boolean contains(Object o) {
        return delegate.contains(o);
    }

    @Override
    public boolean remove(Object o) {
        return delegate.remove(o);
    }

    @Override
    public void clear() {
        delegate.clear();
    }

    @Override
    public Iterator<E> iterator() {
        // This is the delegate's own iterator, so the delegate's rules for removal and concurrent
        // change apply.
        return delegate.iterator();
    }
}
