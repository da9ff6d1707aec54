/*
 * Unchecked exception with an optional message and no extra state.
 */
package com.obdania.fontaine.exceptions;

public class ClientException extends RuntimeException {

    public ClientException() {
    }

    public ClientException(String message) {
        super(message);
    }
}
