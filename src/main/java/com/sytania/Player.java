/*
 * Contract for whatever supplies moves for one side: evaluating, analysing and scoring moves,
 * picking a move, and giving time limits and a comment. GameInfo calls attach from its
 * constructor, so every player is bound to its slot before use. The default methods give neutral
 * answers that implementations override as needed.
 */
package com.sytania;

import it.chesslab.chessboard.ExtendedCompletePosition;
import it.chesslab.chessboard.Move;

/**
 * Strategia con cui si ottengono le mosse per una parte.
 */
public interface Player {

	/** Flag a bit. */
	int FLAG_BIT_0 = 1;
	/**
	 * Each constant is a single bit, 1 << n for the n in its name, so the constants can be
	 * combined with | and tested with &. Bits 2, 6 and 7 have no constant.
	 */
	int FLAG_BIT_1 = 2;
	int FLAG_BIT_3 = 8;
	int FLAG_BIT_4 = 16;
	int FLAG_BIT_5 = 32;
	int FLAG_BIT_8 = 256;

	/**
	 * @return nome del player
	 */
	String getName();

	/**
	 * Aggancia lo slot della partita. Chiamato dal costruttore di {@link GameInfo}.
	 *
	 * @param info slot di partita da associare al player
	 */
	void attach(GameInfo info);

	/**
	 * @param currentPosition posizione corrente
	 * @param input           mossa da valutare
	 * @param accepted        nodo d'apertura
	 * @return esito della valutazione
	 */
	SearchResult evaluateMove(ExtendedCompletePosition currentPosition, Move input, OpeningNodeView accepted);

	/**
	 * @param walker posizione dell'albero d'apertura
	 * @return il commento da salvare con la mossa
	 */
	String formatComment(OpeningWalker walker);

	/**
	 * @param currentPosition posizione corrente
	 * @param move            mossa da valutare
	 * @param accepted        nodo d'apertura
	 * @return esito dell'analisi
	 */
	MoveScores analyseMove(ExtendedCompletePosition currentPosition, Move move, OpeningNodeView accepted);

	/**
	 * @param previous posizione prima della mossa
	 * @param move     mossa da valutare
	 * @return esito della valutazione
	 */
	MoveScores scoreMove(ExtendedCompletePosition previous, Move move);

	/**
	 * @param currentPosition posizione corrente
	 * @return mossa scelta con le sue caselle
	 */
	MoveWithSquares pickMove(ExtendedCompletePosition currentPosition);

	/**
	 * @param currentPosition posizione corrente
	 * @return il limite di tempo
	 */
	TimeLimits getTimeLimits(ExtendedCompletePosition currentPosition);

	/**
	 * These three methods have no default, so every implementation must answer them.
	 */
	boolean isHuman();

	int getStrength();

	boolean isInteractive();

	/**
	 * Tag "Event" della partita salvata; null per usare quello del modo di gioco.
	 *
	 * @param info slot a cui è agganciato
	 * @return tag dello slot, o null
	 */
	default String getSaveTag(GameInfo info) {
		// When this returns null, GameRecord falls back to the message GAME_MODE_ plus the player
		// name.
		return null;
	}

	/**
	 * @param startLevel livello di partenza
	 * @return il livello effettivo; di default quello di partenza
	 */
	default int adjustLevel(int startLevel) {
		// The default passes the level through unchanged, so adjustLevel(n) equals n unless
		// overridden.
		return startLevel;
	}

	/**
	 * @return di default falso
	 */
	default boolean requiresClock() {
		return false;
	}

	/**
	 * @return di default falso
	 */
	default boolean allowsUndo() {
		return false;
	}

	/**
	 * @return di default -1
	 */
	default int getDepthLimit() {
		return -1;
	}

	/**
	 * @return di default null
	 */
	default GameInfo getDefaultSlot() {
		return null;
	}
}
