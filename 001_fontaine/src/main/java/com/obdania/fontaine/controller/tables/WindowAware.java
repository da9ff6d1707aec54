/*
 * Lets a controller receive the window it is shown in.
 */
package com.obdania.fontaine.controller.tables;

import com.obdania.fontaine.controls.NormalizedWindow;

public interface WindowAware {

  void setWindow(NormalizedWindow window);

}
