/*
 * Parses trimmed decimal text into an Integer, returning null for blank or unparsable input. It
 * also checks optional values against an inclusive range, where blank counts as valid.
 */
package com.sytania;

/**
 * Utility per il parsing di valori interi forniti come stringhe.
 */
public final class IntParser {

	private IntParser() {
	}

	/**
	 * Parsing di un intero, ignorando gli spazi iniziali e finali.
	 *
	 * @param value la stringa da parsare (ammessi null e vuoto)
	 * @return l'intero, oppure {@code null} per qualunque forma non parsabile
	 */
	public static Integer parseIntOrNull(String value) {
		if (value == null || value.isBlank()) {
			return null;
		}
		try {
			// Example: " 42 " gives 42, while "4.2", "0x10" or "3000000000" (outside int range)
			// throw NumberFormatException and give null.
			return Integer.valueOf(value.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Verifica che un valore intero rispetti il range indicato. Un valore assente
	 * e' ammesso.
	 *
	 * @param value il valore grezzo, puo' essere null/vuoto
	 * @param min il minimo del range
	 * @param max il massimo del range
	 * @return {@code true} se null, vuoto o nel range, {@code false} se non parsabile o fuori range
	 */
	public static boolean isIntInRange(String value, int min, int max) {
		if (value == null || value.isBlank()) {
			return true;
		}
		Integer parsed = parseIntOrNull(value);
		// Bounds are inclusive: with min 1 and max 10, "10" gives true, while "11" and "abc" give
		// false.
		return parsed != null && parsed.intValue() >= min && parsed.intValue() <= max;
	}

}
