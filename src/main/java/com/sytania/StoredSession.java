/*
 * The last finished repertoire test as the Verifica panel shows it: the game's result and the
 * colour the user played.
 */
package com.sytania;

import it.chesslab.chessboard.GameResult;

/**
 * L'ultima verifica conclusa.
 */
public record StoredSession(GameResult result, int color) {
}
