/*
 * Command that, when executed, returns the injected Connector's Boolean answer to canUndo.
 */
package com.sytania;

/**
 * Comando "posso tornare indietro?" ({@link Connector#canUndo}).
 */
public final class CanUndoCommand extends SimpleEvent<Boolean> {

	@Inject
	private Connector target;

	public Boolean invoke() {
		return target.canUndo();
	}

	@Override
	public Boolean execute() {
		return this.invoke();
	}
}
