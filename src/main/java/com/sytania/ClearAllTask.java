/*
 * Event whose execute clears everything through MainController and returns null.
 */
package com.sytania;

public final class ClearAllTask extends SimpleEvent {

	@Inject
	private MainController service;

	public ClearAllTask() {}

	public Void clearAll() {
		service.clearAll();
		return null;
	}

	@Override
	public Object execute() throws Exception { return clearAll(); }
}
