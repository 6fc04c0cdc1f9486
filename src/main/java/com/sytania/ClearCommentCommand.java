/*
 * Command that, when executed, calls clearComment on the injected Connector and returns null.
 */
package com.sytania;

/**
 * Comando "cancella commento" ({@link Connector#clearComment}).
 */
public final class ClearCommentCommand extends SimpleEvent<Void> {

	@Inject
	private Connector target;

	public Void invoke() {
		target.clearComment();
		return null;
	}

	@Override
	public Void execute() {
		return this.invoke();
	}
}
