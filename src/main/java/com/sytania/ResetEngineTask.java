/*
 * Event whose execute resets the engine through AppSettings and returns null.
 */
package com.sytania;

public final class ResetEngineTask extends SimpleEvent<Void> {

	@Inject
	private AppSettings service;

	public ResetEngineTask() {}

	public Void resetEngine() {
		service.resetEngine();
		return null;
	}

	@Override
	public Void execute() { return resetEngine(); }
}
