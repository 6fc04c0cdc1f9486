/*
 * Decides whether an over-the-board scoresheet can be archived and where its PGN file goes, using
 * the scoresheet's Date tag as the key. The tag with its dots removed must parse as yyyyMMdd for
 * `accepts` to succeed. `chooseFile` relies on the same parse, so callers should check `accepts`
 * first. The result is a path of the form location/yyyy/MM/game-yyyyMMdd[-round].pgn.
 */
package com.sytania;

import it.chesslab.scoresheet.Scoresheet;
import it.ghero.commons.DateLib;
import it.ghero.commons.StringLib;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Computes the save file for real-over-the-board games.
 */
public final class OtbGameFileNamer implements ArchiveLayout {

    /** Archive format. */
    public static final String FORMAT_NAME = "OTB";

    @Override
    public String getSource() {
        return "OTB";
    }

    @Override
    public boolean accepts(Scoresheet scoresheet) {
        // Accepted exactly when `parseDate` returns non-null, that is, when the dot-stripped tag
        // parses without a ParseException.
        return parseDate(normalizedDate(scoresheet)) != null;
    }

    @Override
    public File chooseFile(File location, Scoresheet scoresheet) {
        String start = normalizedDate(scoresheet);
        Date date = parseDate(start);
        if (date == null) {
            // Reached only when `accepts` would have returned false; the message shows the raw
            // tag, not the dot-stripped text.
            throw new IllegalStateException("Partita senza data completa: \"" + scoresheet.getTag("Date") + "\"");
        }
        String round = StringLib.safe(scoresheet.getTag("Round")).trim();
        // A "?" round counts as unknown and adds nothing to the file name.
        if ("?".equals(round)) {
            round = "";
        }
        if (!StringLib.isEmpty(round)) {
            // Keeps letters, digits, dots and hyphens and turns every other character into an
            // underscore, so "2/b" becomes "-2_b".
            round = "-" + round.replaceAll("[^\\p{L}\\p{N}.-]", "_");
        }
        // The year and month folders come from the parsed Date in the default time zone, while the
        // file name reuses the dot-stripped tag text.
        File yearDir = new File(location, new SimpleDateFormat("yyyy").format(date));
        File monthDir = new File(yearDir, new SimpleDateFormat("MM").format(date));
        String baseName = "game-" + start + round + ".pgn";
        return new File(monthDir, baseName);
    }

    /**
     * Returns the {@code Date} tag without dots ({@code yyyyMMdd}).
     */
    private static String normalizedDate(Scoresheet scoresheet) {
        return StringLib.safe(scoresheet.getTag("Date")).replace(".", "");
    }

    private static Date parseDate(String start) {
        try {
            return DateLib.parse(start, "yyyyMMdd", Locale.ITALIAN);
        } catch (ParseException exc) {
            return null;
        }
    }
}
