/*
 * Binds this view class to /fxml/login.fxml, loaded as UTF-8 with the language.strings bundle and
 * its stylesheet plus base.css.
 */
package com.obdania.fontaine.view;

import com.obdania.fontaine.framework.annotation.RefreshScope;

import de.felixroske.jfxsupport.AbstractFxmlView;
import de.felixroske.jfxsupport.FXMLView;

@FXMLView(value = "/fxml/login.fxml",
        encoding = "UTF-8",
        bundle = "language.strings",
        css = {"/style/login.css",  "/style/base.css"})
@RefreshScope
public class LoginView extends AbstractFxmlView {
}
