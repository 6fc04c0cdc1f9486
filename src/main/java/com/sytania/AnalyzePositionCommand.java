/*
 * Command carrying a position and a history flag; execute asks the injected Connector to analyse
 * the position and returns its MoveDecision.
 */
package com.sytania;

import it.chesslab.chessboard.Chess;
import it.chesslab.chessboard.Position;

/**
 * Comando "analizza posizione" ({@link Connector#analyzePosition(Position, boolean)}).
 */
public final class AnalyzePositionCommand extends SimpleEvent<MoveDecision> {

	@Inject
	private Connector target;

	private final Position position;
	private final boolean withHistory;

	public AnalyzePositionCommand(Position position, boolean withHistory) {
		this.position = position;
		this.withHistory = withHistory;
	}

	public MoveDecision invoke() {
		return target.analyzePosition(position, withHistory);
	}

	@Override
	protected String[] getParameters() {
		// Spaces in the FEN become underscores, so the FEN is one space-free parameter, followed
		// by the flag as true or false.
		return new String[]{Chess.getPositionFen(position).replace(' ', '_'), String.valueOf(withHistory)};
	}

	@Override
	public MoveDecision execute() {
		return this.invoke();
	}
}
