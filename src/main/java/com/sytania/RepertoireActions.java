/*
 * The Repertoire menu's commands that are not the repertoire screen's own: whether importing is
 * possible now, and opening the side's settings in the repertoire panel.
 */
package com.sytania;

/**
 * Comandi del menu Repertorio.
 */
final class RepertoireActions {

    private final RepertoirePanel panel;

    RepertoireActions(RepertoirePanel panel) {
        this.panel = panel;
    }

    /** Si importa mentre si costruisce il repertorio, non durante il ripasso. */
    boolean canImport() {
        RepertoireTrainer trainer = EventDispatcher.getInstance().getContext().getBean(RepertoireTrainer.class);
        return trainer.getMode() == RepertoireTrainer.Mode.BUILD && trainer.getRepertoire() != null;
    }

    void showSettings() {
        panel.showSettings();
    }
}
