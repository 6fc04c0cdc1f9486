/*
 * Event whose execute hides threats through MainController and returns null.
 */
package com.sytania;

public final class HideThreatsTask extends SimpleEvent {

	@Inject
	private MainController service;

	public HideThreatsTask() {}

	public Void hideThreats() {
		service.hideThreats();
		return null;
	}

	@Override
	public Object execute() throws Exception { return hideThreats(); }
}
