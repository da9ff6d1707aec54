/*
 * Lists three panels (project, download and record) plus a NONE value.
 */
package com.obdania.fontaine.constant;

public enum ViewPanel {

    PROJECT,
    DOWNLOAD,
    RECORD,
    NONE

}
