/*
 * Maps PGN games to Exercise objects through their CT tags, and back. toExercise validates archive
 * games strictly and throws ExerciseFormatException at the first bad tag. ownExercise builds user
 * exercises leniently with fallbacks, and writeTags stores an exercise's fields as tags. All reads
 * go through readTag, which treats blank and "?" values as absent, and parseLevel, which turns
 * anything but 1, 2 or 3 into 0. Side is coded 0 for white and 1 for black; outcome is 1 for a
 * draw and 2 for a win by that side.
 */
package com.sytania;

import it.chesslab.scoresheet.Scoresheet;
import it.ghero.commons.StringLib;

// Conversione tra le partite PGN e gli esercizi, tramite i tag CT*.
final class ScoresheetExercises {

    private ScoresheetExercises() {
    }

    static final String tagId = "CTId";

    static final String tagSide = "CTSide";

    static final String tagLevel = "CTLevel";

    static final String tagFamily = "CTFamily";

    static final String tagTheme = "CTTheme";

    private static final String valueWhite = "white";

    private static final String valueBlack = "black";

    // Prefisso riservato agli esercizi dell'utente.
    static final String ownIdPrefix = "MY-";

    // Esercizio malformato: il chiamante scarta solo quello.
    final static class ExerciseFormatException extends Exception {
        ExerciseFormatException(String message) {
            super(message);
        }
    }

    /**
     * Checks run in a fixed order and the first failure gives the reason: a game with a CTId,
     * CTSide black and Result 1-0 fails on the Result check.
     */
    static Exercise toExercise(Scoresheet scoresheet) throws ExerciseFormatException {
        String id = readTag(scoresheet, tagId);
        if (id == null) {
            throw new ExerciseFormatException("manca il tag " + tagId);
        }
        // Archive ids may not use the MY- prefix, so they cannot collide with user exercise ids.
        if (id.startsWith(ownIdPrefix)) {
            throw new ExerciseFormatException(id + ": il prefisso " + ownIdPrefix
                    + " e' riservato agli esercizi dell'utente");
        }
        String tagSideValue = readTag(scoresheet, tagSide);
        int side;
        if (valueWhite.equals(tagSideValue)) {
            side = 0;
        } else if (valueBlack.equals(tagSideValue)) {
            side = 1;
        } else {
            throw new ExerciseFormatException(id + ": " + tagSide + " deve essere " + valueWhite + " o " + valueBlack);
        }
        String result = readTag(scoresheet, "Result");
        int outcome;
        if ("1/2-1/2".equals(result)) {
            outcome = 1;
        } else if ((side == 0 ? "1-0" : "0-1").equals(result)) {
            outcome = 2;
        } else {
            throw new ExerciseFormatException(id + ": Result " + result + " non e' un obiettivo per il "
                    + tagSideValue);
        }
        String event = readTag(scoresheet, "Event");
        String family = readTag(scoresheet, tagFamily);
        if (event == null || family == null) {
            throw new ExerciseFormatException(id + ": mancano la categoria (Event"
                    + ") o la famiglia (" + tagFamily + ")");
        }
        String level = readTag(scoresheet, tagLevel);
        if (parseLevel(level) == 0) {
            throw new ExerciseFormatException(id + ": " + tagLevel + " deve essere 1, 2 o 3");
        }
        return new Exercise(id, Exercise.Origin.ARCHIVE,
                scoresheet.getRootPosition().getFen(), side, outcome, event, family,
                readTag(scoresheet, tagTheme), parseLevel(level), scoresheet);
    }

    /**
     * Unlike toExercise, this does not reject the game: missing tags give null fields and level 0,
     * and any Result other than a draw counts as a win.
     */
    static Exercise ownExercise(Scoresheet scoresheet, String id) {
        String fen = scoresheet.getRootPosition().getFen();
        int side;
        String tagSideValue = readTag(scoresheet, tagSide);
        if (valueWhite.equals(tagSideValue)) {
            side = 0;
        } else if (valueBlack.equals(tagSideValue)) {
            side = 1;
        } else {
            // Senza CTSide valido decide il tratto della posizione iniziale.
            side = fen.contains(" b ") ? 1 : 0;
        }
        int outcome = "1/2-1/2".equals(readTag(scoresheet, "Result")) ? 1 : 2;
        return new Exercise(id, Exercise.Origin.OWN, fen, side, outcome,
                readTag(scoresheet, "Event"), readTag(scoresheet, tagFamily),
                readTag(scoresheet, tagTheme), parseLevel(readTag(scoresheet, tagLevel)), scoresheet);
    }

    // Scrive sul pgn i tag dell'esercizio (CTId, CTSide, Result, Event, CTTheme, CTLevel);
    // un livello 0 toglie il tag CTLevel.
    static void writeTags(Scoresheet scoresheet, String id, int side, int result,
            String category, String theme, int level) {
        // CTFamily is not among the tags written, so it keeps whatever value the game already has.
        scoresheet.setTag(tagId, id);
        scoresheet.setTag(tagSide, side == 0 ? valueWhite : valueBlack);
        scoresheet.setTag("Result", resultTag(side, result));
        scoresheet.setTag("Event", category);
        scoresheet.setTag(tagTheme, theme);
        scoresheet.setTag(tagLevel, level == 0 ? null : String.valueOf(level));
    }

    static String resultTag(int side, int result) {
        if (result == 1) {
            return "1/2-1/2";
        }
        // Any result other than 1 is written as a win for side, so 2 and unexpected values alike
        // give 1-0 for white or 0-1 for black.
        return side == 0 ? "1-0" : "0-1";
    }

    private static String readTag(Scoresheet scoresheet, String tagKey) {
        String value = scoresheet.getTag(tagKey);
        // "?" is the PGN placeholder for an unknown value, so it counts as missing, just like a
        // blank tag; values that are kept are trimmed.
        if (StringLib.isBlank(value) || "?".equals(value.trim())) {
            return null;
        }
        return value.trim();
    }

    private static int parseLevel(String level) {
        if (level == null) {
            return 0;
        }
        return switch (level) {
            case "1" -> 1;
            case "2" -> 2;
            case "3" -> 3;
            default -> 0;
        };
    }
}
