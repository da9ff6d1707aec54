/*
 * A BlockingQueue that can be closed, checked for closing, and reopened.
 */
package com.obdania.fontaine.core;

import java.util.concurrent.BlockingQueue;

public interface CloseableBlockingQueue<E> extends BlockingQueue<E> {

    void close();

    boolean isClosed();

    void reOpen();

}
