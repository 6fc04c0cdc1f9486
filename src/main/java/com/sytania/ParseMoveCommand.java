/*
 * Command that asks the injected Connector to build a Move from two squares and a promotion piece.
 */
package com.sytania;

import it.chesslab.chessboard.Chess;
import it.chesslab.chessboard.Move;

/**
 * Comando "parsa mossa": costruisce la mossa da caselle e pezzo di promozione opzionale
 * ({@code -1} se assente).
 */
public final class ParseMoveCommand extends SimpleEvent<Move> {

	@Inject
	private Connector target;

	private final int from;
	private final int to;
	private final int piece;

	public ParseMoveCommand(int from, int to, int piece) {
		this.from = from;
		this.to = to;
		this.piece = piece;
	}

	public Move invoke() {
		return target.parseMove(from, to, piece);
	}

	@Override
	protected String[] getParameters() {
		// The two square names are joined, and a promotion character is added only when piece is
		// not -1, giving a single coordinate-style token.
		String notation = Chess.getSquareString(from) + Chess.getSquareString(to) + (piece == -1 ? "" : String.valueOf(Chess.getPieceChar(piece)));
		return new String[]{notation};
	}

	@Override
	public Move execute() {
		return this.invoke();
	}
}
