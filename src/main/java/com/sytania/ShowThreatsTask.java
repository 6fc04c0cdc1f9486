/*
 * Event that shows the threats on the board, or hides them when shown, for the position on the
 * board. HideThreatsTask, the name this job would have, is what AnalysisMode sends to clear the
 * evaluation symbols.
 */
package com.sytania;

import it.chesslab.chessboard.CompletePosition;

public final class ShowThreatsTask extends SimpleEvent<Void> {

	@Inject
	private ChessAnalysisController analysis;

	@Inject
	private EngineStatus status;

	@Inject
	private PositionBuilder board;

	@Override
	public Void execute() {
		analysis.setShowThreats(!status.isThreatsShown(), board.getPosition() instanceof CompletePosition position ? position : null);
		return null;
	}
}
