/*
 * Fetches latest.json from the update site through a pluggable Fetcher and turns it into a
 * Release, rejecting any manifest whose version, pages or installer fields fail validation.
 * newerReleaseFor parses the installed version first, so a bad local version fails before any
 * network call. It then returns the release only when the manifest's version is strictly newer.
 * All failures are InstallerExceptions of kind SITE.
 */
package com.sytania;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Legge il manifest "latest.json" del sito degli aggiornamenti: versione, pagine,
 * note di rilascio e l'eventuale installer con dimensione e SHA-256.
 */
public final class ManifestLoader {

	/**
	 * An IOException from fetch is reported as the site being unreachable, with only the
	 * exception's class name in the message.
	 */
	@FunctionalInterface
	public interface Fetcher {

		/**
		 * Testo dell'url.
		 */
		String fetch(String url) throws IOException;
	}

	public static final String latestFileName = "latest.json";
	
	/**
	 * Exactly 64 lowercase hex digits; it is applied after lowercasing, so uppercase values in the
	 * manifest are accepted.
	 */
	private final static Pattern sha256Pattern =
		Pattern.compile("[0-9a-f]{64}");

	private final String baseUrl;
	private final Fetcher fetcher;

	public ManifestLoader(String baseUrl, Fetcher fetcher) {
		// Ends the base in a slash so that appending latestFileName never doubles or drops the
		// separator.
		this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
		this.fetcher = fetcher;
	}

	/**
	 * Se e' uscita una versione piu' recente di quella in uso.
	 *
	 * @param installedVersion la versione correntemente in uso
	 * @return la nuova versione, null se non c'e'
	 * @throws InstallerException se la versione in uso non e' valida, il sito non
	 * risponde o il manifest non e' valido
	 */
	public Release newerReleaseFor(String installedVersion) throws InstallerException {
		Version installed = Version.parse(installedVersion);
		if (installed == null) {
			throw new InstallerException("versione in uso non valida: " + installedVersion);
		}
		Release latest = fetchManifest(baseUrl + latestFileName);
		// An equal or older release gives null; the comparison ignores the snapshot suffix, and a
		// parsed manifest never has a snapshot version anyway.
		return latest.version().compareVersions(installed) > 0 ? latest : null;
	}

	private Release fetchManifest(String url) throws InstallerException {
		String body;
		try {
			body = fetcher.fetch(url);
		} catch (IOException ignore) {
			throw new InstallerException(
				"sito non raggiungibile (" + ignore.getClass().getSimpleName() + ")");
		}
		return parseManifest(body);
	}

	private static void requireHttps(String url) throws InstallerException {
		try {
			URI uri = new URI(url);
			// Requires an https scheme and a host; an empty string parses as a relative URI with
			// no scheme and fails here.
			if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) {
				throw new InstallerException("manifest senza una pagina https valida");
			}
		} catch (URISyntaxException exception) {
			throw new InstallerException("manifest senza una pagina https valida");
		}
	}

	/**
	 * Legge la versione pubblicata con pagine, note e installer.
	 */
	static Release parseManifest(String json) throws InstallerException {
		JSONObject root;
		try {
			// Null becomes empty text, which JSONObject rejects because it does not start with a
			// brace, so a missing body is reported as an invalid manifest.
			root = new JSONObject(json == null ? "" : json.trim());
		} catch (JSONException exception) {
			throw new InstallerException("manifest non valido");
		}
		Version version = Version.parse(root.optString("version", null));
		// Snapshot builds are never offered as updates.
		if (version == null || version.isSnapshot()) {
			throw new InstallerException("manifest senza una versione valida");
		}
		String page = root.optString("page", "").trim();
		// page is mandatory: a missing or blank value fails the https check.
		requireHttps(page);
		Map<String, String> pages = new HashMap<>();
		JSONObject sites = root.optJSONObject("pages");
		if (sites != null) {
			// Every listed page must be https. Keys are lowercased so lookups ignore case, and
			// keys differing only in case overwrite one another.
			for (String code : sites.keySet()) {
				String site = sites.optString(code, "").trim();
				requireHttps(site);
				pages.put(code.toLowerCase(Locale.ROOT), site);
			}
		}
		Map<String, String> notes = new HashMap<>();
		JSONObject inLanguage = root.optJSONObject("notes");
		if (inLanguage != null) {
			for (String code : inLanguage.keySet()) {
				String text = inLanguage.optString(code, "").trim();
				// Blank notes are dropped rather than failing the manifest.
				if (!text.isEmpty()) {
					notes.put(code.toLowerCase(Locale.ROOT), text);
				}
			}
		}
		String installer = root.optString("installer", "").trim();
		long size = 0;
		String sha256 = "";
		// The installer is optional. When present, size must be positive and sha256 well formed;
		// otherwise the release keeps size 0 and an empty hash.
		if (!installer.isEmpty()) {
			requireHttps(installer);
			size = root.optLong("size", 0);
			sha256 = root.optString("sha256", "").trim().toLowerCase(Locale.ROOT);
			if (size <= 0 || !sha256Pattern.matcher(sha256).matches()) {
				throw new InstallerException(
					"manifest con un installer senza dimensione o SHA-256 validi");
			}
		}
		// The maps are copied into unmodifiable ones, so the Release cannot be changed through
		// them.
		return new Release(version, page, Map.copyOf(pages), root.optString("released", "").trim(),
			Map.copyOf(notes), installer, size, sha256);
	}
}
