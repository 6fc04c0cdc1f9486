/*
 * Command that asks the injected Connector for the computer's move, with the clock times the
 * engine searches with.
 */
package com.sytania;

/**
 * Comando "mossa del computer" ({@link Connector#searchMove}).
 */
public final class EngineMoveCommand extends SimpleEvent<Void> {

	@Inject
	private Connector target;

	private final int whiteTime;
	private final int blackTime;
	private final int whiteIncrement;
	private final int blackIncrement;
	private final int movesToGo;

	public EngineMoveCommand(int whiteTime, int blackTime, int whiteIncrement, int blackIncrement, int movesToGo) {
		this.whiteTime = whiteTime;
		this.blackTime = blackTime;
		this.whiteIncrement = whiteIncrement;
		this.blackIncrement = blackIncrement;
		this.movesToGo = movesToGo;
	}

	@Override
	protected String[] getParameters() {
		return new String[]{String.valueOf(whiteTime), String.valueOf(blackTime), String.valueOf(whiteIncrement), String.valueOf(blackIncrement), String.valueOf(movesToGo)};
	}

	@Override
	public Void execute() {
		target.searchMove(whiteTime, blackTime, whiteIncrement, blackIncrement, movesToGo);
		return null;
	}
}
