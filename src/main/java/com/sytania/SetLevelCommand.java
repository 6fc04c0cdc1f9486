/*
 * Command that passes the colour whose flag fell to the injected Connector's loseOnTime.
 */
package com.sytania;

/**
 * Comando "perdita per il tempo" ({@link Connector#loseOnTime(int)}).
 */
public final class SetLevelCommand extends SimpleEvent<Void> {

	@Inject
	private Connector target;

	private final int level;

	public SetLevelCommand(int level) {
		this.level = level;
	}

	public Void invoke() {
		target.loseOnTime(level);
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
