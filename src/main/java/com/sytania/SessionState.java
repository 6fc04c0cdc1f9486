/*
 * Holds the open summary page, whether a session is open and the latest snapshot. Every setter
 * marks the whole object changed, and describeChange renders all three as a JSON table.
 */
package com.sytania;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * La pagina aperta del riepilogo, se una sessione e' in corso e i
 * {@link StatisticsSnapshot numeri di oggi} calcolati da {@link StatisticsUpdater}.
 * Ogni modifica segnala il cambiamento.
 */
public final class SessionState extends ModelObject {

	/** Le pagine del riepilogo. */
	public enum Page {
		TODAY, EXERCISES, TACTICS
	}

	/**
	 * The summary shows TODAY until another page is set.
	 */
	private Page page = Page.TODAY;

	private boolean sessionOpen;

	private StatisticsSnapshot today;

	void setPage(Page page) {
		this.page = page;
		markAllChanged();
	}

	void setSessionOpen(boolean sessionOpen) {
		this.sessionOpen = sessionOpen;
		markAllChanged();
	}

	void setToday(StatisticsSnapshot today) {
		this.today = today;
		markAllChanged();
	}

	public Page getPage() {
		return page;
	}

	public boolean getSessionOpen() {
		return sessionOpen;
	}

	/**
	 * I numeri di oggi, null finche' non sono stati calcolati.
	 */
	public StatisticsSnapshot getToday() {
		return today;
	}

	@Override
	protected String describeChange() {
		// The linked map keeps page, sessionOpen and today in this order in the output.
		Map<String,Object> summary = new LinkedHashMap<>();
		summary.put("page",page.name());
		summary.put("sessionOpen",sessionOpen);
		summary.put("today",today);
		return JsonWriter.formatTable(summary);
	}
}
