/*
 * Command that, when executed, calls stepBack on the injected Connector and returns null.
 */
package com.sytania;

/**
 * Comando "back" ({@link Connector#stepBack}).
 */
public final class StepBackCommand extends SimpleEvent<Void> {

	@Inject
	private Connector target;

	public Void invoke() {
		target.stepBack();
		return null;
	}

	@Override
	public Void execute() {
		return this.invoke();
	}
}
