/*
 * Command that, when executed, calls stepForward on the injected Connector and returns null.
 */
package com.sytania;

/**
 * Comando "forward" ({@link Connector#stepForward}).
 */
public final class StepForwardCommand extends SimpleEvent {

	@Inject
	private Connector target;

	public Void invoke() {
		target.stepForward();
		return null;
	}

	@Override
	public Object execute() throws Exception {
		return this.invoke();
	}
}
