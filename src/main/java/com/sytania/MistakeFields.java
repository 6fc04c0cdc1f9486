/*
 * A row of the often-wrong moves list (the line up to the move, the errors made on it and the day
 * of the last one), and the texts of the repertoire test panel built from the test's start state.
 */
package com.sytania;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

/**
 * Una mossa sbagliata spesso, e i testi della verifica del repertorio.
 */
public interface MistakeFields {

    /** Le mosse (SAN) dalla radice, fino alla mossa sbagliata compresa. */
    List<String> getLine();

    int getErrors();

    /** Il giorno dell'ultimo errore, {@code null} se non noto. */
    LocalDate getLastError();

    /** Il titolo della verifica del lato. */
    static String title(Side side) {
        return Messages.getWithParams("REPERTOIRE_TEST_TITLE",
                Map.of("SIDE", Messages.get(side == Side.BLACK ? "COLOR_BLACK" : "COLOR_WHITE")));
    }

    static String hint() {
        return Messages.get("REPERTOIRE_TEST_NOTE");
    }

    /** Da dove parte la verifica: la posizione di apertura aperta o la posizione della linea. */
    static String hintFor(RepertoireTrainer.ReviewContext review) {
        if (review != null && review.getIndex() >= 0 && review.getIndex() < review.getEntries().size()) {
            return review.getEntries().get(review.getIndex()).getName();
        }
        return Messages.get("REPERTOIRE_TEST_START_LINE");
    }

    /** Il libro che risponde per l'avversario, vuoto se manca. */
    static String summary(RepertoireState2 state) {
        return state.getSelectedLabel() == null ? ""
                : Messages.getWithParams("REPERTOIRE_TEST_BOOK", Map.of("BOOK", state.getSelectedLabel()));
    }

    /** Il motivo per cui la verifica non può partire, vuoto se può. */
    static String reason(RepertoireState2 state, Side side) {
        return state.getErrorKey() == null ? "" : Messages.get(state.getErrorKey());
    }
}
