/*
 * What the simulated board needs of the main window: the stage its window belongs to.
 */
package com.sytania;

import javafx.stage.Stage;

/**
 * Il legame della scacchiera simulata con la finestra principale.
 */
final class PreviewBridge {

    private final AppIcons appIcons;

    PreviewBridge(AppIcons appIcons) {
        this.appIcons = appIcons;
    }

    /** La finestra principale, proprietaria della finestra della scacchiera simulata. */
    Stage getOwner() {
        return appIcons.getStage();
    }
}
