/*
 * Event that opens a summary page through StatisticsUpdater, which also recomputes today's
 * figures; the page name is its parameter.
 */
package com.sytania;

/**
 * Apre una pagina del riepilogo.
 */

public final class SetPageCommand extends SimpleEvent<Void> {

	@Inject
	private StatisticsUpdater updater;

	private final SessionState.Page page;

	public SetPageCommand(SessionState.Page page) {
		this.page = page;
	}

	public Void perform() {
		updater.onPageChanged(page);
		return null;
	}

	@Override
	protected String[] getParameters() {
		return new String[]{page.name()};
	}

	@Override
	public Void execute() {
		return perform();
	}
}
