/*
 * What the exercise editor hands back (ExerciseResult: the position, the goal colour 0 white / 1
 * black, the goal result 1 draw / 2 win, the group and the name) and the command that saves it as a
 * new or changed exercise of the user through ExerciseLibrary.saveExercise.
 */
package com.sytania;

/**
 * La bozza di un esercizio e il comando che la salva.
 */
public final class ExerciseCommands {

    private ExerciseCommands() {
    }

    /** I valori del dialogo di modifica; nome e info vuoti sono null. */
    public record ExerciseResult(String fen, int goalColor, int goalResult, String name, String info) {
    }

    /** Salva un esercizio dell'utente (nuovo se l'id è null) e ne restituisce l'id. */
    public static final class SaveExerciseTask extends ErrorAwareEvent<String, ArchiveSaveException> {

        @Inject
        private ExerciseLibrary exercises;

        private final String exerciseId;

        private final ExerciseResult draft;

        private final int level;

        public SaveExerciseTask(String exerciseId, ExerciseResult draft, int level) {
            this.exerciseId = exerciseId;
            this.draft = draft;
            this.level = level;
        }

        @Override
        public String execute() throws ArchiveSaveException {
            return exercises.saveExercise(exerciseId, draft.fen(), draft.goalColor(), draft.goalResult(),
                    draft.name(), draft.info(), level);
        }

        @Override
        protected String[] getParameters() {
            return new String[]{ String.valueOf(exerciseId), draft.fen() };
        }
    }
}
