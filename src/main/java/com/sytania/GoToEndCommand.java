/*
 * Command that, when executed, calls goToEnd on the injected Connector and returns null.
 */
package com.sytania;

/**
 * Comando "vai alla fine" ({@link Connector#goToEnd}).
 */
public final class GoToEndCommand extends SimpleEvent<Void> {

	@Inject
	private Connector target;

	public Void invoke() {
		target.goToEnd();
		return null;
	}

	@Override
	public Void execute() {
		return this.invoke();
	}
}
