/*
 * Event that reports a session opening or closing to StatisticsUpdater, where only a close
 * recomputes today's figures; the flag is its parameter.
 */
package com.sytania;

/**
 * Segnala che la sessione si apre o si chiude.
 */
public final class SetSessionOpenCommand extends SimpleEvent<Void> {

	@Inject
	private StatisticsUpdater updater;

	private final boolean enabled;

	public SetSessionOpenCommand(boolean enabled) {
		this.enabled = enabled;
	}

	public Void perform() {
		updater.onSessionToggled(enabled);
		return null;
	}

	@Override
	protected String[] getParameters() {
		return new String[]{String.valueOf(enabled)};
	}

	@Override
	public Void execute() {
		return perform();
	}
}
