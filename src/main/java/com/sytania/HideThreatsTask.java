/*
 * Event whose execute hides threats through AppSettings and returns null.
 */
package com.sytania;

public final class HideThreatsTask extends SimpleEvent<Void> {

	@Inject
	private AppSettings service;

	public HideThreatsTask() {}

	public Void hideThreats() {
		service.hideThreats();
		return null;
	}

	@Override
	public Void execute() { return hideThreats(); }
}
