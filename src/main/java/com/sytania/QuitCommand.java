/*
 * Command that, when executed, calls quit on the injected Connector and returns null.
 */
package com.sytania;

/**
 * Comando "esci" ({@link Connector#quit}).
 */
public final class QuitCommand extends SimpleEvent<Void> {

	@Inject
	private Connector target;

	public Void invoke() {
		target.quit();
		return null;
	}

	@Override
	public Void execute() {
		return this.invoke();
	}
}
