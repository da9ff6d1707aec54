/*
 * Contract for objects that accept a resource bundle, which may be absent.
 */
package com.obdania.fontaine.controls;

import java.util.Optional;
import java.util.ResourceBundle;

public interface ResourceBundleAware {

    void setBundle(Optional<ResourceBundle> bundle);

}
