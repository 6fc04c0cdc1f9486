/*
 * Event whose execute calls MainController.reload and returns null.
 */
package com.sytania;

public final class ReloadTask extends SimpleEvent {

	@Inject
	private MainController service;

	public ReloadTask() {}

	public Void reload() {
		service.reload();
		return null;
	}

	@Override
	public Object execute() throws Exception { return reload(); }
}
