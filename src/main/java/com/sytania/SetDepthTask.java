/*
 * Event that passes to AppSettings the half-move of the opened result to show, or the label of the
 * opened result.
 */
package com.sytania;

public final class SetDepthTask extends SimpleEvent<Void> {

	@Inject
	private AppSettings service;

	private final int depth;

	private final String label;

	public SetDepthTask(int depth) { this.depth = depth; this.label = null; }

	public SetDepthTask(String label) { this.depth = -1; this.label = label; }

	public Void setDepth() {
		if (label == null) {
			service.goToPly(depth);
		} else {
			service.setResultLabel(label);
		}
		return null;
	}

	/**
	 * The depth, or the label, is reported as the single parameter.
	 */
	@Override
	protected String[] getParameters() { return new String[] { label == null ? String.valueOf(depth) : label }; }

	@Override
	public Void execute() { return setDepth(); }
}
