/*
 * Event that passes a list of names and an append flag to the model's selectNames; execute
 * delegates to perform, which always returns null.
 */
package com.sytania;

import java.util.List;

/**
 * Passa una lista di nomi al modello della partita.
 */
public final class SelectNamesCommand extends SimpleEvent<Void> {
	
	@Inject
	private GameModel model;
	
	private final List<String> names;
	
	private final boolean append;
	
	public SelectNamesCommand(List<String> names, boolean append) {
		this.names = names;
		this.append = append;
	}
	
	public Void perform() {
		model.selectNames(names, append);
		return null;
	}
	
	@Override
	protected String[] getParameters() {
		// String.valueOf prints a null list as the text null instead of throwing.
		return new String[] {String.valueOf(names),String.valueOf(append)};
	}

	@Override
	public Void execute() {
		return perform();
	}
	
}
