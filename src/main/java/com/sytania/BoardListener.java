/*
 * Contract for the graphical board. It accepts a resolver that turns a dragged piece's squares
 * into a move and a listener for square clicks and drags, and it shows text as either a message or
 * an error.
 */
package com.sytania;

import it.chesslab.chessboard.Move;

/**
 * La scacchiera grafica: chi risolve le mosse trascinate, chi ascolta le
 * caselle e i messaggi da mostrare.
 */
public interface BoardListener {

	public interface MoveResolver {

		/**
		 * Un pezzo e' stato spostato da una casella all'altra.
		 *
		 * @param fromSquareIndex la casella di partenza
		 * @param toSquareIndex la casella di arrivo
		 *
		 * @return la mossa corrispondente
		 */
		public Move pieceMoved(int fromSquareIndex, int toSquareIndex);
	}

	public interface SquareListener {

		public void squareClicked(int fileCol, int rankRow);

		public void squareDragged(int fileFrom, int rankFrom, int rankTo);
	}

	public void setMoveResolver(MoveResolver moveResolver);

	public void setSquareListener(SquareListener squareListener);

	public void saveModeListeners(String mode);

	public void restoreModeListeners(String mode);
}
