/*
 * Event whose execute clears the tags of the game through AppSettings and returns null.
 */
package com.sytania;

public final class ShowTreeTask extends SimpleEvent<Void> {

	@Inject
	private AppSettings service;

	public ShowTreeTask() {}

	public Void showTree() {
		service.clearTags();
		return null;
	}

	@Override
	public Void execute() { return showTree(); }
}
