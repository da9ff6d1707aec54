/*
 * Carries a message key instead of text; message and return code stay unset, so getMessage returns
 * null.
 */
package com.obdania.fontaine.exceptions;

public class BGIStatusException extends BGIRuntimeException {

    private final String messageKey;

    public BGIStatusException(String messageKey) {
        this.messageKey = messageKey;
    }

    public String getMessageKey() {
        return messageKey;
    }
}
