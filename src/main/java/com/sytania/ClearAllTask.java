/*
 * Event whose execute starts the engine analysis through AppSettings (AnalysisMode sends it for
 * START_ANALYZE) and returns null.
 */
package com.sytania;

public final class ClearAllTask extends SimpleEvent<Void> {

	@Inject
	private AppSettings service;

	public ClearAllTask() {}

	public Void clearAll() {
		service.startAnalysis();
		return null;
	}

	@Override
	public Void execute() { return clearAll(); }
}
