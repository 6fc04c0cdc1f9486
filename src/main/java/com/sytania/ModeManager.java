/*
 * Keeps a registry of named mode components in registration order and tracks the active one by
 * name. Opening a mode first closes the active one through closeCurrent. That step asks the
 * component whether it may close: isAvailable when moving to a different mode, isEnabled
 * otherwise, unless the close is unconditional. Only if the close succeeds does activate mark the
 * new component active. It then either calls init with the parameters or, when the mode is already
 * initialized with nothing pending, notifies the listener and calls onShow. requestMode adds the
 * optional close guard on top of openMode, and every mode must be registered before it is opened,
 * since activate rejects unknown names.
 */
package com.sytania;

import it.ghero.commons.ArrayLib;
import it.ghero.commons.CommonsLib;
import it.ghero.commons.Validate;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Gestore singleton delle modalita' dell'applicazione.
 *
 * <p>Ogni modalita' e' un {@link BaseComponent} registrato tramite
 * {@link #register(BaseComponent)}. Il manager ne tiene traccia per nome e sa
 * quale e' attiva.</p>
 *
 * <p>{@link #openMode(String)} apre (o riapre senza reinizializzazione) la modalita'
 * indicata chiudendo quella corrente, {@link #closeMode(boolean)} chiude quella
 * attiva.</p>
 */
public final class ModeManager {

	/**
	 * The single instance is created lazily by getInstance and stays null until that first call,
	 * which getActiveMode relies on to avoid creating it.
	 */
	private static ModeManager instance = null;

	/**
	 * Restituisce (creandola al primo accesso) l'istanza singleton.
	 *
	 * @return il gestore delle modalita'
	 */
	public static ModeManager getInstance() {
		if (instance == null) {
			instance = new ModeManager();
		}
		return instance;
	}

	/**
	 * Restituisce la modalita' attualmente attiva, oppure {@code null}.
	 * <p>Accede all'istanza senza crearla: se il gestore non esiste (ancora) non
	 * c'e' alcuna modalita' attiva, e questo metodo restituisce {@code null}.</p>
	 *
	 * @return la modalita' attiva, oppure {@code null}
	 */
	public static BaseComponent getActiveMode() {
		// Reading the field directly lets callers such as DataFolderActions ask for the active
		// mode without creating the manager; with no manager they get null, which they treat as no
		// active mode.
		return instance == null ? null : instance.getCurrentMode();
	}

	/**
	 * The LinkedHashMap keeps registration order for getModeNames; registering a second component
	 * with the same getName replaces the first.
	 */
	private final Map<String, BaseComponent> modes = new LinkedHashMap<>();
	/**
	 * Name of the active mode, or null when none; the component itself is always looked up in
	 * modes, so this is the only active-mode state.
	 */
	private String currentName = null;
	/**
	 * Consulted only by requestMode; openMode, openModeWith and switchMode ignore it.
	 */
	private BooleanSupplier closeGuard = null;
	private ModeListener listener = null;

	private ModeManager() {
	}

	/**
	 * Registra una modalita' e ne popola le dipendenze {@code @Inject} dal contesto
	 * dei bean.
	 *
	 * @param component il componente modalita'
	 */
	public void register(BaseComponent component) {
		// The component is stored before injection, so it stays registered even if injectInto
		// throws; injection needs the dispatcher's BeanContext to have been set with setContext
		// first.
		modes.put(component.getName(), component);
		EventDispatcher.getInstance().getContext().injectInto(component);
	}

	/**
	 * Imposta il controllo eseguito da {@link #requestMode(String)} prima di cambiare
	 * modalita'.
	 * <p>Se il controllo restituisce {@code false} il cambio di modalita' viene annullato.</p>
	 *
	 * @param guard il controllo preliminare, oppure {@code null}
	 */
	public void setCloseGuard(BooleanSupplier guard) {
		this.closeGuard = guard;
	}

	/**
	 * Imposta il ricevitore di notifiche sui cambi di modalita'.
	 *
	 * @param listener il ricevitore, oppure {@code null}
	 */
	public void setListener(ModeListener listener) {
		this.listener = listener;
	}

	/**
	 * Restituisce i nomi di tutte le modalita' registrate.
	 *
	 * @return i nomi delle modalita', nell'ordine di registrazione
	 */
	public String[] getModeNames() {
		return ArrayLib.getStringArray(modes.keySet());
	}

	/**
	 * Restituisce la modalita' con il nome indicato.
	 *
	 * @param name il nome della modalita'
	 * @return il componente modalita', oppure {@code null} se non registrato
	 */
	public BaseComponent getMode(String name) {
		return modes.get(name);
	}

	/**
	 * Restituisce la modalita' attualmente attiva.
	 *
	 * @return il componente modalita' corrente, oppure {@code null} se nessuna
	 */
	public BaseComponent getCurrentMode() {
		return currentName == null ? null : modes.get(currentName);
	}

	/**
	 * Cambia la modalita' attiva, inizializzandola con i parametri indicati.
	 *
	 * @param name il nome della modalita' di destinazione
	 * @param params i parametri di inizializzazione
	 */
	public void switchMode(String name, Map<String, Object> params) {
		// Delegates to openModeWith, so the close guard is skipped, the mode is always
		// reinitialized and the boolean outcome is dropped.
		openModeWith(name, params);
	}

	/**
	 * Passa alla modalita' indicata rispettando il controllo preliminare.
	 * <p>Se si e' gia' in quella modalita' non fa nulla; se il controllo preliminare
	 * lo impedisce non cambia modalita'; altrimenti apre (o riapre) la
	 * modalita' indicata.</p>
	 *
	 * @param name il nome della modalita' di destinazione
	 */
	public void requestMode(String name) {
		BaseComponent current = getCurrentMode();
		// Requesting the mode that is already active does nothing at all, not even onShow.
		if (current == null || !CommonsLib.equals(current.getName(), name)) {
			// The guard runs only when a change would actually happen, and a null guard allows
			// every change; the result of openMode is ignored, so a refusal from the current mode
			// leaves it active without further action.
			if (this.closeGuard == null || this.closeGuard.getAsBoolean()) {
				openMode(name);
			}
		}
	}

	/**
	 * Apre la modalita' indicata, chiudendo quella corrente.
	 * <p>Se la modalita' e' gia' inizializzata e non ha lavoro in sospeso non viene
	 * reinizializzata.</p>
	 *
	 * @param name il nome della modalita' da aprire
	 * @return {@code true} se l'apertura e' riuscita, {@code false} se la chiusura
	 * della modalita' corrente non e' avvenuta
	 */
	public boolean openMode(String name) {
		Validate.notNull(name);
		// A fresh empty map is passed, so a mode that does get initialized here receives no
		// parameters.
		return activate(name, new HashMap<>(), false);
	}

	/**
	 * Apre la modalita' indicata, chiudendo quella corrente, e la inizializza sempre
	 * con i parametri ricevuti, a differenza di {@link #openMode(String)}.
	 *
	 * @param name il nome della modalita' da aprire
	 * @param params i parametri di inizializzazione
	 * @return {@code true} se l'apertura e' riuscita, {@code false} se la chiusura
	 * della modalita' corrente non e' avvenuta
	 */
	public boolean openModeWith(String name, Map<String, Object> params) {
		Validate.notNull(name);
		Validate.notNull(params);
		return activate(name, params, true);
	}

	/**
	 * Shared by openMode and openModeWith; forceInit decides whether init runs even for an already
	 * initialized mode.
	 */
	private boolean activate(String name, Map<String, Object> params, boolean forceInit) {
		// Unknown names are rejected before anything is closed, so a bad name leaves the current
		// mode active.
		if (!this.modes.containsKey(name)) {
			throw new IllegalArgumentException("Modalita' non registrata: " + name);
		}
		//chiude la modalita' corrente; se si passa ad un'altra modalita' ne usa il controllo isAvailable
		boolean res = closeCurrent(false, !CommonsLib.equals(this.currentName, name));
		if (res) {
			// Set only after a successful close, which has already cleared currentName.
			this.currentName = name;
			BaseComponent component = getCurrentMode();
			// The component is marked active before init or onShow, so it stays active even if
			// they throw; the exception propagates after the finally block.
			component.setActive(true);
			try {
				//inizializza la modalita' se non lo e' ancora, se richiesto o se ha lavoro in sospeso;
				//altrimenti la riapre senza reinizializzarla
				if (!component.isInitialized() || forceInit || component.hasPendingWork()) {
					component.init(params);
				} else {
					if (listener != null) {
						listener.onModeOpening(name);
					}
					component.onShow();
				}
			} finally {
				// In finally so the mode name is logged even when init or onShow throws.
				UiHandler.getInstance().logInfo(name);
			}
		}
		// False means the current mode refused to close and is still active.
		return res;
	}

	/**
	 * Chiude la modalita' attualmente attiva.
	 *
	 * @param unconditional {@code true} per chiuderla senza controlli, {@code false}
	 * per chiuderla solo se la modalita' lo consente
	 * @return {@code true} se e' stata chiusa
	 */
	public boolean closeMode(boolean unconditional) {
		// Public closing passes force=false, so unless unconditional is true the component's
		// isEnabled decides.
		return closeCurrent(unconditional, false);
	}

	private boolean closeCurrent(boolean unconditional, boolean force) {
		// Starts true so that closing with no active mode counts as success.
		boolean res = true;
		BaseComponent component = getCurrentMode();
		if (component != null) {
			// unconditional short-circuits both checks; otherwise force selects isAvailable over
			// isEnabled.
			res = unconditional || (force ? component.isAvailable() : component.isEnabled());
			if (res) {
				try {
					if (this.listener != null) {
						this.listener.onModeClosing(this.currentName);
					}
					// The listener is told before onRefresh, and both run inside the same try.
					component.onRefresh();
				} catch (RuntimeException e) {
					//la modalita' viene rilasciata comunque, l'errore va segnalato
					Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
					// A RuntimeException from the listener or onRefresh does not stop the release:
					// it goes to the JVM default handler (an UncaughtHandler once installed), or
					// to the log when none is set, and the mode is still deactivated below.
					if (handler != null) {
						handler.uncaughtException(Thread.currentThread(), e);
					} else if (Log.isErrorEnabled()) {
						Log.errorWithCause("Errore imprevisto nella chiusura della modalita' " + this.currentName, e);
					}
				}
				// Reached whenever res is true, including after a failed callback, so afterwards
				// no mode is active.
				component.setActive(false);
				this.currentName = null;
			}
		}
		return res;
	}

}
