/*
 * Command that, when executed, calls rejectMove on the injected Connector and returns null.
 */
package com.sytania;

/**
 * Comando "rifiuta la mossa" ({@link Connector#rejectMove}).
 */
public final class ClearCommentCommand extends SimpleEvent<Void> {

	@Inject
	private Connector target;

	public Void invoke() {
		target.rejectMove();
		return null;
	}

	@Override
	public Void execute() {
		return this.invoke();
	}
}
