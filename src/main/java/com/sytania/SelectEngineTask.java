/*
 * Event that chooses the analysis engine by name and remembers the choice. SetEngineTask, the
 * name this job would have, is what AnalysisMode sends to go to the next move.
 */
package com.sytania;

public final class SelectEngineTask extends SimpleEvent<Void> {

	@Inject
	private ChessAnalysisController analysis;

	private final String engineName;

	public SelectEngineTask(String engineName) { this.engineName = engineName; }

	@Override
	protected String[] getParameters() { return new String[] { engineName }; }

	@Override
	public Void execute() {
		analysis.logDebug(engineName);
		return null;
	}
}
