/*
 * Event that passes to the injected Connector the engine's judgement of the wrong move of a
 * tactics exercise, with its game and position.
 */
package com.sytania;

/**
 * Giudizio della mossa errata di un esercizio, applicato tramite il {@link Connector}.
 */
public final class SaveTask extends SimpleEvent<Void> {

    @Inject
    private Connector connector;

    private final GameInfo game;
    private final String fen;
    private final TacticsJudge.Judgement judgement;

    public SaveTask(GameInfo game, String fen, TacticsJudge.Judgement judgement) {
        this.game= game;
        this.fen= fen;
        this.judgement= judgement;
    }

    public Void saveFile() {
        connector.applyJudgement(game, fen, judgement);
        return null;
    }

    @Override
    protected String[] getParameters() {
        // The GameInfo is not among the parameters; only the FEN and the string form of the
        // judgement are.
        return new String[] { fen, String.valueOf(judgement) };
    }

    @Override
    public Void execute() {
        return saveFile();
    }
}
