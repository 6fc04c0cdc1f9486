/*
 * Holds the Statistics page state: the loaded games, the open tab and a four-part filter
 * Selection. From these it derives a StatisticsResult that is cached until the games or the
 * selection change. Each single-filter setter builds a whole new Selection and goes through
 * setSelection(Selection), which, with setGames, is where the cache is cleared. The tab and the
 * selection go to the settings as five comma-separated enum names and are applied again only when
 * all five parse.
 */
package com.sytania;

import java.io.IOException;
import java.util.List;

/**
 * State of the Statistics page: the loaded games, the open tab and the four filter choices.
 *
 * <p>The tab and the filters are saved among the settings as enum names
 * ({@link #saveSettings} with {@link #toSettingsString()}) and restored by
 * {@link #restoreSettings}.</p>
 */
public final class StatisticsState {

    /** Tabs of the Statistics page. */
    public enum StatisticsTab { RESULTS, ERRORS, MANAGEMENT, ENDGAMES }

    /** Sources that can be chosen on the page, in this order. */
    public static final List<GameQueries.GameSource> SOURCES = List.of(
            GameQueries.GameSource.ALL, GameQueries.GameSource.OTB, GameQueries.GameSource.LICHESS, GameQueries.GameSource.CHESSCOM);

    /** Number of persisted fields ({@link #toSettingsString}). */
    private static final int FIELD_COUNT = 5;

    /**
     * Starts as an empty list, not null, so isAwaitingEmpty and the statistics work before any
     * load.
     */
    private List<GameRecord2> games = List.of();
    private StatisticsTab tab = StatisticsTab.RESULTS;
    private StatisticsCalc.Selection selection = StatisticsCalc.Selection.DEFAULT;

    /**
     * Null means stale, and getStatistics recomputes on the next read. The tab takes no part in
     * it, so setTab leaves the cache alone.
     */
    private StatisticsResult cachedResult;
    /** true while a load has been requested. */
    private boolean awaiting;

    public void setGames(List<GameRecord2> loaded) {
        // The list is stored as given.
        games = loaded;
        cachedResult = null;
    }

    /** Marks the wait for a load. */
    public void setAwaiting(boolean awaiting) {
        this.awaiting = awaiting;
    }

    /** True while a load is awaited and no game has been set yet. */
    public boolean isAwaitingEmpty() {
        // Both conditions are needed: a load requested while games are already shown is not an
        // empty wait, and having no games with no load requested is not a wait either.
        return awaiting && games.isEmpty();
    }

    public StatisticsTab getTab() {
        return tab;
    }

    public void setTab(StatisticsTab tab) {
        this.tab = tab;
    }

    /** Picks a source, keeping the other three filters. */
    public void setSource(GameQueries.GameSource source) {
        // Rebuilding the Selection from the current values sends the change through setSelection,
        // which drops the cached result; the three setters below work the same way.
        setSelection(new StatisticsCalc.Selection(source, selection.getSourceFilter(), selection.getColorFilter(), selection.getPeriodFilter()));
    }

    /** Picks a colour, keeping the other three filters. */
    public void setColor(GameQueries.SourceFilter color) {
        setSelection(new StatisticsCalc.Selection(selection.getSource(), color, selection.getColorFilter(), selection.getPeriodFilter()));
    }

    /** Picks a speed, keeping the other three filters. */
    public void setSpeed(GameQueries.ColorFilter speed) {
        setSelection(new StatisticsCalc.Selection(selection.getSource(), selection.getSourceFilter(), speed, selection.getPeriodFilter()));
    }

    /** Picks a period, keeping the other three filters. */
    public void setPeriod(GameQueries.PeriodFilter period) {
        setSelection(new StatisticsCalc.Selection(selection.getSource(), selection.getSourceFilter(), selection.getColorFilter(), period));
    }

    public StatisticsCalc.Selection getSelection() {
        return selection;
    }

    /** Replaces all four filter choices at once. */
    public void setSelection(StatisticsCalc.Selection selection) {
        this.selection = selection;
        cachedResult = null;
    }

    /** The tab and the filter choices as indices. */
    public int[] toIndexArray() {
        // The order is tab, source, colour, speed, period. The source is its position in SOURCES
        // rather than its ordinal, so OTB gives 1. A source missing from SOURCES gives -1.
        return new int[]{tab.ordinal(), SOURCES.indexOf(selection.getSource()), selection.getSourceFilter().ordinal(),
                selection.getColorFilter().ordinal(), selection.getPeriodFilter().ordinal()};
    }

    /** The statistics of the loaded games under the current filters, computed once per change. */
    public StatisticsResult getStatistics() {
        if (cachedResult == null) {
            // The third argument is always null here. The result is reused until setGames or
            // setSelection clears it.
            cachedResult = StatisticsCalc.compute(games, selection, null);
        }
        return cachedResult;
    }

    /** The games of the current statistics entries. */
    public List<GameRecord2> getFilteredGames() {
        // Goes through getStatistics, so it follows the current filters and recomputes when the
        // cache is stale.
        return getStatistics().getEntries().stream().map(StatisticsResult.ResultEntry::toRecord).toList();
    }

    /** The tab and the filter choices as one comma-separated line of enum names. */
    public String toSettingsString() {
        // Fields are written in the order restoreSettings reads them back by position: tab,
        // source, colour, speed, period.
        return String.join(",", tab.name(), selection.getSource().name(), selection.getSourceFilter().name(),
                selection.getColorFilter().name(), selection.getPeriodFilter().name());
    }

    /**
     * Restores the tab and the filters from a line written by {@link #toSettingsString}. A null
     * line, a wrong number of fields, an unknown enum name or a source outside {@link #SOURCES}
     * leaves the state unchanged.
     */
    public void restoreSettings(String state) {
        // A null line becomes zero fields and so fails the count check below.
        String[] parts = state == null ? new String[0] : state.split(",");
        // Exactly five fields are required. split drops trailing empty strings, so "A,B,C,D,"
        // yields four parts and is ignored.
        if (parts.length != FIELD_COUNT) {
            return;
        }
        try {
            // Each field is trimmed, so spaces around the commas are accepted. All fields are
            // parsed before anything is assigned, so a bad name in any position leaves the tab and
            // the selection as they were.
            StatisticsTab restoredTab = StatisticsTab.valueOf(parts[0].trim());
            StatisticsCalc.Selection restored = new StatisticsCalc.Selection(
                    GameQueries.GameSource.valueOf(parts[1].trim()),
                    GameQueries.SourceFilter.valueOf(parts[2].trim()),
                    GameQueries.ColorFilter.valueOf(parts[3].trim()),
                    GameQueries.PeriodFilter.valueOf(parts[4].trim()));
            // A valid GameSource that the page does not offer is rejected too, and the tab stays
            // unchanged as well.
            if (!SOURCES.contains(restored.getSource())) {
                return;
            }
            // The tab is assigned directly, while the selection goes through setSelection so that
            // the cached statistics are dropped.
            tab = restoredTab;
            setSelection(restored);
        } catch (IllegalArgumentException ignored) {
            // Dati salvati non riconosciuti: lo stato resta com'e'.
            if (Log.isDebugEnabled()) {
                Log.debug("Scelte della pagina Statistiche non valide nello stato: " + state);
            }
        }
    }

    /** Saves the tab and the filter choices among the settings. */
    public void saveSettings() {
        try {
            // A failure is only logged; the state in memory is kept either way.
            EventDispatcher.getInstance().dispatch(new SaveSettingTask("STATISTICS_VIEW", toSettingsString()));
        } catch (IOException failure) {
            if (Log.isWarnEnabled()) {
                Log.warn("Scelte della pagina Statistiche non salvate: " + failure);
            }
        }
    }

}
