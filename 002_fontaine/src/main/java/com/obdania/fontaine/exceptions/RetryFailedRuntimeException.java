package com.obdania.fontaine.exceptions;

/**
 * All attempts of a {@link com.obdania.fontaine.utils.Retry} failed; the cause is the last attempt's error.
 */
public class RetryFailedRuntimeException extends RuntimeException {

    public RetryFailedRuntimeException(Throwable cause) {
        super(cause);
    }
}
