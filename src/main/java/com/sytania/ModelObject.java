/*
 * Base for model objects that batch change notifications. Setters record changed names with
 * markChanged or markAllChanged, and a later firePendingChanges sends one event per recorded name
 * and then empties the record. Marking and firing share the object's monitor, so marks from other
 * threads wait while a batch is delivered. Listeners added with addListener receive every event;
 * those added with addPropertyListener receive only events for their name.
 */
package com.sytania;

import it.ghero.commons.ArrayLib;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashSet;
import java.util.Set;

/**
 * Tiene traccia dei cambiamenti delle proprietà di un oggetto
 * del modello e li notifica agli ascoltatori
 */
public abstract class ModelObject {
	private final PropertyChangeSupport support = new PropertyChangeSupport(this);
	/**
	 * Holds the names changed since the last flush. Because it is a set, marking the same name
	 * twice still gives one event. A null entry stands for the whole object.
	 */
	private final Set<String> pendingProperties = new HashSet<String>();

	private PropertyChangeSupport getSupport() {
		return this.support;
	}

	public final void addListener(final PropertyChangeListener listener) {
		getSupport().addPropertyChangeListener(listener);
	}

	public final void addPropertyListener(final String propertyName, final PropertyChangeListener listener) {
		getSupport().addPropertyChangeListener(propertyName, listener);
	}

	/**
	 * Registra che l'intero oggetto è cambiato (proprietà generica). Al prossimo
	 * {@link #firePendingChanges()} l'evento verrà inviato agli ascoltatori non legati a
	 * una proprietà specifica.
	 */
	protected final synchronized void markAllChanged() {
		this.pendingProperties.add(null);
	}

	/**
	 * Registra che la proprietà con il nome indicato è cambiata. Al prossimo
	 * {@link #firePendingChanges()} l'evento verrà inviato a chi ascolta quella proprietà.
	 * <p>Esempio: <pre>
	 * private int counter;
	 *
	 * public void setCounter(int counter) {
	 *     this.counter = counter;
	 *     markChanged("counter");
	 * }
	 * </pre>
	 */
	protected final synchronized void markChanged(final String propertyName) {
		this.pendingProperties.add(propertyName);
	}

	/**
	 * Notifica agli ascoltatori le proprietà segnate da {@link #markAllChanged()} o
	 * {@link #markChanged(String)} da dopo l'ultima notifica.
	 */
	protected final synchronized void firePendingChanges() {
		if (this.pendingProperties.isEmpty()) {
			return;
		}
		// Old value is null and new value is this, so PropertyChangeSupport never drops the event
		// as unchanged. A null name reaches only generic listeners, so a generic listener gets one
		// event per pending name. Listeners run while this set is being iterated, so they must not
		// mark changes on this object.
		for (final String property : this.pendingProperties) {
			getSupport().firePropertyChange(property, null, this);
		}
		if (Log.isModelDebugEnabled()) {
			final String[] properties = ArrayLib.getStringArray(this.pendingProperties);
			final String propertiesInfo = (properties.length == 1 && properties[0] == null) ?
					"" :
					" (properties -> " + ArrayLib.toString(properties, null, null, ", ", null, null) + ")";
			Log.modelDebug("ModelObject " + getClass().getName() + " changed. " + propertiesInfo + "\r\n" + describeChange());
		}
		// The set is cleared only after every event is sent. If a listener throws, the names stay
		// pending and the next flush sends them all again.
		this.pendingProperties.clear();
	}

	/**
	 * Rappresentazione stampata nel log quando l'oggetto e' cambiato: di default e'
	 * {@link #toString()}.
	 */
	protected String describeChange() {
		return toString();
	}
}
