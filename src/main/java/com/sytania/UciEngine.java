/*
 * Drives one UCI engine for normal play. logDebug looks up the process description, records
 * whether searches are node-limited and any blunder threshold, then starts the process. Each
 * search method sets a search time, asks the client for a move in short notation and resolves it
 * against the position. simulateThinking pads node-limited searches out to a simulated duration,
 * and the volatile waiting flag lets onBeforeClose end that wait from another thread.
 */
package com.sytania;

import it.chesslab.chessboard.CompletePosition;
import it.chesslab.chessboard.IllegalNotationException;
import it.chesslab.chessboard.Move;
import it.chesslab.chessboard.PromotionUndefinedException;
import it.chesslab.chessboard.Resolver;
import it.chesslab.uci.EngineException;
import it.chesslab.uci.EngineProcessDescription;
import it.ghero.commons.StringLib;

import java.util.Properties;

/**
 * Controller UCI per il gioco normale: avvio del motore, ricerca della mossa e attesa
 * del tempo simulato per i motori a limite di nodi.
 */
public final class UciEngine extends UciEngineController {

	/**
	 * Holds the same value as EngineLimits.TIME_DIVISOR but is kept separately; changing one does
	 * not change the other.
	 */
	private static final int TIME_DIVISOR = 30;

	private static final int MIN_SEARCH_TIME_MS = 1_000;

	@Inject
	private EngineRegistry engineSession;
	/**
	 * L'engine cerca con un limite di nodi.
	 */
	private boolean nodeLimited;
	/**
	 * Vero durante l'attesa del tempo simulato.
	 */
	private volatile boolean waiting;
	private Double blunderLossPercent;

	void logDebug(String message) throws EngineException {
		EngineProcessDescription process = engineSession.getProcessDescription(message);
		// A search is node-limited when the go command carries a maximum node count; only then
		// does simulateThinking wait.
		nodeLimited = process.getGoCommandMaxNodes() != null;
		// Cleared before reading, so a process without the property does not inherit the previous
		// engine's threshold.
		blunderLossPercent = null;
		Properties properties = process.getProperties();
		if (properties != null) {
			String loss = properties.getProperty("ENGINE_maxBlunderWinPercentLoss");
			if (!StringLib.isBlank(loss)) {
				// A value that is not a number throws NumberFormatException out of this method
				// before start is reached.
				blunderLossPercent = Double.parseDouble(loss.trim());
			}
		}
		start(process);
	}

	@Override
	protected void onStarted(EngineProcessDescription process) {}

	@Override
	protected void onStartFailed(EngineProcessDescription process) {}

	@Override
	protected void onBeforeClose() {
		waiting = false;
	}

	/**
	 * Soglia di perdita in percento letta dalle proprietà del motore; null se non dichiarata.
	 */
	public Double getBlunderLossPercent() {
		return blunderLossPercent;
	}

	/**
	 * Cerca una mossa col tempo a incrementi. Il tempo di ricerca è dimensionato sul tempo
	 * residuo e sull'incremento della parte al tratto.
	 */
	public Move searchMoveWithClock(CompletePosition fenPosition, int whiteTimeLeft, int blackTimeLeft, int whiteTimeInc, int blackTimeInc, int movesToTimeControl) throws EngineException {
		boolean white = fenPosition.getActiveColor() == 0;
		int timeLeft = white ? whiteTimeLeft : blackTimeLeft;
		int timeInc = white ? whiteTimeInc : blackTimeInc;
		// For example, 300000 ms left with a 2000 ms increment gives 10000 + 2000 = 12000. With
		// 15000 ms left and no increment it gives 500, which is raised to the 1000 ms floor.
		setSearchTime(Math.max(MIN_SEARCH_TIME_MS, timeLeft / TIME_DIVISOR + timeInc));
		return resolveMove(fenPosition, getOrCreateClient().searchMove(fenPosition.getFen(), whiteTimeLeft, blackTimeLeft, whiteTimeInc, blackTimeInc, movesToTimeControl));
	}

	/**
	 * Cerca una mossa a tempo fisso di {@code moveTime} ms.
	 */
	public Move searchMoveTimed(CompletePosition fenPosition, int moveTime) throws EngineException {
		// The fixed move time goes to the engine call below; the search time here is set to
		// Integer.MAX_VALUE rather than derived from it.
		setSearchTime(Integer.MAX_VALUE);
		return resolveMove(fenPosition, getOrCreateClient().searchMoveTimeLimit(fenPosition.getFen(), null, moveTime));
	}

	private static Move resolveMove(CompletePosition fenPosition, String shortNotation) throws EngineException {
		try {
			return Resolver.getMoveFromShortNotation(fenPosition, shortNotation);
		} catch (IllegalNotationException | PromotionUndefinedException ex) {
			// Notation that cannot be resolved is rewrapped as EngineException, so callers handle
			// a single checked type.
			throw new EngineException(ex);
		}
	}

	/**
	 * Per un engine a limite di nodi attende fino a {@code startedAtMs + simulatedTimeMs},
	 * a passi di al più 100 ms; l'attesa si interrompe se viene annullata. Senza limite di
	 * nodi non fa nulla.
	 */
	public void simulateThinking(long startedAtMs, int simulatedTimeMs) {
		if (!nodeLimited) {
			return;
		}

		long endsAtMs = startedAtMs + simulatedTimeMs;
		if (Log.isDebugEnabled()) {
			Log.debug("\r\nEngine> Waiting for simulatedEngineTime=" + simulatedTimeMs + " millisecond (remaining " + Math.max(0, endsAtMs - System.currentTimeMillis()) + ")");
		}
		waiting = true;
		// Rechecks waiting on every pass, so a close ends the loop within one 100 ms step; a false
		// return from sleepUnlessShutdown ends it at once. For example, a wait started 1000 ms ago
		// with 3000 ms simulated has about 2000 ms left, which takes about twenty sleeps.
		while (waiting && System.currentTimeMillis() < endsAtMs) {
			if (!ConcurrencyUtil.sleepUnlessShutdown(Math.min(100, endsAtMs - System.currentTimeMillis()))) {
				break;
			}
		}
		waiting = false;
	}
}
