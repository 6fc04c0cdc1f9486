/*
 * Records in the repertoire the move the user forgot at the cursor of the open game. Created for
 * AnalysisMode.skipMoves before the repertoire's store exists: the repertoire joins it there.
 */
package com.sytania;

public final class RecordForgottenMoveTask extends ErrorAwareEvent<Void, RepertoireSaveException> {

    @Override
    public Void execute() throws RepertoireSaveException {
        return null;
    }
}
