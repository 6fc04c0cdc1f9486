/*
 * Keeps the application's objects in a registration-ordered list and serves them by type: getBeans
 * returns every match and getBean insists on exactly one. injectInto uses reflection to fill
 * @Inject fields with the single bean of each field's type, walking up the class hierarchy.
 * initializeBeans first injects every bean, then calls visit on each Visitor and collects errors
 * in a BeanInitReport. shutdownBeans calls finish on the Visitors in reverse order.
 */
package com.sytania;

import it.ghero.commons.CommonsLib;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registro dei bean dell'applicazione.
 *
 * <p>Ogni bean va registrato esplicitamente con {@link #register(Object)}; i campi
 * annotati con {@link Inject} vengono popolati per tipo. I bean che implementano
 * {@link Visitor} vengono inizializzati e chiusi insieme al contesto.</p>
 */
public abstract class BeanContext {

	/**
	 * Duplicates are allowed; registering the same instance twice makes getBean and injection for
	 * its type fail.
	 */
	private final List<Object> beans = new ArrayList<>();

	/**
	 * Registra un bean. L'injection dei suoi campi {@link Inject} avviene
	 * all'inizializzazione del contesto.
	 *
	 * @param bean l'istanza da registrare
	 */
	public final void register(Object bean) {
		// Nothing is injected here; only initializeBeans or an explicit injectInto fills the
		// fields.
		this.beans.add(bean);
	}

	/**
	 * Recupera l'unico bean di un tipo.
	 *
	 * @param <T> il tipo di bean ricercato
	 * @param type il tipo del bean ricercato
	 * @return l'istanza del bean univoco
	 * @throws RuntimeException se non ne viene trovato nessuno o piu' di uno
	 */
	public final <T> T getBean(Class<T> type) {
		// Both the empty and the ambiguous case throw, so callers never get null.
		List<T> results = getBeans(type);
		if (results.isEmpty()) {
			throw new RuntimeException("Nessun bean trovato di tipo " + type.getSimpleName());
		}
		if (results.size() > 1) {
			throw new RuntimeException("Trovati " + results.size() + " bean di tipo " + type.getSimpleName() + ", atteso esattamente 1");
		}
		return results.getFirst();
	}

	/**
	 * Ricerca tutti i bean di un tipo, comprese interfacce e sottoclassi.
	 *
	 * @param <T> il tipo di bean ricercato
	 * @param type il classtype del bean ricercato
	 * @return la lista con tutti i bean trovati
	 */
	@SuppressWarnings("unchecked")
	public final <T> List<T> getBeans(Class<T> type) {
		List<T> res = new ArrayList<>();
		for (Object b : this.beans) {
			// Matching uses the runtime class of each bean against the requested type.
			if (CommonsLib.isDescendant(b.getClass(), type)) {
				res.add((T) b);
			}
		}
		return res;
	}

	/**
	 * Factory method per l'istanza di nuovi bean con field injection.
	 * Utilizza il costruttore no-arg.
	 *
	 * @param type la classe del bean da creare
	 * @param <T> il tipo del bean, lo stesso espresso nella classe
	 * @return l'istanza del bean creato
	 */
	public <T> T createBean(Class<T> type) {
		try {
			// getDeclaredConstructor also finds non-public constructors, but without setAccessible
			// newInstance fails for those not accessible here, ending in the wrapped
			// RuntimeException.
			T b = type.getDeclaredConstructor().newInstance();
			injectInto(b);
			return b;
		} catch (Exception e) {
			// Exception is caught broadly, so a RuntimeException from injectInto is wrapped too.
			throw new RuntimeException("Errore creazione bean " + type.getSimpleName(), e);
		}
	}

	/**
	 * Factory method per l'istanza di nuovi bean con field injection.
	 * Utilizza il costruttore con gli argomenti dati.
	 *
	 * @param type la classe del bean da creare
	 * @param args gli argomenti del costruttore
	 * @param <T> il tipo del bean, lo stesso espresso nella classe
	 * @return l'istanza del bean creato
	 */
	public <T> T createBeanWithArgs(Class<T> type, Object... args) {
		try {
			// The constructor is looked up by the exact runtime classes of the arguments: an
			// Integer argument does not match an int or Number parameter, and a null argument
			// fails in getClass, both ending in the wrapped exception.
			T b = type.getDeclaredConstructor(Arrays.stream(args)
				.map(Object::getClass).toArray(Class<?>[]::new))
				.newInstance(args);
			injectInto(b);
			return b;
		} catch (Exception e) {
			throw new RuntimeException("Errore creazione bean " + type.getSimpleName() + " con args " + Arrays.toString(args), e);
		}
	}

	/**
	 * Esegue l'injection in tutti i bean registrati e inizializza quelli che
	 * supportano {@link Visitor}.
	 *
	 * @return il report con gli errori dell'inizializzazione
	 */
	BeanInitReport initializeBeans() {
		//fase 1: injection di tutti i campi @Inject
		for (Object b : this.beans) {
			// All beans are injected before any visit runs, so a bean's visit can use dependencies
			// registered after it.
			injectInto(b);
		}
		//fase 2: inizializzazione dei bean
		BeanInitReport res = new BeanInitReport();
		for (Object b : this.beans) {
			if (b instanceof Visitor) {
				Visitor v = (Visitor) b;
				if (Log.isDebugEnabled()) {
					Log.debug("Inizializzazione bean " + b.getClass() + " ...");
				}
				// The error count before visit shows whether this bean added errors, either
				// through the report or by throwing.
				int size = res.getErrors().size();
				try {
					v.visit(res);
				} catch (RuntimeException e) {
					if (Log.isErrorEnabled()) {
						Log.errorWithCause("Errore imprevisto nell'inizializzazione del bean " + b.getClass(), e);
					}
					// A failing bean is recorded and the loop goes on with the rest.
					res.addError(e);
				}
				if (size == res.getErrors().size()) {
					if (Log.isDebugEnabled()) {
						Log.debug("Bean " + b.getClass() + " inizializzato con successo");
					}
				} else {
					if (Log.isDebugEnabled()) {
						Log.debug("Bean " + b.getClass() + " inizializzato con errori, controllare i log generati");
					}
				}
			}
		}
		return res;
	}

	/**
	 * Chiude, in ordine inverso di registrazione, tutti i bean registrati che
	 * supportano {@link Visitor}.
	 */
	void shutdownBeans() {
		// Works on a copy so that reversing leaves the registration order intact.
		List<Object> beans = new ArrayList<>(this.beans);
		//shutdown in ordine inverso
		Collections.reverse(beans);
		for (Object b : beans) {
			if (b instanceof Visitor) {
				Visitor v = (Visitor) b;
				if (Log.isDebugEnabled()) {
					Log.debug("Chiusura bean " + b.getClass() + " ...");
				}
				try {
					v.finish();
					if (Log.isDebugEnabled()) {
						Log.debug("Bean " + b.getClass() + " chiuso con successo");
					}
				} catch (Exception e) {
					if (Log.isErrorEnabled()) {
						Log.errorWithCause("Si e' verificato un errore imprevisto nella chiusura del Bean " + b.getClass(), e);
					}
				}
			}
		}
	}

	/**
	 * Inietta le dipendenze in un oggetto.
	 *
	 * @param target il target dell'injection
	 */
	public void injectInto(Object target) {
		injectFields(target);
	}

	/**
	 * Popola i campi {@link Inject} della classe dell'oggetto e delle sue superclassi
	 * con l'unico bean del tipo del campo.
	 *
	 * @param target l'oggetto di cui popolare i campi
	 */
	private void injectFields(Object target) {
		Class<?> cls = target.getClass();
		// Walks from the runtime class up to, but not including, Object, so inherited private
		// @Inject fields are set as well.
		while (cls != null && cls != Object.class) {
			for (Field f : cls.getDeclaredFields()) {
				if (f.isAnnotationPresent(Inject.class)) {
					List<?> list = getBeans(f.getType());
					Object service = null;
					// Zero or several beans of the field's declared type both throw; example: two
					// beans implementing the field's interface make injection fail, and fields set
					// earlier on the target keep their values.
					if (list.size() == 1) {
						service = list.getFirst();
					} else {
						throw new RuntimeException("Errore field injection indefinita su " + cls.getSimpleName() + "." + f.getName());
					}
					f.setAccessible(true);
					try {
						f.set(target, service);
					} catch (IllegalAccessException e) {
						throw new RuntimeException("Errore field injection su " + cls.getSimpleName() + "." + f.getName(), e);
					}
				}
			}
			cls = cls.getSuperclass();
		}
	}

}
