/*
 * Event that passes a line count to AppSettings.setLines.
 */
package com.sytania;

public final class SetLinesTask extends SimpleEvent<Void> {

	@Inject
	private AppSettings service;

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
	public Void execute() { return setLines(); }
}
