/*
 * Opens a file or folder with the desktop's default application; a failure is logged and reported
 * as false to the caller, which tells the user. On the JavaFX thread the opening runs on another
 * thread while a nested event loop keeps the window alive: on Linux it waits for a GTK lock that
 * the JavaFX thread holds while it handles an event.
 */
package com.sytania;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

import javafx.application.Platform;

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
        if (!Platform.isFxApplicationThread()) {
            return open(file);
        }
        Object key = new Object();
        Thread.ofVirtual().start(() -> {
            boolean opened = open(file);
            Platform.runLater(() -> Platform.exitNestedEventLoop(key, opened));
        });
        return (Boolean) Platform.enterNestedEventLoop(key);
    }

    private static boolean open(File file) {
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
