/*
 * Command that, when executed, calls saveGame on the injected Connector and returns null.
 */
package com.sytania;

/**
 * Comando "salva partita" ({@link Connector#saveGame}).
 */
public final class SaveGameCommand extends SimpleEvent {

	@Inject
	private Connector target;

	public Void invoke() {
		target.saveGame();
		return null;
	}

	@Override
	public Object execute() throws Exception {
		return this.invoke();
	}
}
