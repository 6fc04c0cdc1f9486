/*
 * Serves as the JVM default handler for uncaught exceptions and routes each error through handle.
 * handle guards against re-entry on the same thread and drops repeats of the same error signature
 * within five seconds. It then either only logs, when the supplied flag is false, or logs and
 * publishes the error as a one-element list under ErrorKeys.UNEXPECTED_ERROR_KEY via
 * EventDispatcher.notifyProperty. Any failure during this falls back to logging both the original
 * and the new error, and ModeManager sends errors from closing callbacks to the same default
 * handler.
 */
package com.sytania;

import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Gestore unico degli errori imprevisti non intercettati (thread di default).
 *
 * <p>Un'eccezione non catturata viene sempre scritta nel log; se il gestore e'
 * attivo viene inoltre notificata con {@link ErrorKeys#UNEXPECTED_ERROR_KEY}.</p>
 */
public final class UncaughtHandler implements Thread.UncaughtExceptionHandler {

	/**
	 * Finestra entro la quale un errore con la stessa firma (classe + top-of-stack)
	 * non viene mostrato di nuovo.
	 */
	private static final long REPEAT_WINDOW_MS = 5000;

	/**
	 * Per-thread flag: a second error raised on the same thread while handle runs, for example
	 * from a notifyProperty listener, is only logged instead of recursing, and other threads are
	 * unaffected.
	 */
	private final ThreadLocal<Boolean> inHandler = ThreadLocal.withInitial(() -> false);
	private final BooleanSupplier handlerActive;
	/**
	 * These two fields are shared across threads and read or written only inside the synchronized
	 * isRepeat.
	 */
	private String lastErrorKey;
	private long lastErrorTime;

	private UncaughtHandler(BooleanSupplier handlerActive) {
		this.handlerActive = handlerActive;
	}

	/**
	 * Installa il gestore come uncaught-handler di default della JVM.
	 *
	 * @param handlerActive fornitura del flag "gestore attivo": {@code true} permette
	 * l'invio della notifica di errore; {@code false} limita l'imprevisto alla
	 * scrittura nel log.
	 * @return il gestore installato, per consentire la segnalazione esplicita tramite
	 * {@link #handle(Thread, Throwable)}
	 */
	public static UncaughtHandler install(BooleanSupplier handlerActive) {
		UncaughtHandler res = new UncaughtHandler(handlerActive);
		// Replaces any default handler set earlier for the whole JVM.
		Thread.setDefaultUncaughtExceptionHandler(res);
		return res;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		handle(t, e);
	}

	/**
	 * Segnala un errore imprevisto, anche se invocato esplicitamente fuori dal
	 * meccanismo degli uncaught-handler.
	 *
	 * @param t il thread dell'errore
	 * @param e l'errore da segnalare
	 */
	public void handle(Thread t, Throwable e) {
		//protezione dai rientri: un errore durante la segnalazione viene solo scritto nel log
		if (this.inHandler.get()) {
			logFallback("Errore imprevisto durante la gestione di un altro errore imprevisto sul thread \"" + t.getName() + "\"", e);
			return;
		}
		this.inHandler.set(true);
		try {
			// The repeat check comes before the active flag, so the signature is recorded even for
			// errors that are then only logged.
			if (isRepeat(e)) {
				//il log conserva la ripetizione a fini di diagnostica
				if (Log.isErrorEnabled()) {
					Log.error("Errore imprevisto ripetuto sul thread \"" + t.getName() + "\" (non mostrato di nuovo): " + e);
				}
				return;
			}
			if (!this.handlerActive.getAsBoolean()) {
				logFallback("Errore imprevisto sul thread \"" + t.getName() + "\" (nessun gestore attivo)", e);
				return;
			}
			if (Log.isErrorEnabled()) {
				Log.error("Errore imprevisto non gestito sul thread \"" + t.getName() + "\": " + e);
			}
			// PropertyChangeSupport calls the listeners synchronously on the thread that raised
			// the error.
			EventDispatcher.getInstance().notifyProperty(ErrorKeys.UNEXPECTED_ERROR_KEY, List.of(e));
		} catch (Throwable watchdog) {
			logFallback("Errore imprevisto sul thread \"" + t.getName() + "\"", e);
			logFallback("Errore durante la gestione dell'errore imprevisto precedente", watchdog);
		} finally {
			// Reset in finally, including after the early returns, so the next error on this
			// thread is handled normally.
			this.inHandler.set(false);
		}
	}

	/**
	 * Verifica (e aggiorna) la firma dell'ultimo errore segnalato.
	 *
	 * @param e l'errore corrente
	 * @return {@code true} se l'errore precedente e' ancora nella finestra e porta la
	 * stessa firma (classe + top-of-stack) di quello corrente
	 */
	private synchronized boolean isRepeat(Throwable e) {
		StackTraceElement[] stack = e.getStackTrace();
		// Example: the same exception class thrown at the same top frame 3000 ms apart gives the
		// same key and 3000 < 5000, so it is a repeat; 6000 ms apart it is reported again. An
		// empty stack trace gives "?", so all such errors of one class share one signature.
		String key = e.getClass().getName() + "@" + (stack.length > 0 ? stack[0] : "?");
		long now = System.currentTimeMillis();
		boolean res = key.equals(this.lastErrorKey) && now - this.lastErrorTime < REPEAT_WINDOW_MS;
		// Updated even for repeats, so the window slides: identical errors arriving every 4000 ms
		// are shown only the first time.
		this.lastErrorKey = key;
		this.lastErrorTime = now;
		return res;
	}

	private static void logFallback(String message, Throwable e) {
		// If logging itself throws, printStackTrace still writes the original error to standard
		// error.
		try {
			if (Log.isErrorEnabled()) {
				Log.errorWithCause(message, e);
			}
		} catch (Throwable t) {
			//se anche il log fallisce, resta almeno lo stack trace
			e.printStackTrace();
		}
	}

}
