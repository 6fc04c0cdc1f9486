/*
 * Event whose execute shows the tree through AppSettings and returns null.
 */
package com.sytania;

public final class ShowTreeTask extends SimpleEvent<Void> {

	@Inject
	private AppSettings service;

	public ShowTreeTask() {}

	public Void showTree() {
		service.showTree();
		return null;
	}

	@Override
	public Void execute() { return showTree(); }
}
