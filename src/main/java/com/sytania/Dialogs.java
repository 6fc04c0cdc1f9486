/*
 * Static helpers for the help commands. Each one builds a JavaFX dialog or file chooser owned by
 * the given window and leaves loading and saving to HelpFiles, ReleaseNotes, NoticesData and
 * LogExporter. Errors from opening the manual and saving logs go to ErrorSink::report. The about
 * window blocks in showAndWait until it closes; from it, a click on the notice area opens the
 * third-party notices dialog with the about window as owner.
 */
package com.sytania;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

/**
 * Dialoghi dei comandi di aiuto: manuale, note, salvataggio dei log e
 * finestra "A proposito".
 */
final class Dialogs {

    
    private Dialogs() {
    }

    static void installHandlers() {
        // Calls openManual at once, with ErrorSink::report as the error callback.
        HelpFiles.openManual(ErrorSink::report);
    }

    /*
     * Mostra il dialogo delle note, se si possono caricare.
     */
    static void sendLogReport(final Window window, final List<String> screens) {
        ReleaseNotes notes = ReleaseNotes.load();
        // When load gives null, nothing is shown and no error is reported here.
        if (notes != null) {
            ReleaseNotesDialog.show(notes, window, screens);
        }
    }

    /*
     * Chiede dove salvare i log e li esporta in un archivio ZIP insieme alla
     * descrizione degli schermi.
     */
    static void saveLogs(final Window window) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(Messages.get("DIALOG_SAVE_LOGS_CHOOSE_TITLE"));
        chooser.setInitialDirectory(HelpFiles.getLogsFolder());
        chooser.setInitialFileName(LogExporter.createZipName());
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(
                Messages.get("SAVE_LOGS_ZIP_FILES"), "*.zip"));
        // A null file means the chooser was cancelled, and nothing is written.
        File file = OptionDialogs.withModal(() -> chooser.showSaveDialog(window));
        if (file == null) {
            return;
        }
        // Screen descriptions are built at save time, so the archive reflects the current monitor
        // setup.
        List<String> screens = describeScreens();
        HelpFiles.saveLogs(file, screens, "0.12",
                LicenseService.contactEmail(), ErrorSink::report);
    }

    /**
     * Ogni schermo con la sua dimensione in punti e lo zoom di sistema.
     */
    private static List<String> describeScreens() {
        List<String> lines = new ArrayList<>();
        List<Screen> screens = Screen.getScreens();
        // One line per screen, numbered from 1: a 1920 x 1080 screen at output scale 1.25 gives
        // "Schermo 1: 1920 x 1080 punti, zoom 125%".
        for (int i = 0; i < screens.size(); i++) {
            Rectangle2D b = screens.get(i).getBounds();
            lines.add("Schermo " + (i + 1) + ": " + (int) b.getWidth() + " x "
                    + (int) b.getHeight() + " punti, zoom "
                    + Math.round(screens.get(i).getOutputScaleX() * 100) + "%");
        }
        return lines;
    }

    /**
     * Finestra "A proposito": un canvas senza decorazioni che si chiude con un
     * clic, ESC o Invio; un clic sul collegamento apre invece le licenze.
     *
     * @param window la finestra proprietaria.
     */
    static void showAbout(final Stage window, final List<String> screens) {
        SplashPainter painter = new SplashPainter();
        Canvas canvas = SplashPainter.createCanvas();
        painter.paintFooter(canvas);
        Stage about = new Stage(StageStyle.UNDECORATED);
        about.initOwner(window);
        // Window-modal with an owner, so only the owning window is blocked while the about window
        // is open.
        about.initModality(Modality.WINDOW_MODAL);
        about.setTitle(Messages.get("DIALOG_ABOUT_TITLE"));
        about.setScene(new Scene(new StackPane(canvas)));
        canvas.addEventHandler(MouseEvent.MOUSE_MOVED, e -> canvas.setCursor(
                isOverLink(painter, e) ? Cursor.HAND : Cursor.DEFAULT));
        // A release over the link opens the licenses on top of the about window; a release
        // anywhere else closes it.
        canvas.addEventHandler(MouseEvent.MOUSE_RELEASED, e -> {
            if (isOverLink(painter, e)) {
                submitFeedback(about, screens);
            } else {
                about.close();
            }
        });
        about.addEventHandler(KeyEvent.KEY_PRESSED, e -> {
            if (e.getCode() == KeyCode.ESCAPE || e.getCode() == KeyCode.ENTER) {
                about.close();
            }
        });
        // Centred over the owner before showAndWait, which returns only once the window closes.
        DialogScenes.centerStageOver(about, window);
        about.showAndWait();
    }

    /*
     * Mostra il dialogo delle note di terze parti, se si possono caricare.
     */
    private static void submitFeedback(final Stage about, final List<String> screens) {
        NoticesData notices = NoticesData.load();
        if (notices != null) {
            NoticesDialog.show(notices, about, screens);
        }
    }

    /**
     * Vero se il cursore sta sull'area del collegamento disegnata nel canvas.
     */
    private static boolean isOverLink(final SplashPainter painter, final MouseEvent event) {
        Rectangle2D bounds = painter.getNoticeBounds();
        // Null bounds mean no link area is painted, so the pointer is never over it.
        return bounds != null && bounds.contains(event.getX(), event.getY());
    }

}
