/*
 * Command that passes an int level to the injected Connector's setLevel.
 */
package com.sytania;

/**
 * Comando "setta livello" ({@link Connector#setLevel(int)}).
 */
public final class SetLevelCommand extends SimpleEvent<Void> {

	@Inject
	private Connector target;

	private final int level;

	public SetLevelCommand(int level) {
		this.level = level;
	}

	public Void invoke() {
		target.setLevel(level);
		return null;
	}

	@Override
	protected String[] getParameters() {
		// The level is reported through JsonWriter.colorName, not as a plain number.
		return new String[]{JsonWriter.colorName(level)};
	}

	@Override
	public Void execute() {
		return this.invoke();
	}
}
