/*
 * Event whose execute adds an engine line through MainController and returns null.
 */
package com.sytania;

public final class AddLineTask extends SimpleEvent {

	@Inject
	private MainController service;

	public AddLineTask() {}

	public Void addLine() {
		service.addLine();
		return null;
	}

	@Override
	public Object execute() throws Exception { return addLine(); }
}
