/*
 * Event whose execute shows the best lines through MainController and returns null.
 */
package com.sytania;

public final class ShowBestLinesTask extends SimpleEvent {

	@Inject
	private MainController service;

	public ShowBestLinesTask() {}

	public Void showBestLines() {
		service.showBestLines();
		return null;
	}

	@Override
	public Object execute() throws Exception { return showBestLines(); }
}
