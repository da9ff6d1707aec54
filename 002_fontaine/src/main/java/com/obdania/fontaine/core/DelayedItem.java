/*
 * Wraps a value for a DelayQueue, due a fixed number of milliseconds after setDelay or the last
 * reset. Items order by remaining delay, so the one due soonest comes first.
 */
package com.obdania.fontaine.core;

import java.time.Duration;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

/**
 * A delay-able element for DelayQueue.
 *
 * @param <T> content type
 */
public class DelayedItem<T> implements Delayed {

    private long delay;
    private long time;

    private final T data;

    /**
     * Until setDelay is called, delay and time are 0, so the item is due at once.
     */
    public DelayedItem(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }

    /**
     * Restarts the countdown from now, using the delay set earlier.
     */
    public DelayedItem<T> reset() {
        this.time = System.currentTimeMillis() + delay;
        return this;
    }

    public DelayedItem<T> setDelay(Duration delay) {
        this.delay = delay.toMillis();
        this.time = System.currentTimeMillis() + this.delay;
        return this;
    }

    @Override
    public long getDelay(TimeUnit unit) {
        long now = System.currentTimeMillis();
        return unit.convert(time - now, TimeUnit.MILLISECONDS);
    }


    @Override
    public int compareTo(Delayed other) {
        if (this == other) {
            return 0;
        }
        // The sign is mapped to -1, 0 or 1 instead of casting the long difference to int.
        long d = (getDelay(TimeUnit.MILLISECONDS) - other.getDelay(TimeUnit.MILLISECONDS));
        return (d == 0) ? 0 : ((d < 0) ? -1 : 1);
    }
}
