/*
 * Event whose execute calls AppSettings.reload and returns null.
 */
package com.sytania;

public final class ReloadTask extends SimpleEvent<Void> {

	@Inject
	private AppSettings service;

	public ReloadTask() {}

	public Void reload() {
		service.reload();
		return null;
	}

	@Override
	public Void execute() { return reload(); }
}
