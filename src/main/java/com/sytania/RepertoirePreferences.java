/*
 * Converts repertoire settings to and from text values in a DataStateStore. The day streak sits
 * under one key as three ";"-separated pieces, and practice style, daily goal and pause mode each
 * have their own key. Book, explorer filter and coverage are stored per Side under keys built by
 * key. Load methods fall back to StreakRecord.EMPTY, PracticeSettings.DEFAULT or
 * RepertoireConfig.DEFAULT instead of failing. Save methods write the same text forms and group
 * related keys into one setStates call.
 */
package com.sytania;

import it.ghero.commons.StringLib;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Lettura e scrittura sul {@link DataStateStore} delle impostazioni dei repertori: serie
 * di giorni, impostazioni di pratica e configurazione per ogni colore. I valori sono
 * salvati come testo; quelli mancanti o non validi tornano ai predefiniti.
 */
final class RepertoirePreferences {

    private static final String STREAK_KEY = "REPERTOIRE_STREAK";
    private static final String STYLE_KEY = "REPERTOIRE_PRACTICE_STYLE";
    private static final String DAILY_GOAL_KEY = "REPERTOIRE_PRACTICE_DAILY_GOAL";
    private static final String PAUSE_KEY = "REPERTOIRE_PRACTICE_PAUSE";
    private static final String REPERTOIRE_PREFIX = "REPERTOIRE_";
    private static final String BOOK_SUFFIX = "_BOOK";
    private static final String LICHESS_FILTER_SUFFIX = "_LICHESS_FILTER";
    private static final String COVERAGE_SUFFIX = "_COVERAGE";

    private static final String SEPARATOR = ";";

    private RepertoirePreferences() {
    }

    /**
     * Expects "current;longest;date" with an ISO date. The limit −1 keeps an empty date piece, so
     * "0;4;" still splits into three pieces.
     */
    static StreakRecord loadStreak(final DataStateStore store) {
        String[] pieces = StringLib.safe(store.getState(STREAK_KEY)).split(SEPARATOR, -1);
        if (pieces.length != 3) {
            return StreakRecord.EMPTY;
        }
        try {
            int current = Integer.parseInt(pieces[0]);
            int longest = Integer.parseInt(pieces[1]);
            LocalDate lastDate = pieces[2].isEmpty() ? null : parseDate(pieces[2]);
            // Rejects a negative current, a longest below current and an unreadable date. An empty
            // date is accepted only when current is 0.
            if (current < 0 || longest < current || (lastDate == null && (current > 0 || !pieces[2].isEmpty()))) {
                return StreakRecord.EMPTY;
            }
            return new StreakRecord(current, longest, lastDate);
        } catch (NumberFormatException e) {
            return StreakRecord.EMPTY;
        }
    }

    static void saveStreak(final DataStateStore store, final StreakRecord streak) throws IOException {
        // A null date becomes an empty third piece, which loadStreak accepts only while current is
        // 0.
        store.setState(STREAK_KEY, streak.current() + SEPARATOR + streak.longest() + SEPARATOR
                + (streak.lastDate() != null ? streak.lastDate().toString() : ""));
    }

    static PracticeSettings loadPractice(final DataStateStore store) {
        PracticeSettings defaults = PracticeSettings.DEFAULT;
        // Each field falls back to its default independently of the others.
        PracticeSettings.PracticeStyle style = enumOrDefault(PracticeSettings.PracticeStyle.class, store.getState(STYLE_KEY), defaults.style());
        PracticeSettings.PauseMode pause = enumOrDefault(PracticeSettings.PauseMode.class, store.getState(PAUSE_KEY), defaults.pause());
        int dailyGoal = defaults.dailyGoal();
        try {
            int parsed = Integer.parseInt(StringLib.safe(store.getState(DAILY_GOAL_KEY)).trim());
            // A goal that parses but fails isValidGoal keeps the default.
            if (PracticeSettings.isValidGoal(parsed)) {
                dailyGoal = parsed;
            }
        } catch (NumberFormatException ignored) {
            // resta l'obiettivo predefinito
        }
        return new PracticeSettings(style, dailyGoal, pause);
    }

    static void savePractice(final DataStateStore store, final PracticeSettings settings) throws IOException {
        // LinkedHashMap hands the keys to setStates in insertion order.
        Map<String, String> map = new LinkedHashMap<>();
        map.put(STYLE_KEY, settings.style().name());
        map.put(DAILY_GOAL_KEY, String.valueOf(settings.dailyGoal()));
        map.put(PAUSE_KEY, settings.pause().name());
        store.setStates(map);
    }

    static Map<Side, RepertoireConfig> loadRepertoires(final DataStateStore store) {
        Map<Side, RepertoireConfig> repertoires = new HashMap<>();
        // The loop covers Side.ALL, so the returned map always has an entry for every side.
        for (Side side : Side.ALL) {
            String book = StringLib.safe(store.getState(key(side, BOOK_SUFFIX))).trim();
            AnalysisOptions filter = AnalysisOptions.parse(store.getState(key(side, LICHESS_FILTER_SUFFIX)));
            int coverage = RepertoireConfig.DEFAULT.coverage();
            try {
                int parsed = Integer.parseInt(StringLib.safe(store.getState(key(side, COVERAGE_SUFFIX))).trim());
                if (RepertoireConfig.isValidCoverage(parsed)) {
                    coverage = parsed;
                }
            } catch (NumberFormatException ignored) {
                // resta la copertura predefinita
            }
            // A blank book is stored as null in the config.
            repertoires.put(side, new RepertoireConfig(book.isEmpty() ? null : book, filter, coverage));
        }
        return repertoires;
    }

    static void saveRepertoire(final DataStateStore store, final Side side, final RepertoireConfig repertoire) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        map.put(key(side, BOOK_SUFFIX), StringLib.safe(repertoire.book()));
        // The filter is stored as its configKey, which loadRepertoires hands back to
        // AnalysisOptions.parse.
        map.put(key(side, LICHESS_FILTER_SUFFIX), repertoire.filter().configKey());
        map.put(key(side, COVERAGE_SUFFIX), String.valueOf(repertoire.coverage()));
        store.setStates(map);
    }

    private static String key(final Side side, final String suffix) {
        // Locale.ROOT keeps the upper-casing independent of the default locale; for example, label
        // "white" with "_BOOK" gives REPERTOIRE_WHITE_BOOK.
        return REPERTOIRE_PREFIX + side.label().toUpperCase(Locale.ROOT) + suffix;
    }

    private static <E extends Enum<E>> E enumOrDefault(final Class<E> type, final String raw, final E fallback) {
        try {
            // Apart from surrounding spaces, the text must match a constant name exactly, case
            // included. A missing value or an unknown name gives the fallback.
            return raw == null ? fallback : Enum.valueOf(type, raw.trim());
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    private static LocalDate parseDate(final String raw) {
        try {
            // Accepts the ISO yyyy-MM-dd form; null marks a failure, which loadStreak treats as
            // invalid.
            return LocalDate.parse(raw.trim());
        } catch (DateTimeParseException e) {
            return null;
        }
    }
}
