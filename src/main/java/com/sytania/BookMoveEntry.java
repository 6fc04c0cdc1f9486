/*
 * One move that the repertoire index offers in a position: a recorded move, or a legal move that
 * transposes into an indexed position. Only the short notation and the selectable flag are read.
 */
package com.sytania;

/**
 * Mossa proposta in una posizione dalle opzioni di mossa.
 */
public final class BookMoveEntry {

	private final String notation;
	private final String shortNotation;
	private final boolean transposition;
	private final boolean selectable;

	BookMoveEntry(final String notation, final String shortNotation, final boolean transposition,
			final boolean selectable) {
		this.notation = notation;
		this.shortNotation = shortNotation;
		this.transposition = transposition;
		this.selectable = selectable;
	}

	public String getShortNotation() {
		return shortNotation;
	}

	public boolean isSelectable() {
		return selectable;
	}
}
