/*
 * A single instance that runs commands and queries against the BeanContext under its own monitor.
 * dispatch injects the action's fields, clears deferred notifications queued beforehand, runs
 * execute, then calls firePendingChanges on every ModelObject bean and sends the notifications
 * queued during the action. A failed action still notifies the models but drops its deferred
 * notifications. notifyProperty fires at once through PropertyChangeSupport, while
 * queueNotification only appends. setContext must come before startContext, dispatch and query,
 * which all read the context.
 */
package com.sytania;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;

/**
 * Dispatcher centrale singleton per gli eventi dell'applicazione.
 *
 * <p>Esegue sotto lock i comandi ({@link #dispatch}) e le query ({@link #query}),
 * iniettandone le dipendenze. Al termine di ogni comando notifica i cambiamenti di
 * tutti i {@link ModelObject} e invia le notifiche differite accodate con
 * {@link #queueNotification}. Le notifiche immediate si inviano con
 * {@link #notifyProperty}.</p>
 */
public final class EventDispatcher {

	private static EventDispatcher instance;

	public static EventDispatcher getInstance() {
		if (instance == null) {
			instance = new EventDispatcher();
		}
		return instance;
	}

	/**
	 * Null until setContext; startContext, closeContext, dispatch and query all dereference it.
	 */
	private BeanContext context;
	/**
	 * Listeners are keyed by property name; every notification is fired with a null old value, so
	 * PropertyChangeSupport delivers it even when the value repeats.
	 */
	private final PropertyChangeSupport propertySupport = new PropertyChangeSupport(this);
	/**
	 * Guarded by its own monitor, because queueNotification does not take the dispatcher lock.
	 */
	private final List<PropertyNotification> pendingNotifications = new ArrayList<>();
	/**
	 * Profondita' dei dispatch in corso: 0 = nessuno. Serve a segnalare i dispatch annidati.
	 */
	private int dispatchDepth;

	private EventDispatcher() {
	}

	public void setContext(BeanContext context) {
		this.context = context;
	}

	public BeanContext getContext() {
		return context;
	}

	public BeanInitReport startContext() {
		// Models are notified only after every bean is initialized, so listeners receive the
		// initial state once.
		BeanInitReport res = this.context.initializeBeans();
		//invia ai listener lo stato iniziale dei modelli
		notifyModelListeners();
		return res;
	}

	public void closeContext() {
		this.context.shutdownBeans();
	}

	/**
	 * Esegue un comando e aggiorna il modello. Thread safe
	 *
	 * @param <R> il tipo del valore di ritorno
	 * @param <E> il tipo dell'eccezione lanciabile
	 * @param event l'azione da eseguire
	 * @return il valore restituito dall'azione
	 * @throws E l'eccezione lanciata dall'azione, se prevista
	 */
	public synchronized <R, E extends Exception> R dispatch(EventAction<R, E> event) throws E {
		// The method is synchronized and Java monitors are reentrant, so a nested call from inside
		// an action on the same thread proceeds; the depth only makes it visible as a warning with
		// a stack trace.
		if (this.dispatchDepth > 0 && Log.isWarnEnabled()) {
			Log.warnWithCause("Dispatch annidato dell'evento " + event + " (dispatch() chiamato mentre un altro dispatch() e' in corso sullo stesso thread).",
				new IllegalStateException("Dispatch annidato"));
		}
		// Decremented in finally so the depth returns to 0 even when the action throws.
		this.dispatchDepth++;
		try {
			return runEvent(event);
		} finally {
			this.dispatchDepth--;
		}
	}

	private <R, E extends Exception> R runEvent(EventAction<R, E> event) throws E {
		// Injection happens before the try below, so a missing or ambiguous bean for an @Inject
		// field fails the dispatch before execute and without the failure cleanup.
		this.context.injectInto(event);
		//scarta le notifiche differite accodate fuori da un evento
		synchronized (this.pendingNotifications) {
			// Example: a notification queued while no dispatch runs is lost when the next dispatch
			// starts; only those queued during execute reach flushPending.
			this.pendingNotifications.clear();
		}
		R res;
		// Stays false for checked exceptions too; the catch below logs only RuntimeExceptions, but
		// the finally cleans up after both.
		boolean succeeded = false;
		try {
			if (Log.isDebugEnabled()) {
				Log.debug("Dispatch dell'evento " + event + " ...");
			}
			res = event.execute();
			succeeded = true;
			if (Log.isDebugEnabled()) {
				Log.debug("Evento eseguito. (risultato=" + res + ")");
			}
		} catch (RuntimeException e) {
			if (Log.isErrorEnabled()) {
				Log.error("Evento " + event + " fallito: " + e);
			}
			throw e;
		} finally {
			if (!succeeded) {
				//evento fallito: notifica comunque i modelli e scarta le notifiche differite
				discardAfterFailure(event);
			}
		}
		try {
			if (Log.isDebugEnabled()) {
				Log.debug("Invio dei cambiamenti dei modelli ai listener ...");
			}
			notifyModelListeners();
			if (Log.isDebugEnabled()) {
				Log.debug("Listener aggiornati.");
			}
			// Reached only if notifying the models succeeded; if that throws, the queued
			// notifications stay in the list until the next dispatch clears them.
			flushPending();
			return res;
		} catch (RuntimeException e) {
			if (Log.isErrorEnabled()) {
				Log.error("Invio dei cambiamenti dei modelli ai listener fallito dopo l'evento " + event + ": " + e);
			}
			throw e;
		}
	}

	/**
	 * Pulizia dopo un evento fallito: notifica i cambiamenti dei modelli (un errore qui
	 * viene solo scritto nel log) e scarta le notifiche differite accodate.
	 */
	private void discardAfterFailure(EventAction<?, ?> event) {
		// A failure here is only logged, so the exception from the action is the one that
		// propagates.
		try {
			notifyModelListeners();
		} catch (RuntimeException notifyFailure) {
			if (Log.isErrorEnabled()) {
				Log.errorWithCause("Eccezione nell'invio dei cambiamenti dei modelli ai listener dopo l'evento fallito " + event + ".", notifyFailure);
			}
		}
		synchronized (this.pendingNotifications) {
			// The warning lists the notifications being dropped.
			if (!this.pendingNotifications.isEmpty()) {
				if (Log.isWarnEnabled()) {
					Log.warn("Notifiche lazy scartate dell'evento fallito " + event + ": " + this.pendingNotifications);
				}
				this.pendingNotifications.clear();
			}
		}
	}

	private void notifyModelListeners() {
		// Scans all registered beans on every call, in registration order.
		for (ModelObject modelObject : this.context.getBeans(ModelObject.class)) {
			modelObject.firePendingChanges();
		}
	}

	/**
	 * Esegue una query. Thread safe
	 *
	 * @param <R> il tipo del risultato
	 * @param supplier il supplier da eseguire
	 * @return il risultato ottenuto
	 */
	public synchronized <R> R query(Supplier2<R> supplier) {
		// Queries get injection but neither notify the models nor send queued notifications.
		this.context.injectInto(supplier);
		try {
			if (Log.isDebugEnabled()) {
				Log.debug("Esecuzione della query " + supplier + " ...");
			}
			R res = supplier.get();
			if (Log.isDebugEnabled()) {
				Log.debug("Query eseguita. (risultato=" + res + ")");
			}
			return res;
		} catch (RuntimeException e) {
			if (Log.isErrorEnabled()) {
				Log.error("Query " + supplier + " fallita: " + e);
			}
			throw e;
		}
	}

	/**
	 * Registra un listener per cambiamenti non modello sulla proprieta data
	 *
	 * @param name il nome della proprieta
	 * @param listener il listener
	 */
	public void addListener(String name, PropertyChangeListener listener) {
		this.propertySupport.addPropertyChangeListener(name, listener);
	}

	/**
	 * Pubblica una notifica <b>immediata</b> agli ascoltatori registrati sul nome della proprieta'
	 *
	 * @param name il nome della proprieta'
	 * @param newValue il nuovo valore
	 */
	public void notifyProperty(String name, Object newValue) {
		if (Log.isDebugEnabled()) {
			Log.debug("Invio della notifica " + new PropertyNotification(name, newValue));
		}
		this.propertySupport.firePropertyChange(name, null, newValue);
	}

	/**
	 * Accoda una notifica <b>differita</b> per la proprietà, inviata al termine del prossimo dispatch
	 *
	 * @param name il nome della proprieta'
	 * @param newValue il nuovo valore
	 */
	public void queueNotification(String name, Object newValue) {
		PropertyNotification notification = new PropertyNotification(name, newValue);
		synchronized (this.pendingNotifications) {
			this.pendingNotifications.add(notification);
		}
	}

	/**
	 * Flush di tutte le notifiche accodate tramite {@link #queueNotification}.
	 */
	private void flushPending() {
		List<PropertyNotification> toSend;
		synchronized (this.pendingNotifications) {
			// Copying and clearing before firing means notifications queued by listeners during
			// this loop are not sent now; they wait in the list, which the next dispatch clears at
			// its start.
			toSend = new ArrayList<>(this.pendingNotifications);
			this.pendingNotifications.clear();
		}
		for (PropertyNotification n : toSend) {
			if (Log.isDebugEnabled()) {
				Log.debug("Invio della notifica " + n);
			}
			this.propertySupport.firePropertyChange(n.getName(), null, n.getValue());
		}
	}
}
