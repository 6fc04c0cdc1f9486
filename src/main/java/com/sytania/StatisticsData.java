/*
 * Describes what the statistics page shows for a StatisticsResult, as plain data that
 * OwnGamesStatisticsPane turns into controls: the coverage card (how many of the games are
 * analysed), the notes, and the sections of each tab. RESULTS counts the outcomes (overall, by
 * colour, speed and rating difference, games per month); ERRORS, MANAGEMENT and ENDGAMES use the
 * review figures of the analysed games (accuracy by phase, mistakes and blunders, winning
 * positions not converted, games that reached the endgame). Result bars hold percentages that
 * add up to 100.
 */
package com.sytania;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

/**
 * Contenuto della pagina Statistiche.
 */
public final class StatisticsData {

    /** Differenze di Elo (avversario meno giocatore) che separano le fasce. */
    private static final int[] RATING_BANDS = {-200, -50, 50, 200};
    /**
     * The index of each phase is passed to accuracyIn, and its name completes the
     * STATISTICS_PHASE_ message key. The order therefore has to match the phase indices that
     * accuracyIn expects.
     */
    private static final String[] PHASES = {"OPENING", "MIDDLEGAME", "ENDGAME"};
    /**
     * Labels each chart column with the two-digit month and two-digit year, separated by a slash.
     */
    private static final DateTimeFormatter MONTH = DateTimeFormatter.ofPattern("MM/yy");

    /** Dati della scheda di copertura. */
    public record CoverageData(String number, String detail, String analyzed, boolean complete, String remainder,
            double progress) {
    }

    /** Una sezione: titolo, nota, blocchi; le sezioni a mezza larghezza consecutive stanno affiancate. */
    public record SectionData(String title, String note, List<BlockData> blocks, boolean isHalfWidth) {
    }

    /** Un blocco di una sezione. */
    public sealed interface BlockData permits TilesData, TableData, GamesTableData, PercentData, LegendData,
            ChartData, TextBlockData {
    }

    /**
     * Built only through tile(), which always leaves the caption empty.
     */
    public record TileData(String label, String value, String caption) {
    }

    public record TilesData(List<TileData> tiles) implements BlockData {
    }

    /** Tabella: intestazioni e righe con una cella per intestazione. */
    public record TableData(List<String> headers, List<List<CellData>> rows) implements BlockData {
    }

    /** Partite con il massimo raggiunto e la mossa in cui il vantaggio è andato perso. */
    public record GamesTableData(List<GameRecord2> games, List<String> maximumValues, List<String> lostAtValues)
            implements BlockData {
    }

    /**
     * Wraps the outcome bar that summary places between its tiles and its legend.
     */
    public record PercentData(BarData bar) implements BlockData {
    }

    public record LegendData(List<String> labels) implements BlockData {
    }

    /**
     * The value is the number of filtered games dated in that month.
     */
    public record ChartColumnData(String label, int value) {
    }

    public record ChartData(List<ChartColumnData> columns) implements BlockData {
    }

    public record TextBlockData(String text) implements BlockData {
    }

    /** Una cella di tabella. */
    public sealed interface CellData permits TextCellData, BarData, MeterData, NoteBlock {
    }

    /** Aspetto di una cella di testo. */
    public enum CellKind { LABEL, VALUE }

    /**
     * The first cell of a table row is LABEL; the figures after it are VALUE.
     */
    public record TextCellData(String text, CellKind kind) implements CellData {
    }

    /** Barra di vinte, patte e perse in percentuale. */
    public record BarData(int won, int drawn, int lost) implements CellData {
    }

    /**
     * The mean accuracy of a phase on a 0 to 100 scale. It is 0 when no game has a figure for that
     * phase.
     */
    public record MeterData(double percent) implements CellData {
    }

    public record NoteBlock(String text) implements CellData {
    }

    private StatisticsData() {
    }

    /**
     * The message key comes from the enum constant's name, so renaming a tab constant changes
     * which text is looked up.
     */
    public static String tabLabel(StatisticsState.StatisticsTab tab) {
        return Messages.get("STATISTICS_TAB_" + tab.name());
    }

    /** Una percentuale di una barra. */
    public static String formatCount(int percent) {
        // Only appends a percent sign; the number is not localized.
        return percent + "%";
    }

    /**
     * Takes the three bar percentages as they are, so the tooltip shows the same rounded figures
     * as the bar.
     */
    public static String barTooltip(BarData bar) {
        return Messages.getWithParams("STATISTICS_BAR_TOOLTIP", Map.of("WON", formatCount(bar.won()),
                "DRAWN", formatCount(bar.drawn()), "LOST", formatCount(bar.lost())));
    }

    /** La copertura dell'analisi delle partite filtrate, {@code null} se non ce ne sono. */
    public static CoverageData coverageOf(StatisticsResult result) {
        // Returning null for zero games also guards the analyzed / games division below.
        int games = result.getEntries().size();
        if (games == 0) {
            return null;
        }
        // A game counts as analysed when its accuracy is not negative. For example, 40 games with
        // 30 analysed give complete false, a remainder of 10 and a progress of 0.75.
        int analyzed = analyzed(result).size();
        boolean complete = analyzed == games;
        return new CoverageData(TextFormat.groupThousands(games),
                Messages.get(games == 1 ? "COUNT_GAMES_ONE" : "COUNT_GAMES_MANY"),
                Messages.getWithParams("STATISTICS_COVERAGE_ANALYZED", Map.of("N", TextFormat.groupThousands(analyzed))),
                complete,
                complete ? "" : Messages.getWithParams("STATISTICS_COVERAGE_REMAINDER",
                        Map.of("N", TextFormat.groupThousands(games - analyzed))),
                (double) analyzed / games);
    }

    /** La nota in alto: c'è solo quando nessuna partita passa i filtri. */
    public static String topNoteText(StatisticsResult result) {
        // Only an empty result gets a note; any non-empty result gets the empty string.
        return result.getEntries().isEmpty() ? Messages.get("STATISTICS_NO_GAMES") : "";
    }

    /** La nota in basso: il caricamento in corso, oppure quali partite contano nella scheda. */
    public static String bottomNoteText(StatisticsState state) {
        // The loading note takes priority over the tab-based note.
        if (state.isAwaitingEmpty()) {
            return Messages.get("STATISTICS_LOADING");
        }
        // RESULTS counts every filtered game, while the other tabs use only analysed games. The
        // note therefore appears on those tabs whenever there is at least one game.
        return state.getTab() == StatisticsState.StatisticsTab.RESULTS || state.getStatistics().getEntries().isEmpty()
                ? "" : Messages.get("STATISTICS_ANALYZED_ONLY");
    }

    /** Le sezioni della scheda. */
    public static List<SectionData> sectionsFor(StatisticsResult result, StatisticsState.StatisticsTab tab) {
        // No tab gets sections for an empty result; the top note covers that case.
        if (result.getEntries().isEmpty()) {
            return List.of();
        }
        // A switch expression over the enum must cover every constant, so adding a tab does not
        // compile until it gets a case here.
        return switch (tab) {
            case RESULTS -> resultSections(result);
            case ERRORS -> errorSections(analyzed(result));
            case MANAGEMENT -> managementSections(analyzed(result));
            case ENDGAMES -> endgameSections(analyzed(result));
        };
    }

    /**
     * Recomputed on each call. Games with negative accuracy count as not analysed and are left
     * out.
     */
    private static List<StatisticsResult.ResultEntry> analyzed(StatisticsResult result) {
        return result.getEntries().stream().filter(entry -> entry.game().getAccuracy() >= 0).toList();
    }

    private static List<SectionData> resultSections(StatisticsResult result) {
        List<StatisticsResult.ResultEntry> entries = result.getEntries();
        List<SectionData> sections = new ArrayList<>();
        // A null games key makes the first tile use the plain STATISTICS_GAMES label.
        sections.add(section("STATISTICS_RESULTS_SUMMARY", false, summary(entries, null)));

        List<List<CellData>> colors = new ArrayList<>();
        // addRow drops a colour with no counted outcome, so this table can have one row or none.
        addRow(colors, Messages.get("OWN_GAMES_COLOR_WHITE"), entries, entry -> GameQueries.SourceFilter.WHITE.matches(entry.game()));
        addRow(colors, Messages.get("OWN_GAMES_COLOR_BLACK"), entries, entry -> GameQueries.SourceFilter.BLACK.matches(entry.game()));
        sections.add(section("STATISTICS_BY_COLOR", true, resultTable("STATISTICS_COLOR", colors)));

        List<List<CellData>> speeds = new ArrayList<>();
        // The labels are looked up by the filter's ordinal, so the array must follow the enum's
        // order. The slot for ANY is never read here.
        String[] speedLabels = FilterOptions.speedFilterOptions();
        for (GameQueries.ColorFilter speed : GameQueries.ColorFilter.values()) {
            if (speed != GameQueries.ColorFilter.ANY) {
                addRow(speeds, speedLabels[speed.ordinal()], entries, entry -> speed.matches(entry.game()));
            }
        }
        // The speed section is added only when at least one speed has games with a known outcome.
        if (!speeds.isEmpty()) {
            sections.add(section("STATISTICS_BY_SPEED", true, resultTable("STATISTICS_SPEED", speeds)));
        }

        List<List<CellData>> ratings = new ArrayList<>();
        // The loop runs one step past the last boundary, giving five bands, 0 to 4, with keys
        // STATISTICS_RATING_0 to STATISTICS_RATING_4. Games whose band is -1 because an Elo is
        // missing fall in no row.
        for (int band = 0; band <= RATING_BANDS.length; band++) {
            int index = band;
            addRow(ratings, Messages.get("STATISTICS_RATING_" + band), entries, entry -> ratingBand(entry.game()) == index);
        }
        if (!ratings.isEmpty()) {
            sections.add(section("STATISTICS_BY_RATING", false, resultTable("STATISTICS_RATING", ratings)));
        }

        List<ChartColumnData> months = new ArrayList<>();
        // Steps back to the first day of the month eleven months before the result's day, so the
        // twelve columns end with that day's month.
        LocalDate first = result.getDay().withDayOfMonth(1).minusMonths(11);
        for (int i = 0; i < 12; i++) {
            LocalDate month = first.plusMonths(i);
            // The key is year times 100 plus month. A game counts in that month when its date
            // value with the last two digits dropped equals the key. Games outside these twelve
            // months are not shown, and games with unknown outcomes still count.
            int key = month.getYear() * 100 + month.getMonthValue();
            months.add(new ChartColumnData(MONTH.format(month),
                    (int) entries.stream().filter(entry -> entry.game().getDate() / 100 == key).count()));
        }
        sections.add(section("STATISTICS_BY_MONTH", false, new ChartData(months)));
        return sections;
    }

    /**
     * Receives only analysed games. With none, the tab shows a single text section instead of
     * tiles and table.
     */
    private static List<SectionData> errorSections(List<StatisticsResult.ResultEntry> analyzed) {
        if (analyzed.isEmpty()) {
            return List.of(section("STATISTICS_ERRORS_SUMMARY", false, new TextBlockData(Messages.get("STATISTICS_NONE_ANALYZED"))));
        }
        // These are per-game means of mistakes and blunders over the analysed games, shown with
        // one decimal. The list is non-empty here, so orElse(0) is not reached.
        double mistakes = analyzed.stream().mapToInt(entry -> entry.game().getStatistics().mistakes()).average().orElse(0);
        double blunders = analyzed.stream().mapToInt(entry -> entry.game().getStatistics().blunders()).average().orElse(0);
        TilesData tiles = new TilesData(List.of(
                tile("STATISTICS_ANALYZED_GAMES", TextFormat.groupThousands(analyzed.size())),
                tile("STATISTICS_ACCURACY", average(analyzed, entry -> entry.game().getAccuracy())),
                tile("STATISTICS_MISTAKES", TextFormat.formatLocalized(mistakes, 1)),
                tile("STATISTICS_BLUNDERS", TextFormat.formatLocalized(blunders, 1))));
        List<List<CellData>> rows = new ArrayList<>();
        for (int phase = 0; phase < PHASES.length; phase++) {
            int index = phase;
            // Negative figures mean the game has no accuracy for that phase and are dropped. The
            // Games column therefore counts only games with a figure, and a phase with none shows
            // the empty value and a zero meter.
            List<Integer> values = analyzed.stream().map(entry -> entry.game().getStatistics().accuracyIn(index))
                    .filter(value -> value >= 0).toList();
            double mean = values.stream().mapToInt(Integer::intValue).average().orElse(0);
            // The four cells follow the four headers below; the last header is empty because that
            // column holds the meter.
            rows.add(List.of(new TextCellData(Messages.get("STATISTICS_PHASE_" + PHASES[phase]), CellKind.LABEL),
                    new TextCellData(TextFormat.groupThousands(values.size()), CellKind.VALUE),
                    new TextCellData(values.isEmpty() ? ValueText.EMPTY_VALUE : Math.round(mean) + "%", CellKind.VALUE),
                    new MeterData(mean)));
        }
        return List.of(section("STATISTICS_ERRORS_SUMMARY", false, tiles),
                section("STATISTICS_BY_PHASE", false, new TableData(List.of(Messages.get("STATISTICS_PHASE"),
                        Messages.get("STATISTICS_GAMES"), Messages.get("STATISTICS_ACCURACY"), ""), rows)));
    }

    private static List<SectionData> managementSections(List<StatisticsResult.ResultEntry> analyzed) {
        // Games whose best reached value is at least GameStatistics.WINNING. The summary counts
        // their final outcomes.
        List<StatisticsResult.ResultEntry> winning = analyzed.stream()
                .filter(entry -> entry.game().getStatistics().maximum() >= GameStatistics.WINNING).toList();
        // The explicit parameter type is needed so that reversed() can be applied to the
        // comparator. The sort puts the highest maximum first.
        List<GameRecord2> lost = analyzed.stream().map(StatisticsResult.ResultEntry::game)
                .filter(game -> game.getStatistics().getGroup() == GameStatistics.Group.ADVANTAGE_LOST)
                .sorted(Comparator.comparingInt((GameRecord2 game) -> game.getStatistics().maximum()).reversed())
                .toList();
        // The three lists of GamesTableData are parallel: element i of each describes the same
        // game, in the sorted order.
        BlockData games = lost.isEmpty() ? new TextBlockData(Messages.get("STATISTICS_NONE_LOST"))
                : new GamesTableData(lost,
                        lost.stream().map(game -> game.getStatistics().maximum() + "%").toList(),
                        lost.stream().map(game -> Messages.getWithParams("STATISTICS_MOVE",
                                Map.of("N", String.valueOf(game.getStatistics().lostAt())))).toList());
        return List.of(section("STATISTICS_WINNING", false, summary(winning, "STATISTICS_WINNING_GAMES")),
                section("STATISTICS_GROUP_ADVANTAGE_LOST", false, games));
    }

    private static List<SectionData> endgameSections(List<StatisticsResult.ResultEntry> analyzed) {
        // Only games with a non-negative endgame accuracy are treated as having reached the
        // endgame.
        List<StatisticsResult.ResultEntry> endgames = analyzed.stream()
                .filter(entry -> entry.game().getStatistics().endgameAccuracy() >= 0).toList();
        if (endgames.isEmpty()) {
            return List.of(section("STATISTICS_ENDGAMES", false, new TextBlockData(Messages.get("STATISTICS_NONE_ENDGAMES"))));
        }
        List<List<CellData>> colors = new ArrayList<>();
        addRow(colors, Messages.get("OWN_GAMES_COLOR_WHITE"), endgames, entry -> GameQueries.SourceFilter.WHITE.matches(entry.game()));
        addRow(colors, Messages.get("OWN_GAMES_COLOR_BLACK"), endgames, entry -> GameQueries.SourceFilter.BLACK.matches(entry.game()));
        // The last two sections are half-width and consecutive, so they sit side by side.
        return List.of(section("STATISTICS_ENDGAMES", false, summary(endgames, "STATISTICS_ENDGAME_GAMES")),
                section("STATISTICS_ENDGAME_ACCURACY", true, new TilesData(List.of(tile("STATISTICS_ACCURACY",
                        average(endgames, entry -> entry.game().getStatistics().endgameAccuracy()))))),
                section("STATISTICS_BY_COLOR", true, resultTable("STATISTICS_COLOR", colors)));
    }

    /** Riquadri con partite, punteggio e barra degli esiti, con la legenda. */
    private static BlockData[] summary(List<StatisticsResult.ResultEntry> entries, String gamesKey) {
        // The games tile uses entries.size(), which includes unknown outcomes. The won, drawn and
        // lost tiles come from counts, which skip them, so they can add up to less than the games
        // tile.
        int[] counts = counts(entries);
        TilesData tiles = new TilesData(List.of(
                tile(gamesKey == null ? "STATISTICS_GAMES" : gamesKey, TextFormat.groupThousands(entries.size())),
                tile("STATISTICS_SCORE", score(counts)),
                tile("OWN_GAMES_FILTER_WON", TextFormat.groupThousands(counts[0])),
                tile("OWN_GAMES_FILTER_DRAWN", TextFormat.groupThousands(counts[1])),
                tile("OWN_GAMES_FILTER_LOST", TextFormat.groupThousands(counts[2]))));
        // Returned as an array so that it can go straight into section's varargs.
        return new BlockData[] {tiles, new PercentData(bar(counts)), new LegendData(List.of(
                Messages.get("OWN_GAMES_FILTER_WON"), Messages.get("OWN_GAMES_FILTER_DRAWN"),
                Messages.get("OWN_GAMES_FILTER_LOST")))};
    }

    private static TableData resultTable(String firstHeader, List<List<CellData>> rows) {
        return new TableData(List.of(Messages.get(firstHeader), Messages.get("STATISTICS_GAMES"),
                Messages.get("STATISTICS_RESULTS"), Messages.get("STATISTICS_SCORE")), rows);
    }

    /** Aggiunge la riga delle partite scelte, se ce ne sono. */
    private static void addRow(List<List<CellData>> rows, String label, List<StatisticsResult.ResultEntry> entries,
            Predicate<StatisticsResult.ResultEntry> filter) {
        // Unknown outcomes are not counted, so a group whose games all lack a known outcome adds
        // no row.
        int[] counts = counts(entries.stream().filter(filter).toList());
        int games = counts[0] + counts[1] + counts[2];
        if (games > 0) {
            rows.add(List.of(new TextCellData(label, CellKind.LABEL),
                    new TextCellData(TextFormat.groupThousands(games), CellKind.VALUE), bar(counts),
                    new TextCellData(score(counts), CellKind.VALUE)));
        }
    }

    /** La fascia della differenza di Elo, -1 se un Elo manca. */
    private static int ratingBand(GameRecord2 game) {
        // The user's own Elo is chosen by colour, with 0 meaning white. A null colour gives 0, so
        // the game gets band -1.
        int opponent = GameQueries.getElo(game);
        int own = game.getColor() == null ? 0 : game.getColor() == 0 ? game.getWhiteElo() : game.getBlackElo();
        if (opponent <= 0 || own <= 0) {
            return -1;
        }
        int band = 0;
        // The difference is counted up against each boundary, and a boundary value belongs to the
        // band above. For example, opponent 1650 against own 1600 is a difference of 50: it passes
        // -200, -50 and 50 but not 200, giving band 3. A difference of -300 gives band 0, and 250
        // gives band 4.
        while (band < RATING_BANDS.length && opponent - own >= RATING_BANDS[band]) {
            band++;
        }
        return band;
    }

    /** Vinte, patte, perse (gli esiti ignoti non contano). */
    private static int[] counts(List<StatisticsResult.ResultEntry> entries) {
        int[] counts = new int[3];
        for (StatisticsResult.ResultEntry entry : entries) {
            if (entry.outcome() != StatisticsCalc.UNKNOWN) {
                // The outcome is used directly as the index, which relies on WON, DRAWN and LOST
                // being 0, 1 and 2 in StatisticsCalc.
                counts[entry.outcome()]++;
            }
        }
        return counts;
    }

    private static BarData bar(int[] counts) {
        int games = counts[0] + counts[1] + counts[2];
        if (games == 0) {
            return new BarData(0, 0, 0);
        }
        // Won and drawn are rounded separately, and lost takes the remainder so the three parts
        // total 100. For example, counts 1, 1, 1 give 33, 33 and 34.
        int won = Math.round(100f * counts[0] / games);
        int drawn = Math.round(100f * counts[1] / games);
        return new BarData(won, drawn, 100 - won - drawn);
    }

    /** Il punteggio: vinte più metà delle patte, in percentuale. */
    private static String score(int[] counts) {
        int games = counts[0] + counts[1] + counts[2];
        // Passes a fraction to percentOrDash. For example, 3 won, 2 drawn and 1 lost give (3 + 1)
        // / 6, about 0.667; with no known outcome the text is the empty value.
        return games == 0 ? ValueText.EMPTY_VALUE : ValueText.percentOrDash((counts[0] + counts[1] / 2.0) / games);
    }

    private static String average(List<StatisticsResult.ResultEntry> entries,
            ToIntFunction<StatisticsResult.ResultEntry> value) {
        // Negative values mean no figure and are dropped. The mean of the rest is rounded to a
        // whole percent, and the empty value is shown when none remain.
        List<Integer> values = entries.stream().map(value::applyAsInt).filter(v -> v >= 0).toList();
        return values.isEmpty() ? ValueText.EMPTY_VALUE
                : Math.round(values.stream().mapToInt(Integer::intValue).average().orElse(0)) + "%";
    }

    /**
     * The caption is always empty.
     */
    private static TileData tile(String labelKey, String value) {
        return new TileData(Messages.get(labelKey), value, "");
    }

    /**
     * The note is always empty. The half flag decides whether the section can sit beside its
     * neighbour.
     */
    private static SectionData section(String titleKey, boolean half, BlockData... blocks) {
        return new SectionData(Messages.get(titleKey), "", List.of(blocks), half);
    }
}
