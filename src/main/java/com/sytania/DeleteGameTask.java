/*
 * A queued event that requests an engine hint at the given depth through the injected Connector.
 * The number is reported as its only parameter, in decimal text.
 */
package com.sytania;

public final class DeleteGameTask extends SimpleEvent<Void> {

    @Inject
    private Connector service;
	
    private final int depth;

    public DeleteGameTask(int depth) {
        this.depth = depth;
    }

    public Void perform() {
    	service.requestHint(depth);
        return null;
    }

    @Override
    protected String[] getParameters() {
        return new String[] { String.valueOf(depth) };
    }

    @Override
    public Void execute() {
        return perform();
    }
}
