/*
 * Event whose execute resets the engine through MainController and returns null.
 */
package com.sytania;

public final class ResetEngineTask extends SimpleEvent {

	@Inject
	private MainController service;

	public ResetEngineTask() {}

	public Void resetEngine() {
		service.resetEngine();
		return null;
	}

	@Override
	public Object execute() throws Exception { return resetEngine(); }
}
