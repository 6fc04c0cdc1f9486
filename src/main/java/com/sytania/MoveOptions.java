/*
 * Wraps the move entries that buildMoveOptions produces; the array is stored and returned as
 * given, without a copy.
 */
package com.sytania;

/**
 * Elenco delle mosse disponibili in una posizione.
 */
public final class MoveOptions {

	private final BookMoveEntry[] moves;

	MoveOptions(final BookMoveEntry[] moves) {
		this.moves = moves;
	}

	public BookMoveEntry[] getMoves() {
		return moves;
	}
}
