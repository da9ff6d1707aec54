/*
 * Creates plain threads numbered by a per-factory atomic counter, so the first thread is prefix-1
 * and concurrent calls get distinct numbers.
 */
package com.obdania.fontaine.utils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names the threads {@code <prefix>-<n>}.
 */
public class SimpleThreadFactory implements ThreadFactory {
    private final String namePrefix;
    private final AtomicInteger count = new AtomicInteger();

    public SimpleThreadFactory(String namePrefix) {
        this.namePrefix = namePrefix;
    }

    public static ThreadFactory create(String namePrefix) {
        return new SimpleThreadFactory(namePrefix);
    }

    @Override
    public Thread newThread(Runnable r) {
        return new Thread(r, namePrefix + "-" + count.incrementAndGet());
    }
}
