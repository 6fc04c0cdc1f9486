/*
 * Command that, when executed, calls skipToEnd on the injected Connector and returns null.
 */
package com.sytania;

/**
 * Comando "concedi" ({@link Connector#skipToEnd}).
 */
public final class SkipToEndCommand extends SimpleEvent<Void> {

	@Inject
	private Connector target;

	public Void invoke() {
		target.skipToEnd();
		return null;
	}

	@Override
	public Void execute() {
		return this.invoke();
	}
}
