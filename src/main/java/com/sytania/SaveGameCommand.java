/*
 * Command that, when executed, calls saveGame on the injected Connector and returns null.
 */
package com.sytania;

/**
 * Comando "salva partita" ({@link Connector#saveGame}).
 */
public final class SaveGameCommand extends SimpleEvent<Void> {

	@Inject
	private Connector target;

	public Void invoke() {
		target.saveGame();
		return null;
	}

	@Override
	public Void execute() {
		return this.invoke();
	}
}
