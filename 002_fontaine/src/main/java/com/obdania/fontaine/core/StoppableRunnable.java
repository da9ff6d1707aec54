/*
 * A Runnable that can be told to stop and reports whether it is running.
 */
package com.obdania.fontaine.core;

public interface StoppableRunnable extends Runnable {

    void stop();

    boolean isRunning();
}
