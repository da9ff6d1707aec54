package de.felixroske.jfxsupport;

import javafx.stage.Stage;

/**
 * Implemented by a view's presenter or root node to hear when the view is put on the stage.
 */
public interface SceneListener {

    /**
     * Called after the view's node is set on the stage and before the stage is shown.
     */
    default void afterViewLoad(AbstractFxmlView view, Stage stage) {
    }

    /**
     * Called after the stage showing the view is shown.
     */
    void afterViewShown(AbstractFxmlView view, Stage stage);
}
