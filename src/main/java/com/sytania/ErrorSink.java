/*
 * Opens a file or folder with the desktop's default application; a failure is logged and reported
 * as false to the caller, which tells the user.
 */
package com.sytania;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

/**
 * Apertura di file e cartelle con l'applicazione predefinita del sistema.
 */
public final class ErrorSink {

    private ErrorSink() {
    }

    /**
     * Apre il file o la cartella.
     *
     * @return {@code false} se non e' stato possibile aprirlo
     */
    public static boolean report(File file) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                Desktop.getDesktop().open(file);
                return true;
            }
        } catch (IOException | RuntimeException e) {
            if (Log.isWarnEnabled()) {
                Log.warnWithCause("Impossibile aprire " + file.getAbsolutePath(), e);
            }
        }
        return false;
    }
}
