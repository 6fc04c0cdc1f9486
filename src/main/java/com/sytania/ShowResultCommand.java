/*
 * Command that, when executed, calls showSolution on the injected Connector and returns null.
 */
package com.sytania;

/**
 * Comando "mostra la soluzione" ({@link Connector#showSolution}).
 */
public final class ShowResultCommand extends SimpleEvent<Void> {

	@Inject
	private Connector target;

	public Void invoke() {
		target.showSolution();
		return null;
	}

	@Override
	public Void execute() {
		return this.invoke();
	}
}
