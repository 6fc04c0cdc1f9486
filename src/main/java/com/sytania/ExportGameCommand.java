/*
 * Command that, when executed, calls exportGame on the injected Connector and returns null.
 */
package com.sytania;

/**
 * Comando "esporta partita" ({@link Connector#exportGame}).
 */
public final class ExportGameCommand extends SimpleEvent {

	@Inject
	private Connector target;

	public Void invoke() {
		target.exportGame();
		return null;
	}

	@Override
	public Object execute() throws Exception {
		return this.invoke();
	}
}
