/*
 * Command that, when executed, calls resign on the injected Connector and returns null.
 */
package com.sytania;

/**
 * Comando "concedi" ({@link Connector#resign}).
 */
public final class SkipToEndCommand extends SimpleEvent<Void> {

	@Inject
	private Connector target;

	public Void invoke() {
		target.resign();
		return null;
	}

	@Override
	public Void execute() {
		return this.invoke();
	}
}
