/*
 * Event that goes to the following move with the given notation through AppSettings.
 */
package com.sytania;

public final class SetEngineTask extends SimpleEvent<Void> {

	@Inject
	private AppSettings service;

	private final String notation;

	public SetEngineTask(String notation) { this.notation = notation; }

	public Void setEngine() {
		service.goToChild(notation);
		return null;
	}

	/**
	 * The notation is the only parameter and is passed as given.
	 */
	@Override
	protected String[] getParameters() { return new String[] { notation }; }

	@Override
	public Void execute() { return setEngine(); }
}
