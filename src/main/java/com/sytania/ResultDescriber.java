/*
 * Describes the last finished repertoire test: the title says whether the user won, lost or drew,
 * the verdict marks a win or a draw as a success and a loss as an error, the detail tells how the
 * game ended.
 */
package com.sytania;

/**
 * Descrizione dell'esito dell'ultima verifica.
 */
public final class ResultDescriber {

    /** Titolo, giudizio e dettaglio dell'esito. */
    public static final class Description {

        private final String title;
        private final OperationResult.Status verdict;
        private final String detail;

        Description(String title, OperationResult.Status verdict, String detail) {
            this.title = title;
            this.verdict = verdict;
            this.detail = detail;
        }

        public String getTitle() {
            return title;
        }

        public OperationResult.Status getVerdict() {
            return verdict;
        }

        public String getDetail() {
            return detail;
        }
    }

    private ResultDescriber() {
    }

    public static Description describe(StoredSession session) {
        int result = session.result().getResult();
        String outcome = result == 2 ? "DRAW" : result == session.color() ? "WON" : "LOST";
        return new Description(Messages.get("REPERTOIRE_TEST_RESULT_" + outcome),
                "LOST".equals(outcome) ? OperationResult.Status.ERROR : OperationResult.Status.SUCCESS,
                Messages.get("REPERTOIRE_TEST_CAUSE_" + session.result().getCause()));
    }
}
