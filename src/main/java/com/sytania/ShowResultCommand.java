/*
 * Command that, when executed, calls showResult on the injected Connector and returns null.
 */
package com.sytania;

/**
 * Comando "mostra risultato" ({@link Connector#showResult}).
 */
public final class ShowResultCommand extends SimpleEvent<Void> {

	@Inject
	private Connector target;

	public Void invoke() {
		target.showResult();
		return null;
	}

	@Override
	public Void execute() {
		return this.invoke();
	}
}
