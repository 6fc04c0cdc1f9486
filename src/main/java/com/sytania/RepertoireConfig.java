/*
 * The settings of one side's repertoire: the book its candidates and coverage come from (an
 * opening tree by name, or the Lichess explorer under AnalysisCache.EXPLORER_BOOK), the explorer's
 * filter and the coverage, the share of the book's games below which an opponent's reply needs no
 * answer.
 */
package com.sytania;

/**
 * Libro, filtro dell'explorer e copertura del repertorio di un lato.
 *
 * @param book il libro, {@code null} per l'albero predefinito
 * @param filter i filtri dell'explorer di Lichess
 * @param coverage la quota minima (in percentuale) delle risposte dell'avversario da preparare
 */
public record RepertoireConfig(String book, AnalysisOptions filter, int coverage) {

    public static final RepertoireConfig DEFAULT = new RepertoireConfig(null, AnalysisOptions.DEFAULT, 5);

    /** Copertura accettata: da 1 a 50 per cento. */
    public static boolean isValidCoverage(int coverage) {
        return coverage >= 1 && coverage <= 50;
    }
}
