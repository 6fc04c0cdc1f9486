/*
 * Event that passes a depth to MainController.setDepth.
 */
package com.sytania;

public final class SetDepthTask extends SimpleEvent {

	@Inject
	private MainController service;

	private final int depth;

	public SetDepthTask(int depth) { this.depth = depth; }

	public Void setDepth() {
		service.setDepth(depth);
		return null;
	}

	/**
	 * The depth is reported as the single parameter.
	 */
	@Override
	protected String[] getParameters() { return new String[] { String.valueOf(depth) }; }

	@Override
	public Object execute() throws Exception { return setDepth(); }
}
