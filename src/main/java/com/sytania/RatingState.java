/*
 * A tactics rating at one moment: rating, deviation and volatility, stamped with the time of the
 * attempt that produced it (null before the first). RatingCalculator turns one state into the next.
 */
package com.sytania;

import java.time.LocalDateTime;

/**
 * Stato del rating: forza, deviazione, volatilita' e momento dell'ultimo aggiornamento.
 */
public final class RatingState {

    private final double rating;
    private final double deviation;
    private final double volatility;
    private final LocalDateTime lastUpdate;

    public RatingState(double rating, double deviation, double volatility, LocalDateTime lastUpdate) {
        this.rating= rating;
        this.deviation= deviation;
        this.volatility= volatility;
        this.lastUpdate= lastUpdate;
    }

    public double getRating() {
        return rating;
    }

    public double getDeviation() {
        return deviation;
    }

    public double getVolatility() {
        return volatility;
    }

    public LocalDateTime getLastUpdate() {
        return lastUpdate;
    }
}
