/*
 * Binds this view class to /fxml/main.fxml, loaded as UTF-8 with the language.strings bundle and
 * its stylesheet plus base.css.
 */
package com.obdania.fontaine.view;

import com.obdania.fontaine.framework.annotation.RefreshScope;

import de.felixroske.jfxsupport.AbstractFxmlView;
import de.felixroske.jfxsupport.FXMLView;

@FXMLView(value = "/fxml/main.fxml",
        encoding = "UTF-8",
        bundle = "language.strings",
        css = {"/style/main.css",  "/style/base.css"})
@RefreshScope
public class MainView extends AbstractFxmlView {
}
