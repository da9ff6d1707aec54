/*
 * Property key constants for the build time, the version tag and the build.mc entry.
 */
package com.obdania.fontaine.constant;

public class PropertiesNames {

    public static final String VERSION_BUILD = "build.time";
    public static final String VERSION_TAG = "version.tag";
    public static final String VERSION_MC = "build.mc";

}
