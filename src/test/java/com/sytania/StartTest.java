package com.sytania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start as Main runs it, up to the licence check, and the launcher that begins behind the check. */
class StartTest {

    @TempDir
    Path dir;

    /**
     * An install folder whose options point the data folder inside it and name the primary language, the
     * one the other tests find (the container makes the language of the options current).
     */
    @BeforeEach
    void installFolder() throws Exception {
        Files.createDirectories(dir.resolve("data"));
        Files.writeString(dir.resolve("sytania.properties"), "DATA_FOLDER=" + dir.resolve("data") + "\nLANGUAGE="
                + AppLanguage.getPrimary().getCode() + "\n");
    }

    @Test
    void mainWithoutLicenceFilesShowsTheMissingLicenceStatus() throws Exception {
        Process main = new ProcessBuilder(ProcessHandle.current().info().command().orElseThrow(),
                "-cp", System.getProperty("java.class.path"), "-Dinstall.path=" + dir, "com.sytania.Main")
                .redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
        File log = dir.resolve("logs/sytania0.log").toFile();
        try {
            for (int i = 0; i < 600 && !(log.isFile() && Files.readString(log.toPath()).contains("(MISSING)")); i++) {
                Thread.sleep(100);
            }
            assertTrue(Files.readString(log.toPath()).contains("Licenza non valida (MISSING): finestra della licenza"));
            // The activation dialog waits for an answer: the program doesn't go on by itself.
            Thread.sleep(500);
            assertTrue(main.isAlive());
        } finally {
            main.destroy();
            main.waitFor();
        }
    }

    @Test
    void inALanguageThatDoesNotShipTheHelpFilesOfTheShippedOneAreFound() throws Exception {
        // As on an English system, whatever the system of the test: the options name English.
        Files.writeString(dir.resolve("sytania.properties"), "LANGUAGE=en\n");
        Locale locale = Locale.getDefault();
        try {
            AppLanguage.loadFromFile(dir.resolve("sytania.properties").toFile());
            // The copies at the root of the repository, as a run from it finds them.
            assertTrue(AppPaths.resolveInstallFile(HelpFiles.getManualPath() + "index.html").isFile());
            assertTrue(AppPaths.resolveInstallFile(HelpFiles.getReleaseNotesFileName()).isFile());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    void theLauncherBehindTheCheckBuildsTheContainerAndShowsEveryMode() throws Exception {
        ShellTest.startToolkit();
        String installPath = System.setProperty("install.path", dir.toString());
        Locale locale = Locale.getDefault();
        try {
            List<BeanInitReport.BusinessError> errors = TryLauncher.open(ShellTest.fx(Stage::new), new String[0]);
            assertNull(errors);
            assertTrue(List.of(ModeManager.getInstance().getModeNames()).containsAll(List.of("ANALYZE", "GAME",
                    "TRAINING", "STUDY", "REPERTOIRE", "REPERTOIRE_TEST", "LICHESS", "LIBRARY")));
            AppIcons icons = ShellTest.fx(AppSettings3::mainWindow);
            assertTrue(ShellTest.fx(() -> icons.getStage().isShowing()));
            for (AppIcons.ViewEntry entry : AppIcons.VIEW_ENTRIES) {
                ShellTest.fx(() -> {
                    icons.showScreen(entry.id());
                    return null;
                });
                ShellTest.fx(() -> null);
                assertEquals(WindowTitle.fullTitle(entry.id()), ShellTest.fx(() -> icons.getStage().getTitle()));
            }
            // Behind the check nothing made a licence valid.
            assertEquals(License2.Status.MISSING, EventDispatcher.getInstance().query(new LicenseStatusTask(false)).getStatus());
            ShellTest.fx(() -> {
                icons.getStage().close();
                return null;
            });
        } finally {
            // The modes stay registered in the one ModeManager: the next test starts from none.
            ModeManager.getInstance().closeMode(true);
            ModeManager.getInstance().setListener(null);
            ModeManager.getInstance().setCloseGuard(null);
            EventDispatcher.getInstance().closeContext();
            Locale.setDefault(locale);
            if (installPath == null) {
                System.clearProperty("install.path");
            } else {
                System.setProperty("install.path", installPath);
            }
        }
    }
}

