/*
 * Receives a file passed from another running copy and decides whether to open it. A missing file
 * is only logged. An open window or a Lichess game produces a keyed notice naming the file, and a
 * file inside a data folder produces a warning. Anything else starts analysis on that single file,
 * and the file may then be added to the recent files.
 */
package com.sytania;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Opens a PGN file handed over by another running copy of the program.
 */
public final class ExternalFileOpener {
  private ExternalFileOpener() {
  }

  /** Opens the passed PGN file, or shows a notice telling why it is not opened. */
  public static void openExternalFile(File file, boolean windowOpen) {
    if (!file.isFile()) {
      if (Log.isWarnEnabled()) {
        Log.warn("File passato da un'altra copia non trovato: " + file);
      }
      return;
    }

    String key = null;
    // An open window takes precedence over the Lichess check, so only one notice key is ever
    // chosen.
    if (windowOpen) {
      key = "OPEN_FILE_WINDOW_OPEN";
    } else if (GameScore.isLichess()) {
      key = "OPEN_FILE_LICHESS_GAME";
    }

    if (key != null) {
      if (Log.isInfoEnabled()) {
        Log.info("File passato da un'altra copia non aperto (" + key + "): " + file);
      }
      ChessController.getInstance().showNotice(key, Map.of("FILE", file.getName()));
      return;
    }

    File dataFolder = DataFolders.findDataRoot(file);
    if (dataFolder != null) {
      // Files inside a data folder are not loaded.
      UiHandler.getInstance().showWarning("LOAD_PGN_EXCEPTION",
          Map.of("FOLDER", dataFolder.getAbsolutePath()));
      return;
    }

    Map<String, Object> attributes = new HashMap<>();
    attributes.put("PGN_FILES", new File[]{file});
    AnalysisMode.startAnalysis(attributes);
    // Analysis has already started at this point; only the recent-file entry depends on
    // isOpenable.
    if (EventDispatcher.getInstance().getContext().getBean(AppSettings.class).isOpenable(file)) {
      EventDispatcher.getInstance().dispatch(new AddRecentFileTask(file));
    }
  }
}
