/*
 * Checked exception carrying a message and an ErrorKind, so callers can tell site, check and disk
 * failures apart.
 */
package com.sytania;

/**
 * Perche' l'aggiornamento non va a buon fine, con il tipo di errore.
 */
public final class InstallerException extends Exception {

	private static final long serialVersionUID = 1L;

	public enum ErrorKind {

		/**
		 * Il sito non risponde, il manifest non e' valido o l'installer non si
		 * scarica.
		 */
		SITE,

		/**
		 * Il controllo non combacia: l'installer non e' quello del manifest.
		 */
		CHECK,

		/** Sul disco non si riesce a scrivere. */
		DISK
	}

	private final ErrorKind kind;

	/**
	 * Defaults to SITE, the kind ManifestLoader uses for every fetch and parse error.
	 */
	public InstallerException(String message) {
		this(ErrorKind.SITE, message);
	}

	public InstallerException(ErrorKind kind, String message) {
		super(message);
		this.kind = kind;
	}

	/** Il tipo di errore. */
	public ErrorKind getKind() {
		return kind;
	}
}
