/*
 * The accuracy band of an analysed own game, as the review sorts move accuracies
 * (WinPercent.accuracyBand, 0 the best): the own-games grid styles the accuracy cell by it.
 */
package com.sytania;

/**
 * Fascia dell'accuratezza di una partita.
 */
public final class MoveRefs {

    /** La fascia, 0 la migliore, e la classe di stile che la mostra. */
    public record MoveRef(int band) {

        public String styleClass() {
            return "accuracy-band-" + band;
        }
    }

    private MoveRefs() {
    }

    public static MoveRef create(double accuracy) {
        return new MoveRef(WinPercent.accuracyBand(accuracy));
    }
}
