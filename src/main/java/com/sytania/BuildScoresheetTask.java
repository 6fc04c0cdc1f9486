/*
 * Event that builds a scoresheet from a position, with or without its history, and returns
 * AppSettings' outcome.
 */
package com.sytania;

import it.chesslab.chessboard.Chess;
import it.chesslab.chessboard.Position;

public final class BuildScoresheetTask extends SimpleEvent<MoveDecision> {

	@Inject
	private AppSettings service;

	private final Position position;
	private final boolean includeHistory;

	public BuildScoresheetTask(Position position, boolean includeHistory) {
		this.position = position;
		this.includeHistory = includeHistory;
	}

	public MoveDecision buildScoresheet() {
		return service.buildScoresheet(position, includeHistory);
	}

	@Override
	protected String[] getParameters() {
		// Spaces in the FEN become underscores, so the position is a single token; the history
		// flag is the second parameter.
		return new String[] {
				Chess.getPositionFen(position).replace(' ', '_'), String.valueOf(includeHistory) };
	}

	@Override
	public MoveDecision execute() { return buildScoresheet(); }
}
