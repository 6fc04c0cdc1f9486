/*
 * Event whose execute removes an engine line through AppSettings and returns null.
 */
package com.sytania;

public final class RemoveLineTask extends SimpleEvent<Void> {

	@Inject
	private AppSettings service;

	public RemoveLineTask() {}

	public Void removeLine() {
		service.removeLine();
		return null;
	}

	@Override
	public Void execute() { return removeLine(); }
}
