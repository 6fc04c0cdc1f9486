/*
 * Base for a game source that also decides where its games are saved. A game qualifies only when
 * its UTC date-time key parses with the pattern yyyyMMddHHmmss. A qualifying game is stored under
 * dataDir/<year>/<month>/game-<key>.pgn, and subclasses supply the provider that downloads the
 * games.
 */
package com.sytania;

import it.chesslab.scoresheet.Scoresheet;
import it.ghero.commons.DateLib;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

abstract class AbstractSite implements ArchiveLayout {
    @Override
    public final boolean accepts(it.chesslab.scoresheet.Scoresheet scoresheet) {
        // senza data completa la cartella non si sa nominare: non vale come collocazione
        return parseDate(PgnGames.getUtcDateTimeKey(scoresheet)) != null;
    }

    @Override
    public final File chooseFile(File dataDir, it.chesslab.scoresheet.Scoresheet scoresheet) {
        String key = PgnGames.getUtcDateTimeKey(scoresheet);
        Date date = parseDate(key);
        if (date == null) {
            // dopo il controllo di accepts() non dovrebbe accadere: solo un difetto del chiamante
            throw new IllegalStateException("Partita senza data/ora UTC completa: \"" + key + "\"");
        }
        // The folder is the parsed date's four-digit year and then its two-digit month, and the
        // file name repeats the whole key unchanged.
        File folder = new File(dataDir, new SimpleDateFormat("yyyy").format(date));
        folder = new File(folder, new SimpleDateFormat("MM").format(date));
        return new File(folder, "game-" + key + ".pgn");
    }

    /** Data UTC della partita, {@code null} se incompleta. */
    final Date dateOf(it.chesslab.scoresheet.Scoresheet scoresheet) {
        return parseDate(PgnGames.getUtcDateTimeKey(scoresheet));
    }

    /**
     * A key that fails to parse, such as one with missing parts, maps to null. accepts and
     * chooseFile both treat null as having no usable date.
     */
    private static Date parseDate(String key) {
        try {
            return DateLib.parse(key, "yyyyMMddHHmmss", Locale.ITALIAN);
        }
        catch (ParseException ex) {
            return null;
        }
    }

    protected abstract GameProvider createProvider();
}
