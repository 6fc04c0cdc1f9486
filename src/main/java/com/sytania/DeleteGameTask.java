/*
 * A queued event that requests an engine hint at the given depth through the injected Connector.
 * The number is reported as its only parameter, in decimal text.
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
    	service.requestHint(gameId);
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
