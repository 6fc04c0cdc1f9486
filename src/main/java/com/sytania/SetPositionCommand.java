/*
 * Command that sends a position and a move number to the injected Connector's setPosition.
 */
package com.sytania;

import it.chesslab.chessboard.CompletePosition;

/**
 * Comando "setta posizione" ({@link Connector#setPosition(CompletePosition, int)}).
 */
public final class SetPositionCommand extends SimpleEvent<Void> {

	@Inject
	private Connector target;

	private final int moveNumber;
	private final CompletePosition position;

	public SetPositionCommand(CompletePosition position, int moveNumber) {
		this.position = position;
		this.moveNumber = moveNumber;
	}

	public Void invoke() {
		target.setPosition(position, moveNumber);
		return null;
	}

	@Override
	protected String[] getParameters() {
		// Unlike AnalyzePositionCommand, this sends the FEN with its spaces kept, followed by the
		// move number as text.
		return new String[]{position.getFen(), String.valueOf(moveNumber)};
	}

	@Override
	public Void execute() {
		return this.invoke();
	}
}
