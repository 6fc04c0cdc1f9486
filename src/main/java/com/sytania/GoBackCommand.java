/*
 * Command that, when executed, calls goBack on the injected Connector and returns null.
 */
package com.sytania;

/**
 * Comando "undo" ({@link Connector#goBack}).
 */
public final class GoBackCommand extends SimpleEvent<Void> {

	@Inject
	private Connector target;

	public Void invoke() {
		target.goBack();
		return null;
	}

	@Override
	public Void execute() {
		return this.invoke();
	}
}
