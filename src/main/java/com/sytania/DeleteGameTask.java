/*
 * A queued event that deletes one game by its numeric id through the injected Connector. The id is
 * reported as its only parameter, in decimal text.
 */
package com.sytania;

public final class DeleteGameTask extends SimpleEvent<Void> {

    @Inject
    private Connector service;
	
    private final int gameId;

    public DeleteGameTask(int gameId) {
        this.gameId = gameId;
    }

    public Void perform() {
    	service.deleteGame(gameId);
        return null;
    }

    @Override
    protected String[] getParameters() {
        return new String[] { String.valueOf(gameId) };
    }

    @Override
    public Void execute() {
        return perform();
    }
}
