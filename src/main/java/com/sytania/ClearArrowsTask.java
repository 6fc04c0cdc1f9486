/*
 * Event whose execute clears arrows through AppSettings and returns null.
 */
package com.sytania;

public final class ClearArrowsTask extends SimpleEvent<Void> {

	@Inject
	private AppSettings service;

	public ClearArrowsTask() {}

	public Void clearArrows() {
		service.clearArrows();
		return null;
	}

	@Override
	public Void execute() { return clearArrows(); }
}
