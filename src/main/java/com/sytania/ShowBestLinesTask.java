/*
 * Event whose execute shows the best lines through AppSettings and returns null.
 */
package com.sytania;

public final class ShowBestLinesTask extends SimpleEvent<Void> {

	@Inject
	private AppSettings service;

	public ShowBestLinesTask() {}

	public Void showBestLines() {
		service.showBestLines();
		return null;
	}

	@Override
	public Void execute() { return showBestLines(); }
}
