/*
 * Declares the deletion confirmation dialog as an FXML view with its layout, string bundle and two
 * stylesheets; the class has no code of its own.
 */
package com.obdania.fontaine.view.dialogs;

import com.obdania.fontaine.framework.annotation.RefreshScope;

import de.felixroske.jfxsupport.AbstractFxmlView;
import de.felixroske.jfxsupport.FXMLView;

@FXMLView(value = "/fxml/dialogs/deletionConfirmDialog.fxml",
        encoding = "UTF-8",
        bundle = "language.strings",
        css = {"/style/dialogs.css", "/style/base.css"})
@RefreshScope
public class DeletionConfirmDialog extends AbstractFxmlView {
}
