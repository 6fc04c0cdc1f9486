/*
 * Formats game database data for display: database date, size and status lines, rows of the game
 * list, search summaries and analysis progress. getGameRowFields is the core: it maps a display
 * index to a game id and turns the encoded header values into strings through the package-private
 * format helpers. getGameTitle and getGameDetails pick fields from that array by position, so its
 * order must stay aligned with GAME_COLUMNS. getSearchSummary collects one term per filter in use
 * and joins the terms with a middle dot, passing ranges to addRangeSummary and material to
 * getMaterialSummary.
 */
package com.sytania;

import it.chesslab.chessboard.CompletePosition;

import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Testi delle partite: dati dei database, riga della lista partite con le sue formattazioni,
 * riassunto della ricerca e avanzamento dell'analisi.
 */
public final class GameTexts {

    private GameTexts() { }

    /**
     * Il numero di partite del database, formattato; vuoto se il database è in errore.
     */
    public static String getDatabaseDate(GameDatabase pgn) {
        return pgn.hasError() ? "" : TextFormat.groupThousands(pgn.getInfo().getGameCount());
    }

    /**
     * La data di creazione del database, in forma leggibile.
     */
    public static String getDatabaseName(GameDatabase pgn) {
        return formatDateString(pgn.getInfo().getDate());
    }

    /**
     * La data di modifica del database: un trattino se manca o coincide con quella di creazione.
     */
    public static String getDatabaseModifiedDate(GameDatabase pgn) {
        String modified = pgn.getInfo().getModified();
        // The comparison uses the raw texts, so the same moment written in two different ways
        // still counts as changed.
        boolean changed = modified != null && !modified.equals(pgn.getInfo().getDate());
        return changed ? formatDateString(modified) : "—";
    }

    /**
     * Lo stato di un database: ok, oppure l'errore (altro formato o non valido).
     */
    public static String getDatabaseStatusText(GameDatabase pgn) {
        if (!pgn.hasError()) return Messages.get("GAME_DATABASES_STATUS_OK");
        String key = pgn.getInfo().getFormat() == DatabaseInfo.Kind.OTHER_FORMAT
            ? "GAME_DATABASES_STATUS_OTHER_FORMAT"
            : "GAME_DATABASES_STATUS_INVALID";
        return Messages.get(key);
    }

    /**
     * File singolo, oppure il plurale col numero e suoi nomi al posto del percorso.
     */
    public static String getPgnFilesSummary(List<File> pgnFiles) {
        if (pgnFiles.isEmpty()) return "";
        if (pgnFiles.size() == 1) return pgnFiles.get(0).getAbsolutePath();

        // With two or more files, the count and the bare file names joined by ", " replace the
        // path; a.pgn and b.pgn give COUNT 2 and FILES "a.pgn, b.pgn".
        return Messages.getWithParams("GAME_DATABASE_CREATE_PGN_SEVERAL", Map.of(
            "COUNT", TextFormat.groupThousands(pgnFiles.size()),
            "FILES", pgnFiles.stream().map(File::getName).collect(Collectors.joining(", "))
        ));
    }

    /**
     * Anteprima del file partite: il nome ricavato dal file, accorciato a 60 caratteri.
     */
    public static String getFilePreview(File file) {
        String name = PgnSource.baseName(file);
        // Trimming after the cut can leave fewer than 60 characters when the cut ends in spaces;
        // names of 60 characters or fewer are returned untouched.
        return name.length() > 60 ? name.substring(0, 60).trim() : name;
    }

    /**
     * Le colonne della lista partite, nell'ordine dei campi di {@link #getGameRowFields}.
     */
    public static final GameList.SortField[] GAME_COLUMNS = {
        GameList.SortField.WHITE, GameList.SortField.WHITE_ELO,
        GameList.SortField.BLACK, GameList.SortField.BLACK_ELO,
        GameList.SortField.RESULT,
        GameList.SortField.DATE,
        GameList.SortField.EVENT,
        GameList.SortField.ECO,
        GameList.SortField.MOVES,
    };

    /**
     * I campi della riga della lista, dai codici delle intestazioni trasformati in stringhe
     * mostrabili.
     */
    public static String[] getGameRowFields(SearchUtils.SearchResult result, int displayIndex) {
        NameNormalizer names = result.getNames();
        GameHeaders headers = names.getHeaders();
        // displayIndex is a position in the current result order, mapped here to the game id used
        // for every header lookup.
        int id = result.getOrder().getGameId(displayIndex);
        // Positions 0-8 of this array match GAME_COLUMNS. The last field halves the header count
        // and rounds up: 41 gives 21, and 40 gives 20.
        return new String[] {
            names.nameFor(headers.getWhite(id)),
            formatPositiveNumber(headers.getWhiteElo(id)),
            names.nameFor(headers.getBlack(id)),
            formatPositiveNumber(headers.getBlackElo(id)),
            formatGameResult(headers.getResult(id)),
            formatGameDate(headers.getDate(id)),
            names.eventName(headers.getEvent(id)),
            formatEcoCode(headers.getEco(id)),
            String.valueOf((headers.getMoves(id) + 1) / 2),
        };
    }

    /**
     * Titolo di una partita della lista: "Bianco - Nero".
     */
    public static String getGameTitle(SearchUtils.SearchResult result, int displayIndex) {
        String[] fields = getGameRowFields(result, displayIndex);
        // Builds the whole row only to read fields 0 and 2.
        return fields[0] + " - " + fields[2];
    }

    /**
     * Dettagli di una partita della lista: evento, data, esito ed ECO, solo quelli non vuoti.
     */
    public static String getGameDetails(SearchUtils.SearchResult result, int displayIndex) {
        String[] fields = getGameRowFields(result, displayIndex);
        List<String> details = new ArrayList<>();
        // Indici dei campi: evento, data, esito, ECO
        for (int column : new int[]{6, 5, 4, 7}) {
            // The result field is always kept because formatGameResult never returns an empty
            // string; an empty event, date or ECO text is left out.
            if (!fields[column].isEmpty()) details.add(fields[column]);
        }
        // When every selected field is empty, the result is the empty string.
        return String.join(" \u00B7 ", details);
    }

    /**
     * La somma delle dimensioni dei file della directory del database, in forma leggibile.
     */
    public static String getDatabaseSizeText(GameDatabase pgn) {
        // listFiles returns null when the path is not a directory or cannot be read, and that case
        // counts as 0 bytes. Only direct children are summed; subdirectories are not descended
        // into.
        File[] children = pgn.getInfo().getDirectory().listFiles();
        long bytes = children == null ? 0L
            : Arrays.stream(children).mapToLong(File::length).sum();
        return DatabaseActions.formatSize(bytes);
    }

    /**
     * L'avanzamento dell'analisi di un database: partita corrente (contata da 1) sul totale.
     */
    public static String getAnalyzeResultText(int done, int total) {
        // done counts from 0, so done 0 with total 50 shows 1 of 50.
        return Messages.getWithParams("ANALYZE_DATABASE_RESULT", Map.of(
            "N", TextFormat.groupThousands(done + 1),
            "COUNT", TextFormat.groupThousands(total)
        ));
    }

    /**
     * Il totale dei risultati della ricerca, con la chiave di messaggio scelta secondo il numero.
     */
    public static String getSearchResultsCount(SearchUtils.SearchResult result) {
        // pluralKey picks the key variant from the count itself, and the same count is shown with
        // grouped thousands.
        return Messages.getWithParams(
            ValueText.pluralKey("SEARCH_GAMES_RESULTS_COUNT", result.getCount()),
            Map.of("COUNT", TextFormat.groupThousands(result.getCount()))
        );
    }

    /**
     * Il riassunto di una ricerca partite: il prefisso dato seguito dai soli termini usati nella
     * ricerca.
     */
    public static String getSearchSummary(SearchUtils.SearchQuery query, String prefix) {
        List<String> terms = new ArrayList<>();
        // The prefix is always the first term, so the summary is never empty.
        terms.add(prefix);

        // A name is shown bare only when the exact-match value equals the typed name character for
        // character; otherwise the typed name is trimmed before it is quoted.
        if (!query.getPlayerName().isBlank()) {
            // Nome esatto: nudo; altrimenti tra virgolette come digitato
            String display = query.getPlayerNameExact() != null && query.getPlayerNameExact().equals(query.getPlayerName())
                ? query.getPlayerName()
                : "\u201C" + query.getPlayerName().trim() + "\u201D";
            if (query.getPlayer2Name().isBlank()) {
                terms.add(Messages.getWithParams(
                    "SEARCH_GAMES_SUMMARY_PLAYER_" + query.getPlayerColor().name(),
                    Map.of("PLAYER", display)
                ));
            } else {
                // The second name follows the same bare-or-quoted rule as the first, and the key
                // gains PLAYERS_ plus the color name.
                String display2 = query.getPlayer2NameExact() != null && query.getPlayer2NameExact().equals(query.getPlayer2Name())
                    ? query.getPlayer2Name()
                    : "\u201C" + query.getPlayer2Name().trim() + "\u201D";
                terms.add(Messages.getWithParams(
                    "SEARCH_GAMES_SUMMARY_PLAYERS_" + query.getPlayerColor().name(),
                    Map.of("PLAYER", display, "PLAYER2", display2)
                ));
            }
        }

        // The AVERAGE scope uses the plain Elo key; any other scope appends its name, so each
        // scope needs its own _RANGE, _FROM and _TO messages.
        addRangeSummary(
            terms,
            query.getMinElo(), query.getMaxElo(),
            query.getEloScope() == SearchCriteria.EloScope.AVERAGE ? "SEARCH_GAMES_SUMMARY_ELO" : "SEARCH_GAMES_SUMMARY_ELO_" + query.getEloScope().name()
        );

        addRangeSummary(terms, query.getMinDate(), query.getMaxDate(), "SEARCH_GAMES_SUMMARY_DATE");

        if (query.getResult() != null) {
            terms.add(Messages.getWithParams("SEARCH_GAMES_SUMMARY_RESULT", Map.of("RESULT", formatGameResult(query.getResult()))));
        }

        // ECO bounds are trimmed and upper-cased before the emptiness check, so " c20 " shows as
        // C20.
        addRangeSummary(
            terms,
            query.getEcoFrom().trim().toUpperCase(), query.getEcoTo().trim().toUpperCase(),
            "SEARCH_GAMES_SUMMARY_ECO"
        );

        if (!query.getEvent().isBlank()) {
            terms.add(Messages.getWithParams("SEARCH_GAMES_SUMMARY_EVENT", Map.of("EVENT", query.getEvent().trim())));
        }

        addRangeSummary(terms, query.getMinMoves(), query.getMaxMoves(), "SEARCH_GAMES_SUMMARY_MOVES");

        // The term is added only when the query holds a position that differs from a freshly built
        // CompletePosition, so a default position adds nothing.
        if (query.getPosition() != null && !query.getPosition().equals(new CompletePosition())) {
            terms.add(Messages.get("SEARCH_GAMES_SUMMARY_POSITION"));
        }

        if (query.hasMaterialFilter()) {
            terms.add(getMaterialSummary(query));
        }

        // Terms are joined with a middle dot; with no filters in use the result is just the
        // prefix.
        return String.join(" \u00B7 ", terms);
    }

    /**
     * La parte materiale del riassunto della ricerca: materiale di bianco e nero, poi gli
     * altri filtri solo se usati, e in fondo il numero minimo di semimosse.
     */
    private static String getMaterialSummary(SearchUtils.SearchQuery query) {
        // Both colors always appear, each shown as "any" when none of its counts is filled.
        String summary = Messages.getWithParams("SEARCH_GAMES_SUMMARY_MATERIAL", Map.of(
            "WHITE", getMaterialCounts(query.getWhiteMaterial()),
            "BLACK", getMaterialCounts(query.getBlackMaterial())
        ));

        if (query.getBishopRelation() != SearchCriteria.ColorRelation.ANY) {
            // The bishop message is lower-cased so that it reads as part of the running sentence.
            summary += ", " + Messages.get("SEARCH_GAMES_BISHOPS_" + query.getBishopRelation().name()).toLowerCase();
        }

        if (query.isSwapped()) {
            summary += ", " + Messages.get("SEARCH_GAMES_SUMMARY_SWAPPED");
        }

        // The advantage clause appears only when at least one of its counts is non-blank.
        if (Arrays.stream(query.getAdvantage()).anyMatch(s -> !s.isBlank())) {
            summary += ", " + Messages.getWithParams("SEARCH_GAMES_SUMMARY_ADVANTAGE", Map.of(
                "COUNTS", getMaterialCounts(query.getAdvantage())
            ));
        }

        String plies = query.getMinPlies().trim();
        // This clause is always appended, even when the field is blank. Only the exact text "1"
        // selects the singular key: "1" gives 1L, while "10" or "" give 0L.
        summary += ", " + Messages.getWithParams(
            ValueText.pluralKey("SEARCH_GAMES_SUMMARY_MIN_PLIES", "1".equals(plies) ? 1L : 0L),
            Map.of("PLIES", plies)
        );

        return summary;
    }

    /**
     * I conteggi di materiale non vuoti, ognuno preceduto dalla lettera del pezzo; "qualsiasi"
     * se sono tutti vuoti.
     */
    private static String getMaterialCounts(String[] counts) {
        // The letters message is split on commas and indexed by count position, so it must have at
        // least as many entries as counts or indexing throws. A non-blank entry i gives trimmed
        // letter i followed by the trimmed count.
        String[] specs = Messages.get("SEARCH_GAMES_MATERIAL_LETTERS").split(",");
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < counts.length; i++) {
            if (!counts[i].isBlank()) parts.add(specs[i].trim() + counts[i].trim());
        }
        return parts.isEmpty()
            ? Messages.get("SEARCH_GAMES_SUMMARY_ANY")
            : String.join(" ", parts);
    }

    /**
     * Aggiunge a terms una clausola di intervallo con le chiavi di messaggio di quel prefisso:
     * intervallo completo, oppure il solo estremo pieno; niente se entrambi sono vuoti.
     */
    private static void addRangeSummary(List<String> terms, String min, String max, String keyPrefix) {
        // Null and blank bounds both count as missing. For example, min "2000" with an empty max
        // adds keyPrefix + "_FROM" with FROM 2000.
        boolean hasMin = min != null && !min.isBlank();
        boolean hasMax = max != null && !max.isBlank();
        if (hasMin && hasMax) {
            terms.add(Messages.getWithParams(keyPrefix + "_RANGE", Map.of("FROM", min.trim(), "TO", max.trim())));
        } else if (hasMin) {
            terms.add(Messages.getWithParams(keyPrefix + "_FROM", Map.of("FROM", min.trim())));
        } else if (hasMax) {
            terms.add(Messages.getWithParams(keyPrefix + "_TO", Map.of("TO", max.trim())));
        }
    }

    /**
     * Il numero se positivo, altrimenti vuoto.
     */
    static String formatPositiveNumber(int value) {
        // Zero and negative values give an empty string, so an Elo of 0 shows as an empty cell.
        return value > 0 ? String.valueOf(value) : "";
    }

    /**
     * L'esito di una partita dal suo codice: 0 vince il bianco, 1 il nero, 2 patta,
     * altro "*".
     */
    static String formatGameResult(byte result) {
        // Any code outside 0-2, negative codes included, gives "*".
        return switch (result) {
            case 0 -> "1-0";
            case 1 -> "0-1";
            case 2 -> "\u00BD-\u00BD";
            default -> "*";
        };
    }

    /**
     * La data di una partita dal suo intero (AAAAMMGG), come anno, mese/anno o giorno/mese/anno
     * a seconda di cosa è noto. Vuota se l'intero non è positivo.
     */
    static String formatGameDate(int encoded) {
        if (encoded <= 0) return "";

        // The value is split by decimal digits: year takes all but the last four, quarter the next
        // two, month the last two. For example, 10203 gives year 1, quarter 2 and month 3.
        int year = encoded / 10000;
        int quarter = (encoded / 100) % 100;
        int month = encoded % 100;
        if (quarter == 0) return String.valueOf(year);

        // With month 0, 10200 prints "02/1"; otherwise 10203 prints "03/02/1", with month first.
        return month == 0 ? String.format("%02d/%d", quarter, year) : String.format("%02d/%02d/%d", month, quarter, year);
    }

    /**
     * Il codice ECO di una partita dal suo intero (lettera dalle centinaia, numero dal resto).
     * Vuoto se negativo.
     */
    static String formatEcoCode(int eco) {
        if (eco < 0) return "";
        // eco / 100 is the letter offset from 'A', and the remainder is padded to two digits: 342
        // gives D42 and 5 gives A05.
        return (char) ('A' + eco / 100) + String.format("%02d", eco % 100);
    }

    /**
     * Una data in forma leggibile dal suo testo ISO; vuota se manca o non è valida.
     */
    static String formatDateString(String dateTime) {
        if (dateTime == null || dateTime.isBlank()) return "";
        try {
            // LocalDateTime.parse needs a full ISO date-time, so text holding only a date throws
            // and yields an empty string; surrounding spaces are trimmed first.
            return TextFormat.formatDate(LocalDateTime.parse(dateTime.trim()).toLocalDate());
        } catch (DateTimeParseException e) {
            return "";
        }
    }

}
