/*
 * Abstract base that stores HeaderLabels keyed by normalized FEN. Subclasses fill it with addEntry
 * and clearEntries. The lookups return the label of the nearest labeled position, either walking
 * backward through a list or up the parent chain of a scoresheet position.
 */
package com.sytania;

import it.chesslab.scoresheet.ScoresheetPosition;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Raccolta di etichette associate a posizioni FEN.
 */
abstract class ScoresheetHeaders {
	
	/**
	 * Etichette per FEN normalizzato.
	 */
	private final Map<String, HeaderLabel> entries = new HashMap<>();
	
	/**
	 * Associa un'etichetta al FEN indicato.
	 */
	protected final void addEntry(final String fen, final String title, final String subtitle,
								   final String detail) {
		// Keys are normalized on both store and lookup, so FENs that normalize alike share one
		// entry, and a later addEntry replaces the earlier label.
		entries.put(ScoresheetIndex.normalizeFen(fen), new HeaderLabel(title, subtitle, detail));
	}
	
	/** Svuota la raccolta. */
	protected final void clearEntries() {
		entries.clear();
	}
	
	/**
	 * Cerca l'etichetta dei FEN della lista, partendo dall'ultimo.
	 */
	final HeaderLabel findByMoves(final List<String> moves) {
		// Each element is normalized like a FEN, scanning from the end so the last labeled element
		// wins; an empty list returns null.
		for (int i = moves.size() - 1; i >= 0; i--) {
			final HeaderLabel entry = entries.get(ScoresheetIndex.normalizeFen(moves.get(i)));
			if (entry != null) {
				return entry;
			}
		}
		return null;
	}
	
	/**
	 * Cerca l'etichetta della posizione o, in mancanza, delle posizioni precedenti fino alla radice.
	 */
	final HeaderLabel findByPosition(final ScoresheetPosition position) {
		// Walks from the given position through its parents and stops after the root; a null start
		// returns null.
		for (ScoresheetPosition pos = position; pos != null; pos = pos.isRoot() ? null
				: pos.getParentPosition()) {
			final HeaderLabel entry = entries.get(ScoresheetIndex.normalizeFen(pos.getFen()));
			if (entry != null) {
				return entry;
			}
		}
		return null;
	}
	
}
