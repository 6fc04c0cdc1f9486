/*
 * Command that, when executed, calls stepForward on the injected Connector and returns null.
 */
package com.sytania;

/**
 * Comando "forward" ({@link Connector#stepForward}).
 */
public final class StepForwardCommand extends SimpleEvent<Void> {

	@Inject
	private Connector target;

	public Void invoke() {
		target.stepForward();
		return null;
	}

	@Override
	public Void execute() {
		return this.invoke();
	}
}
