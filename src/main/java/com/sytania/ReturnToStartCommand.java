/*
 * Command that, when executed, calls returnToStart on the injected Connector and returns null.
 */
package com.sytania;

/**
 * Comando "torna all'inizio" ({@link Connector#returnToStart}).
 */
public final class ReturnToStartCommand extends SimpleEvent<Void> {

	@Inject
	private Connector target;

	public Void invoke() {
		target.returnToStart();
		return null;
	}

	@Override
	public Void execute() {
		return this.invoke();
	}
}
