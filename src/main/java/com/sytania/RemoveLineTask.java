/*
 * Event whose execute removes an engine line through MainController and returns null.
 */
package com.sytania;

public final class RemoveLineTask extends SimpleEvent {

	@Inject
	private MainController service;

	public RemoveLineTask() {}

	public Void removeLine() {
		service.removeLine();
		return null;
	}

	@Override
	public Object execute() throws Exception { return removeLine(); }
}
