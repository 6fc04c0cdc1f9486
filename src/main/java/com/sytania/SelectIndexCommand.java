/*
 * Event that passes one index to the injected model's selectIndex when executed, and reports that
 * index as its only parameter string.
 */
package com.sytania;

/**
 * Passa un indice al modello della partita.
 */
public final class SelectIndexCommand extends SimpleEvent<Void> {

	@Inject
	private GameModel model;
	
	private final int index;
	
	public SelectIndexCommand(int index) {
		this.index = index;
	}
	
	public Void perform() {
		model.selectIndex(index);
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
