/*
 * Event whose execute clears the NAGs of the current move through AppSettings and returns null.
 */
package com.sytania;

public final class HideThreatsTask extends SimpleEvent<Void> {

	@Inject
	private AppSettings service;

	public HideThreatsTask() {}

	public Void hideThreats() {
		service.clearNags();
		return null;
	}

	@Override
	public Void execute() { return hideThreats(); }
}
