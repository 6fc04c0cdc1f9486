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
    private Connector repository;

    private final GameInfo puzzles;
    private final String fileName;
    private final TacticsJudge.Judgement writer;

    public SaveTask(GameInfo puzzles, String fileName, TacticsJudge.Judgement writer) {
        this.puzzles= puzzles;
        this.fileName= fileName;
        this.writer= writer;
    }

    public Void saveFile() {
        repository.applyJudgement(puzzles, fileName, writer);
        return null;
    }

    @Override
    protected String[] getParameters() {
        // The GameInfo is not among the parameters; only the file name and the string form of the
        // judgement are.
        return new String[] { fileName, String.valueOf(writer) };
    }

    @Override
    public Void execute() {
        return saveFile();
    }
}
