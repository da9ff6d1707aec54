/*
 * A string-keyed object store with get, put, remove by name and a clear that returns a collection.
 */
package com.obdania.fontaine.framework;

import java.util.Collection;

public interface ScopeCache {

    Object remove(String name);

    Collection<Object> clear();

    Object get(String key);

    Object put(String key, Object value);
}
