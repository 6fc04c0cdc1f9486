/*
 * Texts of the opening positions dialog's figures: a position's name with the results of the book's
 * games from it (wins, draws, losses of the position's side), its draws and losses alone, the
 * repertoire's completion and mastery as percentages and the moves to review; an em dash where
 * there is nothing to show.
 */
package com.sytania;

/**
 * Testi dei conteggi delle posizioni di apertura.
 */
final class OpeningFormat {

    /** Nulla da mostrare. */
    static final String NONE = "\u2014";

    private OpeningFormat() {
    }

    /** Il nome con i risultati ("+3 =1 −2"); senza partite il nome solo, o la lineetta. */
    static String format(String name, long wins, long draws, long losses) {
        if (wins + draws + losses == 0) {
            return name.isEmpty() ? NONE : name;
        }
        String results = "+" + wins + " =" + draws + " \u2212" + losses;
        return name.isEmpty() ? results : name + " (" + results + ")";
    }

    /** Patte e sconfitte ("=1 −2"). */
    static String formatPair(long draws, long losses) {
        return draws + losses == 0 ? NONE : "=" + draws + " \u2212" + losses;
    }

    static String formatToReview(OpeningStats stats) {
        return stats.getToReview() == 0 ? NONE : String.valueOf(stats.getToReview());
    }

    static String formatMastery(OpeningStats stats) {
        return OpeningStats.percentText(stats.masteryFraction() * 100, 0);
    }

    static String formatCompletion(OpeningStats stats) {
        return OpeningStats.percentText(stats.completionFraction() * 100, 0);
    }
}
