/*
 * Event holding one boolean, which execution passes to the model's setFlag and getParameters
 * reports as the single parameter string.
 */
package com.sytania;

/**
 * Alza o abbassa un segnale del modello della partita.
 */
public final class FlagCommand extends SimpleEvent<Void> {
	
	@Inject
	private GameModel model;
	
	private final boolean enabled;
	
	public FlagCommand(boolean enabled) {
		this.enabled = enabled;
	}
	
	public Void perform() {
		model.setFlag(enabled);
		return null;
	}
	
	@Override
	protected String[] getParameters() {
		return new String[] {String.valueOf(enabled)};
	}

	@Override
	public Void execute() {
		return perform();
	}

}
