/*
 * Computes the statistics page's result: the own games that pass the four filters of a Selection
 * (source, the user's colour, speed, period up to a given day), each with its outcome from the
 * user's side. StatisticsData turns the result into the figures of each tab; the own-games list
 * filters with the same Selection.
 */
package com.sytania;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Calcolo delle statistiche delle partite proprie.
 */
public final class StatisticsCalc {

    /** Esiti dal lato del giocatore. */
    public static final int WON = 0, DRAWN = 1, LOST = 2, UNKNOWN = -1;

    /** Le quattro scelte dei filtri. */
    public static final class Selection {

        /** Tutte le partite. */
        public static final Selection DEFAULT = new Selection(GameQueries.GameSource.ALL,
                GameQueries.SourceFilter.ANY, GameQueries.ColorFilter.ANY, GameQueries.PeriodFilter.ANY);

        private final GameQueries.GameSource source;
        private final GameQueries.SourceFilter sourceFilter;
        private final GameQueries.ColorFilter colorFilter;
        private final GameQueries.PeriodFilter periodFilter;

        public Selection(GameQueries.GameSource source, GameQueries.SourceFilter sourceFilter,
                GameQueries.ColorFilter colorFilter, GameQueries.PeriodFilter periodFilter) {
            this.source = source;
            this.sourceFilter = sourceFilter;
            this.colorFilter = colorFilter;
            this.periodFilter = periodFilter;
        }

        public GameQueries.GameSource getSource() {
            return source;
        }

        /** Il colore del giocatore. */
        public GameQueries.SourceFilter getSourceFilter() {
            return sourceFilter;
        }

        /** La cadenza. */
        public GameQueries.ColorFilter getColorFilter() {
            return colorFilter;
        }

        public GameQueries.PeriodFilter getPeriodFilter() {
            return periodFilter;
        }

        /** Vero se la partita passa i quattro filtri. */
        public boolean matches(GameRecord2 game, LocalDate today) {
            return source.matches(game) && sourceFilter.matches(game) && colorFilter.matches(game)
                    && periodFilter.matches(game, today);
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Selection selection && source == selection.source
                    && sourceFilter == selection.sourceFilter && colorFilter == selection.colorFilter
                    && periodFilter == selection.periodFilter;
        }

        @Override
        public int hashCode() {
            return Objects.hash(source, sourceFilter, colorFilter, periodFilter);
        }
    }

    private StatisticsCalc() {
    }

    /**
     * Le partite che passano i filtri, con il loro esito.
     *
     * @param today giorno a cui si riferisce il periodo, {@code null} per oggi
     */
    public static StatisticsResult compute(List<GameRecord2> games, Selection selection, LocalDate today) {
        LocalDate day = today == null ? LocalDate.now() : today;
        List<StatisticsResult.ResultEntry> entries = new ArrayList<>();
        for (GameRecord2 game : games) {
            if (selection.matches(game, day)) {
                entries.add(new StatisticsResult.ResultEntry(game, outcomeOf(game)));
            }
        }
        return new StatisticsResult(entries, day);
    }

    /** L'esito per il giocatore, {@link #UNKNOWN} senza colore o risultato. */
    public static int outcomeOf(GameRecord2 game) {
        if (game.getColor() == null || game.getResult() == 3) {
            return UNKNOWN;
        }
        if (game.getResult() == 2) {
            return DRAWN;
        }
        return game.getResult() == game.getColor() ? WON : LOST;
    }
}
