/*
 * Event that saves a GameInfo under a file name through the injected Connector, passing the
 * judgement along.
 */
package com.sytania;

/**
 * Salvataggio di una partita tramite il {@link Connector}.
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
        repository.save(puzzles, fileName, writer);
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
