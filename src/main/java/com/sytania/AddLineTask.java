/*
 * Event whose execute stops the engine analysis through AppSettings (AnalysisMode sends it on
 * leaving the mode and before a review) and returns null.
 */
package com.sytania;

public final class AddLineTask extends SimpleEvent<Void> {

	@Inject
	private AppSettings service;

	public AddLineTask() {}

	public Void addLine() {
		service.stopEngineAnalysis();
		return null;
	}

	@Override
	public Void execute() { return addLine(); }
}
