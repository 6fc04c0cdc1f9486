/*
 * Event whose execute toggles analysis through AppSettings and returns null.
 */
package com.sytania;

public final class ToggleAnalysisTask extends SimpleEvent<Void> {

	@Inject
	private AppSettings service;

	public ToggleAnalysisTask() {}

	public Void toggleAnalysis() {
		service.toggleAnalysis();
		return null;
	}

	@Override
	public Void execute() { return toggleAnalysis(); }
}
