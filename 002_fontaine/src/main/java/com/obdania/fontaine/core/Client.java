/*
 * Client contract; CRC support while transferring is assumed true unless overridden.
 */
package com.obdania.fontaine.core;

public interface Client {

    void refresh();

    long fetchMetaFileSize();

    void close();

    default boolean transferringCrcSupport() {
        return true;
    }

}
