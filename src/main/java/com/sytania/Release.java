/*
 * A release offered by the update site, as ManifestLoader reads it from latest.json: the version,
 * the release page (with one page per language), the release date, the notes per language and the
 * optional installer with its size and SHA-256. Language codes are the manifest's keys, lowercased.
 */
package com.sytania;

import java.util.Locale;
import java.util.Map;

/**
 * Una versione disponibile sul sito degli aggiornamenti.
 */
public record Release(Version version, String page, Map<String, String> pages, String released,
        Map<String, String> notes, String installer, long size, String sha256) {

    /** Se la versione ha un installer da scaricare. */
    public boolean hasInstaller() {
        return !installer.isEmpty();
    }

    /** Le note di rilascio nella lingua, vuote se mancano. */
    public String getNotes(String language) {
        return notes.getOrDefault(language.toLowerCase(Locale.ROOT), "");
    }

    /** La pagina della versione nella lingua, altrimenti quella generale. */
    public String getPageUrl(String language) {
        return pages.getOrDefault(language.toLowerCase(Locale.ROOT), page);
    }
}
