/*
 * Command that, when executed, calls prepareEboard on the injected Connector and returns null.
 */
package com.sytania;

/**
 * Comando "prepara la scacchiera elettronica" ({@link Connector#prepareEboard}).
 */
public final class SaveGameCommand extends SimpleEvent<Void> {

	@Inject
	private Connector target;

	public Void invoke() {
		target.prepareEboard();
		return null;
	}

	@Override
	public Void execute() {
		return this.invoke();
	}
}
