/*
 * Event that passes the label of the opened result to AppSettings.setDepth.
 */
package com.sytania;

public final class SetDepthTask extends SimpleEvent<Void> {

	@Inject
	private AppSettings service;

	private final String depth;

	public SetDepthTask(String depth) { this.depth = depth; }

	public Void setDepth() {
		service.setDepth(depth);
		return null;
	}

	/**
	 * The label is reported as the single parameter.
	 */
	@Override
	protected String[] getParameters() { return new String[] { depth }; }

	@Override
	public Void execute() { return setDepth(); }
}
