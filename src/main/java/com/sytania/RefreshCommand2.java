/*
 * Event asking the injected model to refresh; execute returns null.
 */
package com.sytania;

/**
 * Chiede al modello della partita di aggiornarsi.
 */
public final class RefreshCommand2 extends SimpleEvent<Void> {
	
	@Inject
	private GameModel model;
	
	public Void perform() {
		model.refresh();
		return null;
	}

	@Override
	public Void execute() {
		return perform();
	}
}
