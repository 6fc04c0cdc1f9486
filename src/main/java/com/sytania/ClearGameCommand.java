/*
 * Command that, when executed, calls clearGame on the injected Connector and returns null.
 */
package com.sytania;

/**
 * Comando "cancella partita" ({@link Connector#clearGame}).
 */
public final class ClearGameCommand extends SimpleEvent<Void> {

	@Inject
	private Connector target;

	public Void invoke() {
		target.clearGame();
		return null;
	}

	@Override
	public Void execute() {
		return this.invoke();
	}
}
