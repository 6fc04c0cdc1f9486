/*
 * Runs a database search in three stages and builds a GameList from the games that pass. The first
 * stage scans the material keys and records, for each matching game, the earliest qualifying ply.
 * The second stage hashes the searched position and looks it up in the position index. When the
 * position lies beyond the ply threshold, it also replays the moves of games with the same
 * material key to find more matches. The last stage applies the header criteria to every game
 * still allowed. The matchPly array carries the state from stage to stage, and shouldStop is
 * polled so a search can be abandoned with null.
 */
package com.sytania;

import it.chesslab.chessboard.CompletePosition;
import it.chesslab.chessboard.Move;
import it.chesslab.chessboard.Resolver;

import java.io.IOException;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

/**
 * Ricerca delle partite nel database per materiale, posizione e intestazioni.
 */
public final class GameSearch {

    /**
     * Marks an excluded game. It has to differ from -1, which means the game is included with no
     * specific ply.
     */
    private static final int UNSET = -2;

    private GameSearch() {
    }

    /**
     * Applica in quest'ordine materiale, posizione e intestazioni. {@code consumer}
     * riceve l'avanzamento 0-100. Se {@code shouldStop} diventa vero la ricerca si
     * interrompe e restituisce null.
     */
    public static GameList search(NameNormalizer norm, SearchCriteria criteria,
                                  BooleanSupplier shouldStop,
                                  IntConsumer consumer) throws IOException {
        int gameCount = norm.gameCount();
        // null: tutte le partite; >=0: semimossa dalla materiale; -1: intera partita; UNSET: esclusa.
        int[] matchPly = null;
        // Entries stay false unless the material stage matched a game only through the
        // colour-swapped key.
        boolean[] swapped = new boolean[gameCount];
        if (criteria.getMaterialFilter() != null) {
            matchPly = new int[gameCount];
            Arrays.fill(matchPly, UNSET);
            markMatchingPlies(norm, criteria.getMaterialFilter(), matchPly, swapped);
        }
        Long positionKey = null;
        if (criteria.getPosition() != null) {
            positionKey = ZobristHash.hash(criteria.getPosition());
            boolean[] hasPosition = new boolean[gameCount];
            // Games the position index lists directly; the replay below can only add to this set.
            int[] indexed = norm.findGames(positionKey);
            for (int id : indexed) {
                hasPosition[id] = true;
            }
            // Oltre la soglia si verificano, mossa per mossa, le partite con la
            // stessa chiave materiale della posizione cercata.
            if (FenUtils.plyOf(criteria.getPosition()) > DatabaseFiles.MATERIAL_SEARCH_THRESHOLD) {
                // Loads only the records stored under the searched position's own material key,
                // because a game can reach that position only while it has exactly that material.
                MaterialPostings.MoveRecords mkRecords = norm.loadMoves(
                        MaterialSignature.materialKey(criteria.getPosition()));
                try (NameNormalizer.MoveReadSession session = norm.openMoveSession()) {
                    for (int k = 0; k < mkRecords.getGameIds().length; k++) {
                        if (shouldStop.getAsBoolean()) {
                            return null;
                        }
                        // Progress is reported only during this replay loop: at record 50 of 200
                        // the consumer gets 25. If there are no records the loop never runs, so
                        // the division is never reached.
                        consumer.accept(k * 100 / mkRecords.getGameIds().length);
                        int gameId = mkRecords.getGameIds()[k];
                        long word = mkRecords.getPacked()[k];
                        // Limits the replay to the part of the material span past the threshold.
                        // For example, with startPly 30, plyCount 20 and minPly 35, end is 49 and
                        // start is max(41, 35) = 41, so plies 41 to 49 are checked. A span that
                        // ends before ply 41 gives start > end and is skipped.
                        int start = Math.max(DatabaseFiles.MATERIAL_SEARCH_THRESHOLD + 1,
                                PackedFields.getMinPly(word));
                        int end = PackedFields.getStartPly(word)
                                + PackedFields.getPlyCount(word) - 1;
                        // Games already found are skipped, so each game is replayed at most once.
                        // The session is shared across all replays.
                        if (!hasPosition[gameId] && start <= end
                                && findPlyWithin(norm, session, gameId, positionKey, start, end) >= 0) {
                            hasPosition[gameId] = true;
                        }
                    }
                }
            }
            // With no material filter, the position alone decides. Matching games get -1, because
            // the ply where they matched is not kept.
            if (matchPly == null) {
                matchPly = new int[gameCount];
                Arrays.fill(matchPly, UNSET);
                for (int g = 0; g < gameCount; g++) {
                    if (hasPosition[g]) {
                        matchPly[g] = -1;
                    }
                }
            } else {
                for (int g = 0; g < gameCount; g++) {
                    // With a material filter, a game must pass both stages. Its material ply is
                    // replaced by -1, so the position result takes priority for the reported ply.
                    matchPly[g] = hasPosition[g] && matchPly[g] != UNSET ? -1 : UNSET;
                }
            }
        }
        // A last stop check before the header pass, which does not poll shouldStop itself.
        if (shouldStop.getAsBoolean()) {
            return null;
        }
        GameFilter filter = new GameFilter(norm, criteria);
        int[] ids = new int[gameCount];
        int[] plies = new int[gameCount];
        boolean[] swap = new boolean[gameCount];
        int count = 0;
        for (int g = 0; g < gameCount; g++) {
            // A null matchPly means no material or position criterion was given, so every game
            // goes to the header filter and gets ply -1.
            if (matchPly != null && matchPly[g] == UNSET) {
                continue;
            }
            if (filter.matches(g)) {
                ids[count] = g;
                plies[count] = matchPly == null ? -1 : matchPly[g];
                swap[count] = swapped[g];
                count++;
            }
        }
        consumer.accept(100);
        // Trims the oversized working arrays to the number of games that passed.
        return new GameList(Arrays.copyOf(ids, count), Arrays.copyOf(plies, count),
                Arrays.copyOf(swap, count), positionKey);
    }

    /** Trova la prima semimossa delle partite la cui materiale soddisfa il filtro indicato. */
    private static void markMatchingPlies(NameNormalizer norm,
                                          SearchCriteria.MaterialFilter filter,
                                          int[] matchPly, boolean[] swapped) throws IOException {
        // Visits every material key in the database. A key qualifies directly, or, if the filter
        // is reversible, when the same key with the sides swapped matches. The swapped form is
        // tried only when the direct test fails, so a direct match always leaves swapped false.
        for (long material : norm.getMaterialKeys()) {
            boolean direct = matchesMaterial(material, filter);
            boolean reversed = !direct && filter.isReversible()
                    && matchesMaterial(MaterialSignature.swapSides(material), filter);
            if (!direct && !reversed) {
                continue;
            }
            MaterialPostings.MoveRecords records = norm.loadMoves(material);
            for (int k = 0; k < records.getGameIds().length; k++) {
                int gameId = records.getGameIds()[k];
                long word = records.getPacked()[k];
                int plyCount = PackedFields.getPlyCount(word);
                // A record counts if its material lasts at least the filter's minimum number of
                // plies, or if its word is flagged.
                if (plyCount >= filter.getMinPly() || PackedFields.isFlagged(word)) {
                    // Se la materiale dura abbastanza si parte dal suo inizio,
                    // altrimenti dalla semimossa minima registrata.
                    int first = plyCount >= filter.getMinPly()
                            ? PackedFields.getStartPly(word) : PackedFields.getMinPly(word);
                    // A game can appear under several matching keys, so only the earliest ply is
                    // kept. For example, a span from ply 20 and another from ply 12 leave 12. The
                    // swap flag follows whichever key set that ply.
                    if (matchPly[gameId] == UNSET || first < matchPly[gameId]) {
                        matchPly[gameId] = first;
                        swapped[gameId] = reversed;
                    }
                }
            }
        }
    }

    /** Numero di pezzi di un tipo, o di un gruppo di tipi, per il colore indicato. */
    private static int countPieces(long material, int side, int typeIndex) {
        // Indexes inside PIECE_TYPES count a single type, COMBINED_INDEX adds types 3 and 4, and
        // any other index counts every type for that side.
        if (typeIndex < MaterialSignature.PIECE_TYPES.length) {
            return MaterialSignature.countOf(material, side, MaterialSignature.PIECE_TYPES[typeIndex]);
        }
        if (typeIndex == SearchCriteria.MaterialFilter.COMBINED_INDEX) {
            return MaterialSignature.countOf(material, side, 3)
                    + MaterialSignature.countOf(material, side, 4);
        }
        int total = 0;
        for (int type : MaterialSignature.PIECE_TYPES) {
            total += MaterialSignature.countOf(material, side, type);
        }
        return total;
    }

    /** Verifica i contatori per colore e il colore delle case degli alfieri. */
    static boolean matchesMaterial(long material, SearchCriteria.MaterialFilter filter) {
        // Every type index must satisfy three ranges: white's count, black's count and their
        // difference. For example, 2 against 1 must fit both count ranges, and a difference of 1
        // must fit the difference range.
        for (int t = 0; t < SearchCriteria.MaterialFilter.TYPE_COUNT; t++) {
            int white = countPieces(material, 0, t);
            int black = countPieces(material, 1, t);
            if (!filter.getWhiteRanges()[t].contains(white)
                    || !filter.getBlackRanges()[t].contains(black)
                    || !filter.getDifferenceRanges()[t].contains(white - black)) {
                return false;
            }
        }
        if (filter.getColorRelation() == SearchCriteria.ColorRelation.ANY) {
            return true;
        }
        // Richiesta sui colori: vale solo con un alfiere per entrambe le parti.
        if (MaterialSignature.countOf(material, 0, 3) != 1
                || MaterialSignature.countOf(material, 1, 3) != 1) {
            return false;
        }
        // The relation compares what each side's single bishop answers to hasBishopOnColor with
        // true. SAME needs equal answers and any other relation needs different ones.
        boolean sameColor = MaterialSignature.hasBishopOnColor(material, 0, true)
                == MaterialSignature.hasBishopOnColor(material, 1, true);
        return filter.getColorRelation() == SearchCriteria.ColorRelation.SAME
                ? sameColor : !sameColor;
    }

    /** Semimossa della prima corrispondenza alla posizione da {@code minPly}, o -1. */
    public static int findPly(NameNormalizer norm, int gameId, long positionKey, int minPly)
            throws IOException {
        try (NameNormalizer.MoveReadSession session = norm.openMoveSession()) {
            // Opens its own session and gives no upper ply limit. Integer.MAX_VALUE makes the
            // replay run to the end of the game.
            return findPlyWithin(norm, session, gameId, positionKey, minPly, Integer.MAX_VALUE);
        }
    }

    private static int findPlyWithin(NameNormalizer norm, NameNormalizer.MoveReadSession session,
                                     int gameId, long positionKey, int minPly, int maxPly)
            throws IOException {
        // Starts from the game's own initial position, so games that begin from a set position are
        // replayed correctly.
        CompletePosition position = norm.loadPosition(gameId);
        // Ply 0 is the starting position itself and counts only when minPly allows it.
        if (minPly <= 0 && ZobristHash.hash(position) == positionKey) {
            return 0;
        }
        short[] compactMoves = session.readMoves(gameId);
        // After move i the position is at ply i + 1. The loop stops once that ply would pass
        // maxPly, so with maxPly 49 at most 49 moves are executed.
        for (int i = 0; i < compactMoves.length && i + 1 <= maxPly; i++) {
            Move move = CompactMove.decode(position, compactMoves[i]);
            // A move that cannot be decoded ends the replay with no match, because every later
            // position depends on it.
            if (move == null) {
                return -1;
            }
            Resolver.executeMove(position, move);
            // The hash is compared only from minPly onwards, and the first match wins, so the
            // earliest ply in the window is returned.
            if (i + 1 >= minPly && ZobristHash.hash(position) == positionKey) {
                return i + 1;
            }
        }
        return -1;
    }

    /** Criteri sulle intestazioni valutati partita per partita. */
    private static final class GameFilter {
        /**
         * Criteria that depend on names are turned once into boolean arrays indexed by player or
         * event id. Each game is then checked by array lookup. A null array means that criterion
         * is off.
         */
        private final GameHeaders headers;
        private final SearchCriteria criteria;
        private final boolean[] playerMatch;
        /** Giocatori che corrispondono all'avversario indicato. */
        private final boolean[] playerMatchReversed;
        private final boolean[] eventMatch;

        GameFilter(NameNormalizer norm, SearchCriteria criteria) {
            this.headers = norm.getHeaders();
            this.criteria = criteria;
            // Player and opponent names are trimmed before matching, while the event text is
            // passed through unchanged.
            this.playerMatch = criteria.getPlayer() == null || criteria.getPlayer().isBlank()
                    ? null : norm.matchingPlayers(criteria.getPlayer().trim(), criteria.getPlayerMode());
            // L'avversario conta solo se è indicato anche il giocatore.
            this.playerMatchReversed = playerMatch == null
                    || criteria.getOpponent() == null || criteria.getOpponent().isBlank()
                    ? null : norm.matchingPlayers(criteria.getOpponent().trim(),
                    criteria.getOpponentMode());
            this.eventMatch = criteria.getEvent() == null || criteria.getEvent().isBlank()
                    ? null : norm.matchingEvents(criteria.getEvent());
        }

        private boolean inEloRange(int elo) {
            // Elo 0 means missing and never satisfies a bound. A null bound is open.
            return elo != 0
                    && (criteria.getMinElo() == null || elo >= criteria.getMinElo())
                    && (criteria.getMaxElo() == null || elo <= criteria.getMaxElo());
        }

        boolean matches(int g) {
            // The criteria are checked in order, and the first one that fails rejects the game.
            GameHeaders h = headers;
            if (playerMatch != null) {
                boolean safeWhite = playerMatch[h.getWhite(g)];
                boolean senseBlack = playerMatch[h.getBlack(g)];
                boolean match;
                if (playerMatchReversed != null) {
                    // With an opponent, WHITE means the player had White and the opponent Black,
                    // BLACK means the reverse, and ANY accepts either arrangement.
                    boolean reverseWhite = safeWhite
                            && playerMatchReversed[h.getBlack(g)];
                    boolean reverseBlack = senseBlack
                            && playerMatchReversed[h.getWhite(g)];
                    match = switch (criteria.getColor()) {
                        case WHITE -> reverseWhite;
                        case BLACK -> reverseBlack;
                        case ANY -> reverseWhite || reverseBlack;
                    };
                } else {
                    match = switch (criteria.getColor()) {
                        case WHITE -> safeWhite;
                        case BLACK -> senseBlack;
                        case ANY -> safeWhite || senseBlack;
                    };
                }
                if (!match) {
                    return false;
                }
            }
            if (criteria.getMinElo() != null || criteria.getMaxElo() != null) {
                // AVERAGE uses averageElo, which is 0 when either Elo is missing, so such games
                // fail. BOTH needs both players in range, and any other scope needs at least one.
                if (criteria.getEloScope() == SearchCriteria.EloScope.AVERAGE) {
                    if (!inEloRange(GameList.averageElo(h, g))) {
                        return false;
                    }
                } else {
                    boolean okWhite = inEloRange(h.getWhiteElo(g));
                    boolean okBlack = inEloRange(h.getBlackElo(g));
                    if (criteria.getEloScope() == SearchCriteria.EloScope.BOTH
                            ? !(okWhite && okBlack) : !(okWhite || okBlack)) {
                        return false;
                    }
                }
            }
            int date = h.getDate(g);
            // A date bound of 0 means unset, so the filter is active when either bound is
            // positive.
            if (criteria.getMinDate() > 0 || criteria.getMaxDate() > 0) {
                // Con filtro attivo una data mancante non può soddisfare i limiti.
                if (date == 0
                        || (criteria.getMinDate() > 0 && date < criteria.getMinDate())
                        || (criteria.getMaxDate() > 0 && date > criteria.getMaxDate())) {
                    return false;
                }
            }
            // A null result criterion accepts every result.
            if (criteria.getResult() != null && h.getResult(g) != criteria.getResult()) {
                return false;
            }
            int eco = h.getEco(g);
            // A negative ECO bound means unset. Once either bound is set, a game with no ECO (-1)
            // is rejected.
            if (criteria.getMinEco() >= 0 || criteria.getMaxEco() >= 0) {
                if (eco < 0
                        || (criteria.getMinEco() >= 0 && eco < criteria.getMinEco())
                        || (criteria.getMaxEco() >= 0 && eco > criteria.getMaxEco())) {
                    return false;
                }
            }
            // With an event filter active, a game with no event (-1) is rejected before the array
            // lookup, which also keeps the index in range.
            if (eventMatch != null && (h.getEvent(g) < 0 || !eventMatch[h.getEvent(g)])) {
                return false;
            }
            // Semimosse convertite in mosse, arrotondando per eccesso.
            int moves = (h.getMoves(g) + 1) / 2;
            // With 41 plies a game counts as 21 moves, and with 40 plies as 20. Null bounds are
            // open.
            return (criteria.getMinMoves() == null || moves >= criteria.getMinMoves())
                    && (criteria.getMaxMoves() == null || moves <= criteria.getMaxMoves());
        }
    }
}
