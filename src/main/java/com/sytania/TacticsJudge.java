/*
 * The engine's judgement of a tactics move that is not the stored solution. GameScreenController
 * passes it from EngineAnalyzer to the Connector (JudgementEvent, SaveTask) and ExerciseGame
 * applies it.
 */
package com.sytania;

import java.util.Map;

/**
 * Giudizio di una mossa di tattica diversa dalla soluzione.
 */
public final class TacticsJudge {

    private TacticsJudge() {
    }

    /** Esito del giudizio. */
    public enum Verdict {
        ALTERNATIVE, MISTAKE
    }

    /** Punteggio di una mossa fra un limite inferiore e uno superiore (EngineLimits.isDecisive). */
    public record Score(int getLowerScore, int getUpperScore) {
    }

    /**
     * Testo con la mossa come parametro {@code MOVE}.
     */
    public static LocalizedText text(String key, String moveLabel) {
        return LocalizedText.of(key, Map.of("MOVE", moveLabel));
    }

    /** Giudizio con titolo, esito e spiegazione. */
    public static final class Judgement {

        private final LocalizedText headline;
        private final Verdict verdict;
        private final LocalizedText explanation;

        public Judgement(LocalizedText headline, Verdict verdict, LocalizedText explanation) {
            this.headline = headline;
            this.verdict = verdict;
            this.explanation = explanation;
        }

        public LocalizedText getHeadline() {
            return headline;
        }

        public Verdict getVerdict() {
            return verdict;
        }

        public LocalizedText getExplanation() {
            return explanation;
        }

        @Override
        public String toString() {
            return String.valueOf(verdict);
        }
    }
}
