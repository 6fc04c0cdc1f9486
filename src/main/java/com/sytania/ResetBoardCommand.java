/*
 * Command that, when executed, calls resetBoard on the injected Connector and returns null.
 */
package com.sytania;

/**
 * Comando "reset scacchiera" ({@link Connector#resetBoard}).
 */
public final class ResetBoardCommand extends SimpleEvent<Void> {

	@Inject
	private Connector target;

	public Void invoke() {
		target.resetBoard();
		return null;
	}

	@Override
	public Void execute() {
		return this.invoke();
	}
}
