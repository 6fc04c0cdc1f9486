/*
 * Event that calls the injected model's reset on execution and returns null.
 */
package com.sytania;

/**
 * Rimette a zero il modello della partita.
 */
public final class ResetCommand2 extends SimpleEvent<Void> {
	
	@Inject
	private GameModel model;
	
	public Void perform() {
		model.reset();
		return null;
	}

	@Override
	public Void execute() {
		return perform();
	}
}
