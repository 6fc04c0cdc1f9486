/*
 * Command that, when executed, calls exportGame on the injected Connector and returns null.
 */
package com.sytania;

/**
 * Comando "esporta partita" ({@link Connector#exportGame}).
 */
public final class ExportGameCommand extends SimpleEvent<Void> {

	@Inject
	private Connector target;

	public Void invoke() {
		target.exportGame();
		return null;
	}

	@Override
	public Void execute() {
		return this.invoke();
	}
}
