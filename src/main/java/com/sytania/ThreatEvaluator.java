/*
 * Runs the threat search on one shared single-thread executor so callers are not blocked. evaluate
 * skips a position whose truncated FEN matches the last one, and each new request invalidates the
 * older ones through requestCounter. A result reaches EngineStatus.updateThreat only if its
 * request is still the latest.
 */
package com.sytania;

import it.chesslab.chessboard.CompletePosition;
import it.chesslab.uci.EngineException;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;

public final class ThreatEvaluator extends LongLimit {

	@Inject
	private EngineStatus engine;

	@Override
	protected long getTimeoutMillis() { return EVAL_TIMEOUT_MILLIS; }

	/**
	 * Returned by getTimeoutMillis, which is passed as a supplier into ThreatFinder.find.
	 */
	private static final long EVAL_TIMEOUT_MILLIS = 700000;

	/**
	 * Static, so searches from every instance run one at a time in submission order.
	 */
	private static final ExecutorService EVALUATION_EXECUTOR =
		ConcurrencyUtil.newSingleThreadExecutor(ThreatEvaluator.class.getSimpleName());

	// Each request gets a new id; results of superseded requests are discarded.
	private final AtomicLong requestCounter = new AtomicLong();

	/**
	 * Guarded by lock together with the request counter updates.
	 */
	private String lastFen;

	private final Object lock = new Object();

	public void evaluate(CompletePosition position) {
		synchronized (lock) {
			String fen = FenUtils.truncateToFourWords(position.getFen());
			// When threats are hidden, pending work is invalidated instead of starting a search.
			if (!engine.isThreatsShown()) {
				clearEvaluation();
				return;
			}
			if (Objects.equals(fen, lastFen)) return;
			lastFen = fen;
			long requestId = requestCounter.incrementAndGet();
			// The old threat is cleared at once; this change is marked but not fired.
			engine.setThreat((ThreatFinder.Threat) null);
			EVALUATION_EXECUTOR.execute(() -> {
				// Checked before and after the search, because a newer request may arrive while a
				// search runs.
				if (requestCounter.get() != requestId) return;
				ThreatFinder.Threat result = null;
				try {
					result = ThreatFinder.find(position, this::getTimeoutMillis);
				} catch (EngineException error) {
					if (Log.isWarnEnabled())
						Log.warnWithCause("Minacce: valutazione non riuscita", error);
				}
				if (requestCounter.get() == requestId) engine.updateThreat(result);
			});
		}
	}

	public void cancel() {
		synchronized (lock) {
			clearEvaluation();
		}
	}

	/**
	 * Incrementing the counter invalidates in-flight tasks. Nulling lastFen lets the same position
	 * be evaluated again.
	 */
	private void clearEvaluation() {
		lastFen = null;
		requestCounter.incrementAndGet();
		engine.setThreat((ThreatFinder.Threat) null);
	}
}
