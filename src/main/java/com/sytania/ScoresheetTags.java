/*
 * The game data (tags) that the tags dialog edits: the ten values read from and written back to a
 * scoresheet, the choices of its round, time category and result lists, and the checks of the
 * entered values. The time category of an over-the-board game is kept in the TimeCategory tag;
 * GameDataStore.setTimeCategory writes the same tag.
 */
package com.sytania;

import it.chesslab.scoresheet.Scoresheet;
import it.ghero.commons.StringLib;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Dati della partita modificabili: valori dei tag, scelte proposte e controlli.
 */
public final class ScoresheetTags {

    /** Formato PGN della data. */
    public static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("uuuu.MM.dd")
            .withResolverStyle(ResolverStyle.STRICT);

    /** Tag della categoria di tempo. */
    public static final String TIME_CATEGORY_TAG = "TimeCategory";

    /** Categorie di tempo proposte; la stringa vuota è nessuna categoria. */
    public static final String[] TIME_CATEGORIES = {"", FenUtils.BULLET, FenUtils.BLITZ, FenUtils.RAPID,
            FenUtils.CLASSIC};

    /** Risultati proposti. */
    public static final String[] RESULTS = {"*", "1-0", "0-1", "1/2-1/2"};

    /** Elo massimo ammesso. */
    private static final int MAX_ELO = 3500;

    /** Turni proposti oltre a "?". */
    private static final int ROUNDS = 20;

    /** Campi controllati da {@link #check}. */
    public enum TagField { WHITE_ELO, BLACK_ELO, EVENT, DATE }

    /** I valori dei tag della partita. */
    public record TagValues(String whitePlayer, String whiteElo, String blackPlayer, String blackElo, String event,
            String site, String round, String date, String result, String timeCategory) {

        public static TagValues fromScoresheet(Scoresheet scoresheet) {
            return new TagValues(tag(scoresheet, "White"), tag(scoresheet, "WhiteElo"), tag(scoresheet, "Black"),
                    tag(scoresheet, "BlackElo"), tag(scoresheet, "Event"), tag(scoresheet, "Site"),
                    tag(scoresheet, "Round"), tag(scoresheet, "Date"), tag(scoresheet, "Result"),
                    tag(scoresheet, TIME_CATEGORY_TAG));
        }

        /** Scrive i valori nei tag; un valore vuoto toglie il tag facoltativo. */
        public void save(Scoresheet scoresheet) {
            scoresheet.setTag("White", whitePlayer.trim());
            scoresheet.setTag("Black", blackPlayer.trim());
            scoresheet.setTag("Event", event.trim());
            scoresheet.setTag("Site", site.trim());
            scoresheet.setTag("Round", StringLib.isBlank(round) ? "?" : round.trim());
            scoresheet.setTag("Date", StringLib.isBlank(date) ? "????.??.??" : date);
            scoresheet.setTag("Result", StringLib.isBlank(result) ? "*" : result);
            saveOptional(scoresheet, "WhiteElo", whiteElo);
            saveOptional(scoresheet, "BlackElo", blackElo);
            saveOptional(scoresheet, TIME_CATEGORY_TAG, timeCategory);
        }
    }

    private ScoresheetTags() {
    }

    private static String tag(Scoresheet scoresheet, String name) {
        return StringLib.safe(scoresheet.getTag(name)).trim();
    }

    private static void saveOptional(Scoresheet scoresheet, String name, String value) {
        if (StringLib.isBlank(value)) {
            scoresheet.removeTag(name);
        } else {
            scoresheet.setTag(name, value.trim());
        }
    }

    /** Imposta la data della partita (testo PGN, {@link #DATE_FORMAT}). */
    public static void setDate(Scoresheet scoresheet, String date) {
        scoresheet.setTag("Date", date);
    }

    /** I turni proposti: "?", da 1 a 20 e il turno attuale se è un altro. */
    public static List<String> roundsFor(String round) {
        List<String> rounds = new ArrayList<>(List.of("?"));
        for (int i = 1; i <= ROUNDS; i++) {
            rounds.add(String.valueOf(i));
        }
        if (!StringLib.isBlank(round) && !rounds.contains(round.trim())) {
            rounds.add(round.trim());
        }
        return rounds;
    }

    /**
     * Controlla i valori inseriti: Elo tra 1 e 3500, evento indicato quando c'è il turno, data
     * non futura.
     */
    public static List<FieldCondition<TagField>> check(String whitePlayer, String whiteElo, String blackPlayer,
            String blackElo, String event, String round, String date) {
        List<FieldCondition<TagField>> errors = new ArrayList<>();
        checkElo(errors, TagField.WHITE_ELO, whiteElo);
        checkElo(errors, TagField.BLACK_ELO, blackElo);
        if (StringLib.isBlank(event) && !StringLib.isBlank(round) && !"?".equals(round.trim())) {
            errors.add(new FieldCondition<>(TagField.EVENT, "SCORESHEET_EVENT_MISSING", Map.of()));
        }
        if (!StringLib.isBlank(date)) {
            try {
                if (LocalDate.parse(date, DATE_FORMAT).isAfter(LocalDate.now())) {
                    errors.add(new FieldCondition<>(TagField.DATE, "SCORESHEET_DATE_FUTURE", Map.of()));
                }
            } catch (DateTimeParseException e) {
                errors.add(new FieldCondition<>(TagField.DATE, "SCORESHEET_DATE_INVALID", Map.of()));
            }
        }
        return errors;
    }

    private static void checkElo(List<FieldCondition<TagField>> errors, TagField field, String elo) {
        if (!IntParser.isIntInRange(elo, 1, MAX_ELO)) {
            errors.add(new FieldCondition<>(field, "SCORESHEET_ELO_INVALID",
                    Map.of("MAX", String.valueOf(MAX_ELO))));
        }
    }
}
