/*
 * Command that, when executed, calls startGame on the injected Connector and returns null.
 */
package com.sytania;

/**
 * Comando "comincia la partita" ({@link Connector#startGame}).
 */
public final class ShowMoveNumberCommand extends SimpleEvent<Void> {

	@Inject
	private Connector target;

	public Void invoke() {
		target.startGame();
		return null;
	}

	@Override
	public Void execute() {
		return this.invoke();
	}
}
