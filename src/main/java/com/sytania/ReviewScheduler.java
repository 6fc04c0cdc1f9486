/*
 * Computes the next review state of a position from its previous ReviewCard, a four-level Rating
 * and the review date. review chooses one of three stability updates: first review, same-day
 * review, or review after at least one day. It then moves difficulty toward the rating, turns
 * stability into a whole-day interval and randomly spreads intervals of three days or more. All
 * tuning comes from the shared WEIGHTS table, and the only mutable input is the injected Random.
 * Nothing is stored: the caller must persist the returned card and pass it back on the next
 * review.
 */
package com.sytania;

import it.ghero.commons.Validate;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Random;

/**
 * Decide quando una posizione va rivista la prossima volta, calcolando
 * l'intervallo in giorni a partire dal grado {@link Rating} attribuito dall'utente.
 *
 * <p>Implementa il modello di memoria FSRS: ogni posizione tiene due variabili di memoria,
 * la <em>difficoltà</em> (quanto tende a risultare ostica) e la <em>stabilità</em> (da
 * quanti giorni il ricordo regge). La prossima ripetizione si pianifica quando il
 * <em>tasso di ricordo</em> — la probabilità di ricordare la mossa — scende al 90%.</p>
 *
 * <p>Ogni voto dell'utente aggiorna difficoltà e stabilità: un ricordo riuscito
 * allarga l'intervallo, uno fallito lo riprogramma presto. Il metodo è puro:
 * non salva nulla, restituisce solo la {@link ReviewCard} aggiornata.</p>
 */
public final class ReviewScheduler {

    /** Pesi del modello: i 17 parametri di base, i tre della stabilità a breve termine, l'esponente della forma. */
    private static final double[] WEIGHTS = {0.212, 1.2931, 2.3065, 8.2956, 6.4133, 0.8334,
            3.0194, 0.0010, 1.8722, 0.1666, 0.7960, 1.4835, 0.0614, 0.2629, 1.6483, 0.6014,
            1.8729, 0.5425, 0.0912, 0.0658, 0.1542};
    /** Grado di conservazione a cui si pianifica la scadenza della ripetizione successiva. */
    private static final double RETENTION = 0.90;
    /** Intervallo massimo: cento anni in giorni. */
    private static final int MAX_INTERVAL = 36500;
    /**
     * Stability is floored here because retrievability divides by it, and the short-term and
     * recall updates raise it to negative powers.
     */
    private static final double STABILITY_MINIMUM = 0.001;
    /**
     * clampDifficulty keeps difficulty within 1 to 10, so the term 11 − difficulty in
     * stabilityAfterRecall stays at least 1.
     */
    private static final double DIFFICULTY_MINIMUM = 1.0;
    private static final double DIFFICULTY_MAXIMUM = 10.0;
    /** Esponente negativo della curva dell'oblio, comune a tutto l'algoritmo. */
    private static final double DECAY = -WEIGHTS[20];
    /** Costante tarata cosicché a {@code t == s} il tasso di ricordo sia 90%, qualunque sia il decadimento. */
    private static final double FACTOR = Math.pow(0.9, 1.0 / DECAY) - 1.0;
    /** Fasce della variazione casuale dell'intervallo: inizio, fine e frazione aggiunta per ogni giorno nella fascia. */
    private static final double[][] FUZZ_RANGES = {{2.5, 7.0, 0.15}, {7.0, 20.0, 0.10}, {20.0, Double.POSITIVE_INFINITY, 0.05}};

    /**
     * The only instance state; fuzzInterval reads it for every interval of three days or more, so
     * a seeded Random makes the results repeatable.
     */
    private final Random generator;

    /**
     * An unseeded generator, so fuzzed intervals differ from run to run.
     */
    public ReviewScheduler() {
        this(new Random());
    }

    /**
     * @param generator sorgente della variazione casuale dell'intervallo
     */
    public ReviewScheduler(final Random generator) {
        Validate.notNull(generator);
        this.generator = generator;
    }

    /**
     * Calcola lo stato successivo di una posizione dopo una ripetizione fatta il
     * giorno {@code today}, tenendo conto dei giorni trascorsi dall'ultima ripetizione.
     *
     * @param previous stato attuale, anche quello di una posizione mai vista
     * @param rating voto espresso
     * @param today data della ripetizione appena fatta
     * @return nuovo stato con l'intervallo (in giorni) per la prossima ripetizione
     */
    public ReviewCard review(final ReviewCard previous, final Rating rating, final LocalDate today) {
        Validate.notNull(previous);
        Validate.notNull(rating);
        Validate.notNull(today);

        double stability;
        double difficulty;
        if (previous.isNew()) {
            /* Prima ripetizione: né stabilità né difficoltà portano memoria e il giudizio
            dell'utente le fonda da sole. */
            stability = initialStability(rating);
            // The rating alone sets the starting difficulty. GOOD gives 6.4133 − e^(0.8334·2) + 1
            // ≈ 2.12, while EASY gives about −4.77, which the clamp raises to 1.
            difficulty = clampDifficulty(initialDifficulty(rating));
        } else {
            // This counts calendar days between the two dates. A review dated before the last one
            // counts as zero days and so takes the same-day path.
            long elapsedDays = Math.max(0L, ChronoUnit.DAYS.between(previous.lastReview(), today));
            if (elapsedDays < 1L) {
                /* Ripasso nello stesso giorno: si usa la stabilità a breve termine. */
                stability = shortTermStability(previous.stability(), rating);
            } else {
                // This is the probability of recall at the moment of this review; it scales how
                // much a success raises stability and how much a lapse keeps.
                double recall = retrievability(previous.stability(), elapsedDays);
                double recalled = rating == Rating.AGAIN
                        ? stabilityAfterLapse(previous.difficulty(), previous.stability(), recall)
                        : stabilityAfterRecall(previous.difficulty(), previous.stability(), recall, rating);
                // The floor applies only on this path; the first-review and same-day updates apply
                // it themselves.
                stability = Math.max(recalled, STABILITY_MINIMUM);
            }
            // Difficulty changes on every review after the first, including same-day ones.
            difficulty = nextDifficulty(previous.difficulty(), rating);
        }
        // The interval in days also fixes the due date, which is today plus the interval.
        int interval = fuzzInterval(intervalFromStability(stability));
        // A lapse is counted only for AGAIN on a card already seen, so a first review rated AGAIN
        // adds none.
        int lapses = previous.lapses() + ((previous.isNew() || rating != Rating.AGAIN) ? 0 : 1);
        // The id is carried over, today becomes the last review, and reps grows on every review.
        return new ReviewCard(previous.id(), stability, difficulty, today, today.plusDays(interval),
                interval, previous.reps() + 1, lapses);
    }

    /** Il tasso di ricordo dopo {@code elapsedDays} giorni: 1 a zero giorni, poi decresce lungo la curva. */
    private static double retrievability(final double stability, final long elapsedDays) {
        // When elapsedDays equals stability the base is 1 + FACTOR and the result is exactly 0.9.
        // For example, stability 10 after 20 days gives (1 + 0.980·2)^−0.1542 ≈ 0.85.
        return Math.pow(1.0 + FACTOR * elapsedDays / stability, DECAY);
    }

    /** La stabilità del primo ripasso dipende solo dal primo voto dell'utente. */
    private static double initialStability(final Rating rating) {
        // The first four weights are indexed by rating value: AGAIN 0.212, HARD 1.2931, GOOD
        // 2.3065, EASY 8.2956 days.
        return Math.max(WEIGHTS[rating.value - 1], STABILITY_MINIMUM);
    }

    /**
     * Not clamped here, and it falls as the rating rises. review clamps it, but nextDifficulty
     * uses the raw EASY value as its anchor.
     */
    private static double initialDifficulty(final Rating rating) {
        return WEIGHTS[4] - Math.exp(WEIGHTS[5] * (rating.value - 1)) + 1.0;
    }

    private static double clampDifficulty(final double difficulty) {
        return Math.min(Math.max(difficulty, DIFFICULTY_MINIMUM), DIFFICULTY_MAXIMUM);
    }

    /** L'intervallo concesso: il tempo in cui la stabilità ha decaduto al tasso di ricordo scelto. */
    private static int intervalFromStability(final double stability) {
        // RETENTION equals the 0.9 that FACTOR is calibrated to, so the bracket equals FACTOR and
        // the interval is stability rounded. For example, 3.4 gives 3, and 0.2 gives 0, which is
        // raised to 1.
        long interval = Math.round(stability / FACTOR * (Math.pow(RETENTION, 1.0 / DECAY) - 1.0));
        return (int) Math.min(Math.max(interval, 1L), MAX_INTERVAL);
    }

    /**
     * Stabilità dopo un ripasso nello stesso giorno: scalata secondo il voto e ridotta
     * quanto più è già alta; un voto diverso da {@link Rating#AGAIN} non la fa scendere.
     */
    private static double shortTermStability(final double stability, final Rating rating) {
        // For AGAIN the first term is exp(0.5425·(−2 + 0.0912)) ≈ 0.355, and for GOOD it is
        // exp(0.5425·0.0912) ≈ 1.05. Both are then damped by stability^−0.0658, which shrinks the
        // factor as stability grows.
        double factor = Math.exp(WEIGHTS[17] * (rating.value - 3 + WEIGHTS[18])) * Math.pow(stability, -WEIGHTS[19]);
        // A rating other than AGAIN never lowers stability, even when a large stability pulls the
        // factor below 1.
        if (rating != Rating.AGAIN) {
            factor = Math.max(factor, 1.0);
        }
        return Math.max(stability * factor, STABILITY_MINIMUM);
    }

    /**
     * Stabilità dopo un ricordo riuscito: cresce di più quanto più bassa è la difficoltà,
     * la stabilità e il tasso di ricordo al momento del ripasso. Un voto {@link Rating#HARD}
     * o {@link Rating#EASY} applica il proprio fattore.
     */
    private static double stabilityAfterRecall(final double difficulty, final double stability,
            final double recallRate, final Rating rating) {
        // The gain term grows as difficulty, stability and recall fall. At recall 1 it is zero and
        // stability is unchanged, so a success never lowers stability. HARD scales the gain by
        // 0.6014 and EASY by 1.8729.
        double hardFactor = rating == Rating.HARD ? WEIGHTS[15] : 1.0;
        double easyFactor = rating == Rating.EASY ? WEIGHTS[16] : 1.0;
        return stability * (1.0 + Math.exp(WEIGHTS[8]) * (11.0 - difficulty) * Math.pow(stability, -WEIGHTS[9])
                * (Math.exp((1.0 - recallRate) * WEIGHTS[10]) - 1.0) * hardFactor * easyFactor);
    }

    /**
     * Stabilità dopo una dimenticanza (voto {@link Rating#AGAIN}): riprogramma presto ma non
     * azzera il ricordo, e non supera la stabilità precedente ridotta dal fattore a breve termine.
     */
    private static double stabilityAfterLapse(final double difficulty, final double stability,
            final double recallRate) {
        // The result grows with previous stability and with how far recall had dropped, and it
        // shrinks with difficulty.
        double recalled = WEIGHTS[11] * Math.pow(difficulty, -WEIGHTS[12])
                * (Math.pow(stability + 1.0, WEIGHTS[13]) - 1.0)
                * Math.exp((1.0 - recallRate) * WEIGHTS[14]);
        // The cap is the previous stability divided by exp(0.5425·0.0912) ≈ 1.05, so after a lapse
        // stability is at most about 95% of its old value.
        return Math.min(recalled, stability / Math.exp(WEIGHTS[17] * WEIGHTS[18]));
    }

    /**
     * Ogni ripetizione sposta la difficoltà verso il voto dato, tanto meno quanto più è già
     * vicina al massimo, e la riavvicina in parte alla difficoltà iniziale di {@link Rating#EASY}.
     */
    private static double nextDifficulty(final double difficulty, final Rating rating) {
        // Difficulty moves by (10 − d)·3.0194·(3 − v)/9. GOOD leaves it unchanged; from d = 5,
        // AGAIN adds about 3.35 and EASY subtracts about 1.68. The step shrinks as d nears 10.
        double pulled = difficulty + (10.0 - difficulty) * (-(WEIGHTS[6] * (rating.value - 3))) / 9.0;
        // The result blends 0.1% of the EASY starting difficulty with 99.9% of the moved value,
        // then clamps it to 1 to 10.
        return clampDifficulty(WEIGHTS[7] * initialDifficulty(Rating.EASY) + (1.0 - WEIGHTS[7]) * pulled);
    }

    /**
     * Sposta a caso l'intervallo entro una fascia che cresce con la sua durata.
     */
    private int fuzzInterval(final int interval) {
        // interval is an integer, so 1 and 2 come back unchanged.
        if (interval < 2.5) {
            /* Gli intervalli più brevi restano invariati. */
            return interval;
        }
        double fuzzRange = 1.0;
        for (double[] entry : FUZZ_RANGES) {
            // Each band adds its rate times the days of the interval inside it. For 10 days the
            // spread is 1 + 0.15·4.5 + 0.10·3 = 1.975.
            fuzzRange += entry[2] * Math.max(Math.min(interval, entry[1]) - entry[0], 0.0);
        }
        // For 10 days the bounds are max(2, round(8.025)) = 8 and round(11.975) = 12.
        long minimum = Math.max(2L, Math.round(interval - fuzzRange));
        long maximum = Math.min(Math.round(interval + fuzzRange), MAX_INTERVAL);
        // Keeps minimum from exceeding maximum when the MAX_INTERVAL cap lowers maximum.
        minimum = Math.min(minimum, maximum);
        // A uniform draw is scaled over maximum − minimum + 1 days starting at minimum, then
        // rounded and capped. For 10 days, [0, 1) maps onto [8, 13) before rounding.
        return (int) Math.min(Math.round(generator.nextDouble() * (maximum - minimum + 1L) + minimum), MAX_INTERVAL);
    }

    /**
     * Il grado attribuito da chi fa il ripasso: <em>AGAIN</em> (da rivedere),
     * <em>HARD</em> (ricordata con sforzo), <em>GOOD</em> (ricordata con serenità),
     * <em>EASY</em> (ricordata senza pensarci).
     */
    public enum Rating {

        AGAIN(1),
        HARD(2),
        GOOD(3),
        EASY(4);

        /**
         * This value, 1 to 4, indexes WEIGHTS in initialStability. Its offset from GOOD's 3 sets
         * the direction of the difficulty and same-day updates.
         */
        private final int value;

        private Rating(final int value) {
            this.value = value;
        }
    }
}
