/*
 * Event whose execute clears arrows through MainController and returns null.
 */
package com.sytania;

public final class ClearArrowsTask extends SimpleEvent {

	@Inject
	private MainController service;

	public ClearArrowsTask() {}

	public Void clearArrows() {
		service.clearArrows();
		return null;
	}

	@Override
	public Object execute() throws Exception { return clearArrows(); }
}
