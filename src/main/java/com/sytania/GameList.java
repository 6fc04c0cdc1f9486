/*
 * Holds a search result as three parallel arrays: the game id, the ply where the match was found,
 * and a colour-swap flag, plus the key of the searched position if there was one. The search code
 * builds it, and callers then narrow it with filter or reorder it with sortBy. Both methods return
 * a new list and copy the three arrays by row, so the entries always stay aligned, and the
 * position key passes through unchanged. Rows are positions in the result, not game ids, and every
 * row accessor takes a row.
 */
package com.sytania;

import java.util.Arrays;
import java.util.function.IntPredicate;
import java.util.stream.IntStream;

/**
 * Elenco delle partite trovate: identificativo, semimossa della corrispondenza
 * e inversione dei colori.
 */
public final class GameList {

    /** Criterio di ordinamento dell'elenco risultati. */
    public enum SortField {
        WHITE, WHITE_ELO, BLACK, BLACK_ELO, RESULT, DATE, EVENT, ECO, MOVES, AVERAGE_ELO
    }

    /**
     * gameIds, plies and swapped always have the same length; entry i of each describes the same
     * result row.
     */
    private final int[] gameIds;
    private final int[] plies;
    /** Per ogni partita: vero se corrisponde alla materiale a colori invertiti. */
    private final boolean[] swapped;
    private final Long positionKey;

    /**
     * Stores the arrays as given, without copying them, so the caller must not change them
     * afterwards.
     */
    GameList(int[] gameIds, int[] plies, boolean[] swapped, Long positionKey) {
        this.gameIds = gameIds;
        this.plies = plies;
        this.swapped = swapped;
        this.positionKey = positionKey;
    }

    /** Mantiene solo le partite il cui identificativo soddisfa il predicato. */
    public GameList filter(IntPredicate isMatch) {
        // First pass: collect the row indexes whose game id passes the predicate, keeping their
        // order. The three arrays are then rebuilt from those rows. A predicate that matches
        // nothing gives an empty list.
        int[] selected = IntStream.range(0, gameIds.length)
                .filter(i -> isMatch.test(gameIds[i]))
                .toArray();
        int[] ids = new int[selected.length];
        int[] selectedPlies = new int[selected.length];
        boolean[] selectedSwapped = new boolean[selected.length];
        for (int i = 0; i < selected.length; i++) {
            ids[i] = gameIds[selected[i]];
            selectedPlies[i] = plies[selected[i]];
            selectedSwapped[i] = swapped[selected[i]];
        }
        return new GameList(ids, selectedPlies, selectedSwapped, positionKey);
    }

    /** Numero di partite trovate. */
    public int size() {
        return gameIds.length;
    }

    /** Identificativo della partita all'indice indicato. */
    public int getGameId(int row) {
        return gameIds[row];
    }

    /** Semimossa della corrispondenza, o -1 se non ne è indicata una. */
    public int getPly(int row) {
        return plies[row];
    }

    /** Vero se la partita corrisponde alla materiale cercata a colori invertiti. */
    public boolean isSwapped(int row) {
        return swapped[row];
    }

    /** Chiave della posizione cercata, o null se la ricerca non ne aveva una. */
    public Long getPositionKey() {
        return positionKey;
    }

    /**
     * Restituisce una nuova lista ordinata secondo il campo indicato; i valori
     * mancanti restano in fondo.
     */
    public GameList sortBy(NameNormalizer norm, SortField field, boolean ascending) {
        GameHeaders headers = norm.getHeaders();
        // Player and event names sort by the value that the normalizer's array gives each id, not
        // by the raw id. Those arrays are loaded only when this sort field needs them.
        int[] playerSort = (field == SortField.WHITE || field == SortField.BLACK)
                ? norm.getPlayerIds() : null;
        int[] eventSort = (field == SortField.EVENT) ? norm.getEventIds() : null;
        long[] sortable = new long[gameIds.length];
        for (int i = 0; i < gameIds.length; i++) {
            int id = gameIds[i];
            // Integer.MIN_VALUE marks a missing value: Elo 0, date 0, unknown result, event or ECO
            // of -1, or an average Elo of 0. The move count is never treated as missing.
            int value = switch (field) {
                case WHITE -> playerSort[headers.getWhite(id)];
                case WHITE_ELO -> eloOrMissing(headers.getWhiteElo(id));
                case BLACK -> playerSort[headers.getBlack(id)];
                case BLACK_ELO -> eloOrMissing(headers.getBlackElo(id));
                // Known results sort as white win 0, draw 1, and anything else 2.
                case RESULT -> headers.getResult(id) == GameHeaders.RESULT_UNKNOWN ? Integer.MIN_VALUE
                        : switch (headers.getResult(id)) {
                    case GameHeaders.RESULT_WHITE_WIN -> 0;
                    case GameHeaders.RESULT_DRAW -> 1;
                    default -> 2;
                };
                case DATE -> eloOrMissing(headers.getDate(id));
                case EVENT -> headers.getEvent(id) < 0 ? Integer.MIN_VALUE
                        : eventSort[headers.getEvent(id)];
                case ECO -> headers.getEco(id) < 0 ? Integer.MIN_VALUE : headers.getEco(id);
                case MOVES -> headers.getMoves(id);
                case AVERAGE_ELO -> averageElo(headers, id) == 0 ? Integer.MIN_VALUE
                        : averageElo(headers, id);
            };
            // I valori mancanti vanno sempre in fondo; i 32 bit bassi conservano
            // l'indice originale.
            long primary = value == Integer.MIN_VALUE ? Integer.MAX_VALUE
                    : (ascending ? value : -(long) value);
            // Packs the sort value into the high 32 bits and the original row into the low 32
            // bits. Sorting the longs then orders by value and breaks ties by the original row,
            // which makes the sort stable. For example, ascending Elo 2500 at row 7 becomes (2500
            // << 32) | 7. Descending order negates the value instead of reversing the array, and a
            // missing value gets Integer.MAX_VALUE, so it sorts last in both directions.
            sortable[i] = (primary << 32) | (i & 0xFFFFFFFFL);
        }
        Arrays.sort(sortable);
        int[] sortedIds = new int[gameIds.length];
        int[] sortedPlies = new int[gameIds.length];
        boolean[] sortedSwap = new boolean[gameIds.length];
        for (int sequence = 0; sequence < sortable.length; sequence++) {
            // The int cast keeps only the low 32 bits, which is the original row stored above.
            int original = (int) sortable[sequence];
            sortedIds[sequence] = gameIds[original];
            sortedPlies[sequence] = plies[original];
            sortedSwap[sequence] = swapped[original];
        }
        return new GameList(sortedIds, sortedPlies, sortedSwap, positionKey);
    }

    /**
     * Media Elo di una singola partita, 0 quando almeno uno dei due Elo non è
     * valido.
     */
    public static int averageElo(GameHeaders headers, int gameId) {
        int whiteElo = headers.getWhiteElo(gameId);
        int blackElo = headers.getBlackElo(gameId);
        // Integer division truncates, so 2401 and 2400 average to 2400. Returning 0 when either
        // side is missing lets callers treat the average as missing too.
        return whiteElo <= 0 || blackElo <= 0 ? 0 : (whiteElo + blackElo) / 2;
    }

    /**
     * Maps the stored 0, used for both a missing Elo and a missing date, to the sentinel that
     * sortBy sends to the end.
     */
    private static int eloOrMissing(int elo) {
        return elo == 0 ? Integer.MIN_VALUE : elo;
    }
}
