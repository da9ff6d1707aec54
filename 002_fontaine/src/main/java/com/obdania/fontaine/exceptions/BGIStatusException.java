package com.obdania.fontaine.exceptions;

public class BGIStatusException extends BGIRuntimeException {

    private final String messageKey;

    public BGIStatusException(String message) {
        this.messageKey = message;
    }

    public String getMessageKey() {
        return messageKey;
    }
}
