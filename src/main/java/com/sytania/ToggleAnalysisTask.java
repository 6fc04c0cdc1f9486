/*
 * Event whose execute toggles analysis through MainController and returns null.
 */
package com.sytania;

public final class ToggleAnalysisTask extends SimpleEvent {

	@Inject
	private MainController service;

	public ToggleAnalysisTask() {}

	public Void toggleAnalysis() {
		service.toggleAnalysis();
		return null;
	}

	@Override
	public Object execute() throws Exception { return toggleAnalysis(); }
}
