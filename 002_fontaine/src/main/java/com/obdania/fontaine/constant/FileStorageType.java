/*
 * Integer codes that tell directories apart from hot and freeze files.
 */
package com.obdania.fontaine.constant;

public class FileStorageType {
    public static final int TYPE_DIR = 4;
    public static final int TYPE_HOT_FILE = 1;
    public static final int TYPE_FREEZE_FILE = 2;
}
