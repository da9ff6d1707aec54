/*
 * Declares a display name and a tooltip string that implementing types supply.
 */
package com.obdania.fontaine.entity;

public interface LabeledEntity {

    String getName();

    String tooltip();
}
