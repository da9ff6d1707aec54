/*
 * Wraps any throwable as its cause, with a skipLog flag that stays false unless the two-argument
 * constructor sets it.
 */
package com.obdania.fontaine.exceptions;

public class WrapRuntimeException extends RuntimeException {
    private boolean skipLog;

    public WrapRuntimeException(Throwable cause) {
        super(cause);
    }

    public WrapRuntimeException(Throwable cause, boolean skipLog) {
        super(cause);
        this.skipLog = skipLog;
    }

    public boolean isSkipLog() {
        return this.skipLog;
    }
}
