/*
 * Command that, when executed, calls nextExercise on the injected Connector and returns null.
 */
package com.sytania;

/**
 * Comando "esercizio successivo" ({@link Connector#nextExercise}).
 */
public final class ExportGameCommand extends SimpleEvent<Void> {

	@Inject
	private Connector target;

	public Void invoke() {
		target.nextExercise();
		return null;
	}

	@Override
	public Void execute() {
		return this.invoke();
	}
}
