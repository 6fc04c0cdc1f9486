/*
 * Event that sets the injected model's index to the value given at construction, also reported as
 * its only parameter.
 */
package com.sytania;

/**
 * Imposta l'indice del modello della partita.
 */
public final class IndexCommand extends SimpleEvent<Void> {

	@Inject
	private GameModel model;
	
	private final int index;
	
	public IndexCommand(int index) {
		this.index = index;
	}
	
	public Void perform() {
		model.setIndex(index);
		return null;
	}
	
	@Override
	protected String[] getParameters() {
		return new String[]{String.valueOf(index)};
	}

	@Override
	public Void execute() {
		return perform();
	}
}
