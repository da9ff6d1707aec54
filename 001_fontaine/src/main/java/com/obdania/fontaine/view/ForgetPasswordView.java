/*
 * Binds this view class to /fxml/forgetPassword.fxml, loaded as UTF-8 with the language.strings
 * bundle and its own stylesheet plus base.css.
 */
package com.obdania.fontaine.view;

import com.obdania.fontaine.framework.annotation.RefreshScope;

import de.felixroske.jfxsupport.AbstractFxmlView;
import de.felixroske.jfxsupport.FXMLView;

@FXMLView(value = "/fxml/forgetPassword.fxml",
        encoding = "UTF-8",
        bundle = "language.strings",
        css = {"/style/forgetPassword.css",  "/style/base.css"})
@RefreshScope
public class ForgetPasswordView extends AbstractFxmlView {
}
