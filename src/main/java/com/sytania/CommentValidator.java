/*
 * Accepts a comment when it is null or contains no closing brace '}'; CommentPopup uses this check
 * before saving.
 */
package com.sytania;

/**
 * Controllo dei commenti.
 */
public final class CommentValidator {
	private CommentValidator() {
		// Evita l'istanziazione: la classe è di soli metodi statici.
	}

	/**
	 * Verifica che un commento non contenga il carattere '}'.
	 *
	 * @param comment Commento da controllare.
	 * @return {@code true} se il commento è ammissibile.
	 */
	public static boolean isValid(final String comment) {
		return comment == null || !comment.contains("}");
	}
}
