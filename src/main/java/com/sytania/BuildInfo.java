/*
 * Reads the build identifier from the "build" property of a classpath resource. It falls back to
 * "sviluppo" when the resource, the key or a non-blank value is missing, or when reading fails.
 * buildDate and startupMessage each read the resource again through readBuildVersion; nothing is
 * cached.
 */
package com.sytania;

import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Properties;

/**
 * Informazioni sulla build in uso, lette dalla proprietà "build" della
 * risorsa indicata da {@link AppConfig#buildResourcePath()}.
 */
public final class BuildInfo {
	private BuildInfo() {
	}

	/**
	 * Resolved once when the class loads, which calls AppConfig.getInstance() at that moment.
	 */
	private static final String resourcePath = AppConfig.getInstance().buildResourcePath();
	private static final String buildKey = "build";
	private static final String devVersion = "sviluppo";

	/**
	 * @return identificativo della build, oppure
	 * label di sviluppo se il file manca o non e' leggibile
	 */
	public static String readBuildVersion() {
		try (final InputStream in = BuildInfo.class.getResourceAsStream(resourcePath)) {
			if (in == null) {
				return devVersion;
			}
			final Properties props = new Properties();
			props.load(in);
			final String value = props.getProperty(buildKey);
			return value == null || value.isBlank() ? devVersion : value.trim();
		} catch (final IOException e) {
			return devVersion;
		}
	}

	/**
	 * Data della build (primi 10 caratteri della build, formato ISO).
	 * Fallback a oggi se il campo manca o non e' parsabile.
	 */
	public static LocalDate buildDate() {
		final String version = readBuildVersion();
		// A build date comes only from a value whose first ten characters form an ISO yyyy-MM-dd
		// date. The fallback "sviluppo" has 8 characters, so it skips the parse and gets today.
		if (version.length() >= 10) {
			try {
				return LocalDate.parse(version.substring(0, 10));
			} catch (final DateTimeParseException e) {
				// non c'e' data
			}
		}
		return LocalDate.now();
	}

	/**
	 * Messaggio di avvio.
	 *
	 * @param version label scritta accanto al nome
	 */
	public static String startupMessage(final String version) {
		return AppConfig.getInstance().getAppName() + " " + version + " (build " + readBuildVersion() + ") avviato";
	}
}
