/*
 * Plain unchecked exception, built with or without a message, adding no fields.
 */
package com.obdania.fontaine.exceptions;

public class FileDeniedException extends RuntimeException {

    public FileDeniedException() {
    }

    public FileDeniedException(String message) {
        super(message);
    }
}
