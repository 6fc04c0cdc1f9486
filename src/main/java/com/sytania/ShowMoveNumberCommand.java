/*
 * Command that, when executed, calls showMoveNumber on the injected Connector and returns null.
 */
package com.sytania;

/**
 * Comando "mostra numero di mossa" ({@link Connector#showMoveNumber}).
 */
public final class ShowMoveNumberCommand extends SimpleEvent<Void> {

	@Inject
	private Connector target;

	public Void invoke() {
		target.showMoveNumber();
		return null;
	}

	@Override
	public Void execute() {
		return this.invoke();
	}
}
