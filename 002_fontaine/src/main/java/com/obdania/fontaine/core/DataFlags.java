/*
 * Flag constants; each nonzero value is a separate bit, so they combine with bitwise OR.
 */
package com.obdania.fontaine.core;

public final class DataFlags {

    public static final int FLAG_NORMAL = 0;
    public static final int FLAG_REMOVING = 1;
    public static final int FLAG_SYNCING = 2;
    public static final int FLAG_SYNCED = 4;

}
