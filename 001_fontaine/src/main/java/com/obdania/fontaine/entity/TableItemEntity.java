/*
 * Table row contract: selectable, and a non-parent row unless isParent is overridden.
 */
package com.obdania.fontaine.entity;

public interface TableItemEntity extends LabeledEntity, Selectable{

    default boolean isParent() {
        return false;
    }

}
