/*
 * Parameterless event whose execution triggers the model's performAction and yields null; its
 * parameter list is empty.
 */
package com.sytania;

/**
 * Esegue l'azione del modello della partita.
 */
public final class ActionCommand extends SimpleEvent<Void> {
	
	@Inject
	private GameModel model;
	
	public Void perform() {
		model.performAction();
		return null;
	}
	
	@Override
	protected String[] getParameters() {
		return new String[] {};
	}

	@Override
	public Void execute() {
		return perform();
	}
}
