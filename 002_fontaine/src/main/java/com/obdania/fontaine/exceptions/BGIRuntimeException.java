/*
 * Runtime exception carrying a message and an integer return code; getInfo gives the raw message
 * while getMessage adds the code.
 */
package com.obdania.fontaine.exceptions;

public class BGIRuntimeException extends RuntimeException {

    private int retCode;

    public BGIRuntimeException() {
    }

    public BGIRuntimeException(String message, int retCode) {
        super(message);
        this.retCode = retCode;
    }

    public String getInfo() {
        return super.getMessage();
    }

    public int getRetCode() {
        return retCode;
    }

    /**
     * Code 404 with message "missing" gives "404 - missing"; code 0 gives the bare message, which
     * is null after the no-argument constructor.
     */
    public String getMessage() {
        if (retCode != 0) {
            return String.format("%d - %s", retCode, super.getMessage());
        }
        return super.getMessage();
    }
}
