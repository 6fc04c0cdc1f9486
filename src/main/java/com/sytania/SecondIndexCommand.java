/*
 * Built like IndexCommand but calls the model's setSecondaryIndex; execute returns null through
 * perform, and the index is the only parameter.
 */
package com.sytania;

/**
 * Imposta l'indice secondario del modello della partita.
 */
public final class SecondIndexCommand extends SimpleEvent<Void> {

	@Inject
	private GameModel model;
	
	private final int index;
	
	public SecondIndexCommand(int index) {
		this.index = index;
	}
	
	public Void perform() {
		model.setSecondaryIndex(index);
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
