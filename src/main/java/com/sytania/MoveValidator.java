/*
 * Static check comparing the colour of the piece on the move's from square in one position with
 * the piece on its to square in another.
 */
package com.sytania;

import it.chesslab.chessboard.Move;
import it.chesslab.chessboard.Piece;
import it.chesslab.chessboard.Position;

/**
 * Controlli sulle mosse fra due posizioni.
 */
public final class MoveValidator {

	private MoveValidator() {
	}

	/**
	 * Se il pezzo sulla casella di partenza nella prima posizione e quello sulla
	 * casella di arrivo nella seconda hanno lo stesso colore; false se manca
	 * qualcosa.
	 */
	public static boolean hasSameColorPieces(
		Position positionFrom, Position positionTo, Move move) {
		
		// Null inputs and empty squares both give false instead of throwing.
		if(positionFrom == null || positionTo == null || move == null) {
			return false;
		}
		
		Piece pieceFrom = positionFrom.getPiece(move.getFromSquare());
		Piece pieceTo = positionTo.getPiece(move.getToSquare());
		
		return pieceFrom != null
			&& pieceTo != null
			&& pieceFrom.getColor() == pieceTo.getColor();
	}
}
