/*
 * Command that, when executed, calls newGame on the injected Connector and returns null.
 */
package com.sytania;

/**
 * Comando "nuova partita" ({@link Connector#newGame}).
 */
public final class NewGameCommand extends SimpleEvent<Void> {

	@Inject
	private Connector target;

	public Void invoke() {
		target.newGame();
		return null;
	}

	@Override
	public Void execute() {
		return this.invoke();
	}
}
