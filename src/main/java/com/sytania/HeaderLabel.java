/*
 * Immutable label whose display text joins title, subtitle and detail with " - ", skipping the
 * null parts.
 */
package com.sytania;

/**
 * Etichetta composta da titolo e, se presenti, sottotitolo e dettaglio.
 */
public final class HeaderLabel {
	
	private final String title;
	
	private final String subtitle;
	
	private final String detail;
	
	HeaderLabel(final String title, final String subtitle, final String detail) {
		this.title = title;
		this.subtitle = subtitle;
		this.detail = detail;
	}
	
	public String getTitle() {
		return title;
	}
	
	/**
	 * Testo da mostrare, nella forma "titolo - sottotitolo - dettaglio".
	 */
	public String getDisplayText() {
		return toString();
	}
	
	@Override
	public String toString() {
		// Null parts are skipped with their separator: title "A", no subtitle and detail "C" give
		// "A - C".
		final StringBuilder sb = new StringBuilder();
		sb.append(title);
		if (subtitle != null) {
			sb.append(" - ").append(subtitle);
		}
		if (detail != null) {
			sb.append(" - ").append(detail);
		}
		return sb.toString();
	}
	
}
