/*
 * Event that goes to the following move with the given notation through AppSettings.
 */
package com.sytania;

public final class SetEngineTask extends SimpleEvent<Void> {

	@Inject
	private AppSettings service;

	private final String engineName;

	public SetEngineTask(String engineName) { this.engineName = engineName; }

	public Void setEngine() {
		service.goToChild(engineName);
		return null;
	}

	/**
	 * The engine name is the only parameter and is passed as given.
	 */
	@Override
	protected String[] getParameters() { return new String[] { engineName }; }

	@Override
	public Void execute() { return setEngine(); }
}
