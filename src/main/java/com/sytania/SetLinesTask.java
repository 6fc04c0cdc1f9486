/*
 * Event that passes a line count to MainController.setLines.
 */
package com.sytania;

public final class SetLinesTask extends SimpleEvent {

	@Inject
	private MainController service;

	private final int lines;

	public SetLinesTask(int lines) { this.lines = lines; }

	public Void setLines() {
		service.setLines(lines);
		return null;
	}

	/**
	 * The count is reported as the single parameter.
	 */
	@Override
	protected String[] getParameters() { return new String[] { String.valueOf(lines) }; }

	@Override
	public Object execute() throws Exception { return setLines(); }
}
