/*
 * Event whose execute shows the tree through MainController and returns null.
 */
package com.sytania;

public final class ShowTreeTask extends SimpleEvent {

	@Inject
	private MainController service;

	public ShowTreeTask() {}

	public Void showTree() {
		service.showTree();
		return null;
	}

	@Override
	public Object execute() throws Exception { return showTree(); }
}
