package com.sytania;

/**
 * Ricevitore delle notifiche sui cambi di modalita' del {@link ModeManager}.
 */
public interface ModeListener {
	
	/**
	 * La modalita' indicata sta per essere chiusa.
	 * 
	 * @param name il nome della modalita'
	 */
	void onModeClosing(String name);
	
	/**
	 * La modalita' indicata sta per essere riaperta senza reinizializzazione.
	 * 
	 * @param name il nome della modalita'
	 */
	void onModeOpening(String name);
	
}
