/*
 * Updates a rating after a single game with Glicko-2. updateRating moves the rating and the
 * time-grown deviation onto the internal scale. It then computes the expected score against an
 * opponent with a fixed deviation, asks solveVolatility for the new volatility, and derives the
 * new deviation and rating before scaling back. Nothing is stored in the class; each call returns
 * a RatingState stamped with the game time, which the next call uses to grow the deviation.
 */
package com.sytania;

import it.ghero.commons.Validate;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.function.DoubleUnaryOperator;

/**
 * Calcolo del rating con il modello <em>Glicko-2</em>, che tiene conto di forza, deviazione
 * e volatilita'. La classe e' priva di stato: dato il {@link RatingState} corrente ne
 * restituisce uno nuovo.
 */
public final class RatingCalculator {

    /**
     * Rating iniziale, centro della scala
     */
    public static final double DEFAULT_RATING = 1500.0;

    /**
     * Deviazione massima
     */
    public static final double MAX_DEVIATION = 500.0;

    /**
     * Deviazione minima
     */
    public static final double MIN_DEVIATION = 45.0;

    /**
     * Volatilita' iniziale
     */
    public static final double DEFAULT_VOLATILITY = 0.09;

    /**
     * Soglia di deviazione alta
     */
    public static final double HIGH_DEVIATION_THRESHOLD = 110.0;

    /**
     * Soglia di deviazione bassa
     */
    public static final double LOW_DEVIATION_THRESHOLD = 75.0;

    // Vincolo sulla variazione della volatilita' (tau) e passo della ricerca dell'estremo
    // inferiore nel calcolo della nuova volatilita'
    private static final double TAU = 0.75;

    // Crescita, per ogni giorno di inattivita', della varianza della forza
    private static final double DEVIATION_GROWTH_RATE = 0.214360;

    // Fattore di conversione tra la scala del rating e quella interna di Glicko-2
    private static final double GLICKO_SCALE = 173.7178;

    // Soglia di convergenza nel calcolo della nuova volatilita'
    private static final double CONVERGENCE_EPSILON = 1.0e-6;

    /**
     * Private so that the class is used only through its static methods.
     */
    private RatingCalculator() {
    }

    /**
     * Calcola il nuovo stato di rating dopo una sola partita.
     *
     * @param current stato di rating corrente del profilo
     * @param opponentRating valutazione dell'avversario
     * @param won true se il profilo ha vinto, false altrimenti
     * @param now momento della partita, usato per misurare l'inattivita'
     * @return il nuovo stato
     */
    public static RatingState updateRating( RatingState current, int opponentRating, boolean won, LocalDateTime now ) {
        Validate.notNull(current);
        Validate.notNull(now);

        // Valori sulla scala interna del modello
        double mu = ( current.getRating() - DEFAULT_RATING ) / GLICKO_SCALE;
        double phi = deviationAt( current, now ) / GLICKO_SCALE;
        double sigma = current.getVolatility();
        double muOpponent = ( opponentRating - DEFAULT_RATING ) / GLICKO_SCALE;
        // Deviazione fissa dell'avversario, sulla scala interna
        double phiOpponent = 0.43173468694630024;

        double score = ( won ? 1.0 : 0.0 );
        // With phiOpponent ≈ 0.4317, 3·0.1864/π² ≈ 0.0567, so g ≈ 1/√1.0567 ≈ 0.973.
        double g = 1.0 / Math.sqrt(1.0 + 3.0 * phiOpponent * phiOpponent / (Math.PI * Math.PI));
        // Equal ratings give mu − muOpponent = 0 and an expected score of 0.5; a stronger profile
        // raises it toward 1.
        double expected = 1.0 / ( 1.0 + Math.exp(-g * (mu - muOpponent)) );
        // At expected 0.5, v = 1/(0.946·0.25) ≈ 4.23. v grows as expected moves toward 0 or 1.
        double v = 1.0 / ( g * g * expected * (1.0 - expected) );
        // Equal ratings and a win give delta ≈ 4.23·0.973·0.5 ≈ 2.06; a loss gives the same size
        // with a negative sign.
        double delta = v * g * (score - expected);

        // Aggiornamento della volatilita'
        sigma = solveVolatility(phi, sigma, v, delta);

        // Aggiornamento della deviazione e della forza
        double phiStar = Math.sqrt(phi * phi + sigma * sigma);
        double newPhi = 1.0 / Math.sqrt(1.0 / (phiStar * phiStar) + 1.0 / v);
        double newRating = ( mu + newPhi * newPhi * g * (score - expected) ) * GLICKO_SCALE + DEFAULT_RATING;

        // Una vittoria non abbassa il rating e una sconfitta non lo alza
        if ( won ? newRating < current.getRating() : newRating > current.getRating() ) {
            newRating = current.getRating();
        }

        // Math.clamp keeps the deviation in [45, 500], so it never drops below MIN_DEVIATION
        // however many games are played.
        double newDeviation = Math.clamp(newPhi * GLICKO_SCALE, MIN_DEVIATION, MAX_DEVIATION);

        // The new state is stamped with now, so the next deviationAt measures inactivity from this
        // game.
        return new RatingState( newRating, newDeviation, sigma, now );
    }

    /**
     * Calcola la deviazione del profilo nel momento indicato, aumentata in base ai giorni
     * trascorsi dall'ultimo aggiornamento e limitata a {@link #MAX_DEVIATION}.
     *
     * @param state stato di rating del profilo
     * @param now momento della partita
     * @return la deviazione effettiva
     */
    static double deviationAt( RatingState state, LocalDateTime now ) {
        if ( state.getLastUpdate() == null || !now.isAfter( state.getLastUpdate() ) ) {
            // nessun aggiornamento precedente o momento non successivo: deviazione invariata
            return state.getDeviation();
        }
        // Fractional days from milliseconds: 36 hours give 1.5.
        double days = (double) Duration.between(state.getLastUpdate(), now).toMillis()
                / Duration.ofDays(1).toMillis();
        double stateDeviation = state.getDeviation() / GLICKO_SCALE;
        // The variance grows linearly with days·DEVIATION_GROWTH_RATE·σ². Example: deviation 45
        // (≈0.259 internal), σ 0.09 and 10 days give 0.0671 + 0.0174 = 0.0845, √ ≈ 0.2906, which
        // is about 50.5 points.
        double inflatedDeviation = Math.sqrt(stateDeviation * stateDeviation
                + days * DEVIATION_GROWTH_RATE * state.getVolatility() * state.getVolatility());
        // The cap means long inactivity can never give more than MAX_DEVIATION.
        return Math.min(inflatedDeviation * GLICKO_SCALE, MAX_DEVIATION);
    }

    /**
     * Calcola la nuova volatilita' con il metodo iterativo di Glicko-2.
     *
     * @param phi deviazione corrente
     * @param sigma volatilita' corrente del profilo
     * @param v varianza della stima
     * @param delta miglioramento stimato
     * @return nuovo sigma
     */
    private static double solveVolatility( double phi, double sigma, double v, double delta ) {
        // The search works on ln σ²; uperone starts at the current value, and initialLog keeps it
        // for the penalty term of f.
        double uperone = Math.log(sigma * sigma);
        double initialLog = uperone;
        double phiquad = phi * phi;
        double deltaquad = delta * delta;

        // This is the Glicko-2 volatility function with TAU as tau; its second term
        // pulls the root back toward the current log variance.
        DoubleUnaryOperator f = x -> {
            double ex = Math.exp(x);
            double denom = phiquad + v + ex;
            return ex * (deltaquad - phiquad - v - ex) / (2.0 * denom * denom)
                    - (x - initialLog) / (TAU * TAU);
        };

        double lowerone;
        // When δ² > φ² + v, the lower bracket is ln(δ² − φ² − v). Otherwise the code steps down by
        // 0.75 until f is no longer negative.
        if ( deltaquad > phiquad + v ) {
            lowerone = Math.log(deltaquad - phiquad - v);
        } else {
            int k = 1;
            while ( f.applyAsDouble(uperone - k * TAU) < 0.0 ) {
                k++;
            }
            lowerone = uperone - k * TAU;
        }

        double valueUpperone = f.applyAsDouble(uperone);
        double valueLowerone = f.applyAsDouble(lowerone);

        // Regula falsi with halving. The secant gives midone; if f changes sign between midone and
        // lowerone, uperone takes the old lowerone. Otherwise uperone keeps its place but its
        // value is halved. The loop stops when the bracket is at most 1e-6 wide.
        while ( Math.abs(lowerone - uperone) > CONVERGENCE_EPSILON ) {
            double midone = uperone + (uperone - lowerone) * valueUpperone / (valueLowerone - valueUpperone);
            double valueMidone = f.applyAsDouble(midone);
            if ( valueMidone * valueLowerone <= 0.0 ) {
                uperone = lowerone;
                valueUpperone = valueLowerone;
            } else {
                valueUpperone = valueUpperone / 2.0;
            }
            lowerone = midone;
            valueLowerone = valueMidone;
        }

        // uperone holds ln σ², so exp(uperone/2) gives σ back.
        return Math.exp(uperone / 2.0);
    }

}
