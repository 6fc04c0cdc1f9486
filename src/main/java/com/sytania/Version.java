/*
 * Parses and compares version strings of the form major.minor, with an optional patch and
 * -SNAPSHOT suffix. Each number has one to four digits, so parsing never overflows, and a missing
 * patch becomes zero. Comparison, equality and hashing use only the three numbers, so 1.2, 1.2.0
 * and 1.2-SNAPSHOT are equal. toString prints 1.2 for all of them, the form used in installer file
 * names.
 */
package com.sytania;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Numero di versione «major.minor», con un terzo numero facoltativo e un
 * eventuale suffisso "-SNAPSHOT". Il confronto ignora il suffisso.
 */
public final class Version implements Comparable<Version> {

	private static final Pattern VERSION_PATTERN =
		Pattern.compile("(\\d{1,4})\\.(\\d{1,4})(?:\\.(\\d{1,4}))?(-SNAPSHOT)?");

	private final int major;
	private final int minor;
	private final int patch;
	private final boolean snapshot;

	private Version(int major, int minor, int patch, boolean snapshot) {
		this.major = major;
		this.minor = minor;
		this.patch = patch;
		this.snapshot = snapshot;
	}

	/**
	 * @return la versione, null se il testo non e' una versione
	 */
	public static Version parse(String value) {
		if (value == null) {
			return null;
		} else {
			// Only surrounding whitespace is trimmed; any other extra text, such as a leading
			// letter, gives null.
			Matcher matcher = VERSION_PATTERN.matcher(value.trim());
			if (!matcher.matches()) {
				return null;
			}
			return new Version(
				Integer.parseInt(matcher.group(1)),
				Integer.parseInt(matcher.group(2)),
				matcher.group(3) == null ? 0 : Integer.parseInt(matcher.group(3)),
				matcher.group(4) != null);
		}
	}
	
	public boolean isSnapshot() {
		return snapshot;
	}

	/**
	 * Confronta major, minor e patch con l'altra versione.
	 */
	public int compareVersions(Version other) {
		int compare = Integer.compare(major, other.major);
		if (compare == 0) {
			compare = Integer.compare(minor, other.minor);
		}
		if (compare == 0) {
			compare = Integer.compare(patch, other.patch);
		}
		return compare;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Version version && compareVersions(version) == 0;
	}

	@Override
	public int hashCode() {
		// Built from the same three fields as equals, so equal versions always share a hash.
		return (major * 31 + minor) * 31 + patch;
	}

	@Override
	public String toString() {
		return major + "." + minor + (patch == 0 ? "" : "." + patch);
	}

	@Override
	public int compareTo(Version other) {
		return compareVersions(other);
	}
}
