/*
 * Event whose execute stops analysis through AppSettings and returns null.
 */
package com.sytania;

public final class StopAnalysisTask extends SimpleEvent<Void> {

	@Inject
	private AppSettings service;

	public StopAnalysisTask() {}

	public Void stopAnalysis() {
		service.stopAnalysis();
		return null;
	}

	@Override
	public Void execute() { return stopAnalysis(); }
}
