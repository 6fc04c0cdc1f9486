/*
 * Shortens text to a pixel width by dropping whole words from the end, with the caller supplying
 * the function that measures width.
 */
package com.sytania;

import it.ghero.commons.StringLib;
import it.ghero.commons.Validate;

import java.util.function.ToIntFunction;

/**
 * Fits text into a measured width by cutting it at word boundaries.
 */
public final class TextFit {

	private TextFit() {
	}

	/** The glyph drawn in place of clipped text. */
	public static final String ELLIPSIS = "\u2026";

	/**
	 * The longest word-bounded prefix of {@code text} (trailing space stripped, {@link #ELLIPSIS}
	 * appended) whose measured width fits {@code maxWidth}; {@link #ELLIPSIS} alone when no
	 * prefix fits, the stripped text unchanged when it needs no cutting.
	 *
	 * @param measure the width a candidate string occupies
	 */
	public static String truncateToWidth(String text, int maxWidth, ToIntFunction<String> measure) {
		Validate.notNull(measure);
		// Null text is made safe and stripped before measuring; text that fits is returned without
		// any ellipsis.
		String candidate = StringLib.safe(text).strip();
		if (measure.applyAsInt(candidate) <= maxWidth) {
			return candidate;
		}
		// Spaces are visited right to left, so the longest prefix is tried first: "Sicilian
		// Defense Najdorf" tries "Sicilian Defense …" and then "Sicilian …".
		for (int space = candidate.lastIndexOf(' '); space > 0;
				space = candidate.lastIndexOf(' ', space - 1)) {
			String prefix = candidate.substring(0, space).stripTrailing() + " " + ELLIPSIS;
			if (measure.applyAsInt(prefix) <= maxWidth) {
				return prefix;
			}
		}
		// The lone ellipsis is returned even when it is itself wider than maxWidth.
		return ELLIPSIS;
	}
}
