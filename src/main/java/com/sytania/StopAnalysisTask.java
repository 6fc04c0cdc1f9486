/*
 * Event whose execute stops analysis through MainController and returns null.
 */
package com.sytania;

public final class StopAnalysisTask extends SimpleEvent {

	@Inject
	private MainController service;

	public StopAnalysisTask() {}

	public Void stopAnalysis() {
		service.stopAnalysis();
		return null;
	}

	@Override
	public Object execute() throws Exception { return stopAnalysis(); }
}
