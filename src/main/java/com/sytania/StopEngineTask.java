/*
 * Event whose execute stops the engine through MainController and returns null.
 */
package com.sytania;

public final class StopEngineTask extends SimpleEvent {

	@Inject
	private MainController service;

	public StopEngineTask() {}

	public Void stopEngine() {
		service.stopEngine();
		return null;
	}

	@Override
	public Object execute() throws Exception { return stopEngine(); }
}
