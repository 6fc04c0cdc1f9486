/*
 * Event whose execute stops the engine analysis through AppSettings and returns null.
 */
package com.sytania;

public final class StopEngineTask extends SimpleEvent<Void> {

	@Inject
	private AppSettings service;

	public StopEngineTask() {}

	public Void stopEngine() {
		service.stopAnalysis();
		return null;
	}

	@Override
	public Void execute() { return stopEngine(); }
}
