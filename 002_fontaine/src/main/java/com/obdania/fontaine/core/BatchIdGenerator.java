/*
 * Supplies batch identifiers of type T, one per nextId call.
 */
package com.obdania.fontaine.core;

public interface BatchIdGenerator<T> {

    T nextId();

}
