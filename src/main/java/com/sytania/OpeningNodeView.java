/*
 * Pairs an opening tree node with move options, either of which may be null, and answers questions
 * about a single move from both. getMoveStatus ranks a move by checking the selectable suggestions
 * first, then the moves stored in the node.
 */
package com.sytania;

import it.chesslab.openingtree.OpeningMove;
import it.chesslab.openingtree.OpeningNode;
import it.ghero.commons.ArrayLib;
import it.ghero.commons.CommonsLib;

import java.util.ArrayList;
import java.util.List;

/**
 * Vista di un nodo dell'opening tree file insieme alle opzioni di mossa della posizione.
 */
public final class OpeningNodeView {

	private static final OpeningMove[] EMPTY_MOVES = new OpeningMove[0];

	private final OpeningNode openingNode;
	private final MoveOptions moveOptions;

	OpeningNodeView(final OpeningNode openingNode, final MoveOptions moveOptions) {
		this.openingNode = openingNode;
		this.moveOptions = moveOptions;
	}

	/**
	 * Mosse memorizzate nell'opening tree file per la posizione.
	 */
	public OpeningMove[] getMoves() {
		// A null node reads as having no moves, so callers never get null.
		return openingNode == null ? EMPTY_MOVES : openingNode.getMoves();
	}

	/**
	 * Ricerca di una mossa (OpeningMove) tra quelle memorizzate nel libro.
	 *
	 * @param sanNotation mossa in notazione corta.
	 * @return mossa cercata, null se non presente.
	 */
	public OpeningMove findMoveByShortNotation(final String sanNotation) {
		if (openingNode != null) {
			for (final OpeningMove move : openingNode.getMoves()) {
				if (CommonsLib.equals(move.getShortNotation(), sanNotation)) {
					return move;
				}
			}
		}
		return null;
	}

	/**
	 * Mosse suggerite: le voci selezionabili delle opzioni di mossa.
	 */
	public BookMoveEntry[] getSuggestedMoves() {
		final List<BookMoveEntry> entries = new ArrayList<BookMoveEntry>();
		if (moveOptions != null) {
			for (final BookMoveEntry entry : moveOptions.getMoves()) {
				// Entries flagged as not selectable, such as recorded moves carrying the marked
				// NAG, are dropped.
				if (entry.isSelectable()) {
					entries.add(entry);
				}
			}
		}
		// Returns an empty array when there are no move options.
		return ArrayLib.getArray(entries, BookMoveEntry.class);
	}

	/**
	 * Stato di una alternativa.
	 */
	public static final int NO_OPENING = -1;
	public static final int NOT_PLAYED = 0;
	public static final int PLAYED = 1;
	public static final int PLAYED_WITH_SUGGESTIONS = 2;
	public static final int SUGGESTED = 3;

	/**
	 * Lo stato di una mossa secondo l'opening tree file e le mosse suggerite.
	 * @param sanNotation la mossa in notazione corta.
	 * @return NO_OPENING se il nodo non ha mosse, SUGGESTED se la mossa è tra quelle
	 * suggerite, PLAYED_WITH_SUGGESTIONS o PLAYED se è tra le mosse del nodo (con o senza
	 * mosse suggerite presenti), altrimenti NOT_PLAYED.
	 */
	public int getMoveStatus(final String sanNotation) {
		final OpeningMove[] openingMoves = getMoves();
		// With no stored moves the result is NO_OPENING, even when the move is suggested.
		if (openingMoves.length == 0) {
			return NO_OPENING;
		}
		final BookMoveEntry[] suggestedMoves = getSuggestedMoves();
		// A suggestion wins over a stored move. For example, with stored e4 and d4 and suggested
		// d4, d4 gives SUGGESTED, e4 gives PLAYED_WITH_SUGGESTIONS and c4 gives NOT_PLAYED.
		for (final BookMoveEntry suggestedMove : suggestedMoves) {
			if (suggestedMove.getShortNotation().equals(sanNotation)) {
				return SUGGESTED;
			}
		}
		final boolean hasSuggestedMoves = suggestedMoves.length > 0;
		for (final OpeningMove openingMove : openingMoves) {
			if (openingMove.getShortNotation().equals(sanNotation)) {
				return hasSuggestedMoves ? PLAYED_WITH_SUGGESTIONS : PLAYED;
			}
		}
		return NOT_PLAYED;
	}

}
