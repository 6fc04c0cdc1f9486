/*
 * Merges several java.util.Properties sets into one lookup: classpath resources first, then files,
 * and the first source that holds a key supplies its value. Only the first file is writable.
 * setAll rewrites that file line by line, so untouched lines and comments survive, and then
 * updates the in-memory set so reads see the new values without a reload. Each load remembers the
 * first unreadable file and its bad line, and checkWritable refuses to save over that file. Every
 * key found in any source is registered with TrackedConfig, and every read goes through
 * recordUsedKey.
 */
package com.sytania;

import it.ghero.commons.ArrayLib;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public final class PropertiesConfig extends TrackedConfig {

    /**
     * Resources take indexes 0 to resourcePaths.length-1 and files follow. getString scans in
     * index order, so a lower index means higher priority. For example, with two resources and one
     * file the array has length 3 and the file sits at index 2.
     */
    private final Properties[] sources;
    private final File primaryFile;
    private final File[] files;
    /**
     * This is the same object as sources[resourcePaths.length], so values put here by setAll are
     * seen directly by getString. It is null when there are no files.
     */
    private final Properties writable;

    /**
     * Holds the first failing file only and is reset by reload. errorLine stays 0 when the bad
     * line cannot be found.
     */
    private File errorFile;
    private int errorLine;

    /**
     * Carica gli insiemi di properties in ordine di priorita': prima le risorse
     * sul classpath, poi i file. Una chiave presente in piu' fonti vale quella
     * della prima fonte che la contiene. Il primo file e' quello su cui si scrive.
     */
    public PropertiesConfig(String[] resourcePaths, File[] files) {
        super("properties");
        if (Log.isDebugEnabled()) {
            Log.debug("Caricamento classpath properties " + ArrayLib
                    .toString(resourcePaths, null, null, ", ", null, null) + " ...");
        }
        // A single counter i runs through both loops, so the file sets continue right after the
        // resource sets.
        sources = new Properties[resourcePaths.length + files.length];
        int i = 0;
        for (String path : resourcePaths) {
            sources[i] = new Properties();
            try {
                // A missing resource gives a null stream and leaves an empty set in its slot.
                InputStream in = getClass().getResourceAsStream(path);
                if (in != null) {
                    try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                        sources[i].load(reader);
                    }
                    if (Log.isDebugEnabled()) {
                        Log.debug("Risorsa properties \"" + path + "\" caricata con successo");
                    }
                }
            } catch (IOException | IllegalArgumentException e) {
                if (Log.isErrorEnabled()) {
                    Log.errorWithCause("Si e' verificato un errore nel caricamento della risorsa \"" + path + "\"", e);
                }
            }
            // The counter advances even after a failure, so every path keeps its own slot and the
            // file slots stay where reload expects them.
            i++;
        }
        // The array is copied, so later changes to the caller's array do not change what reload
        // rereads.
        this.files = files.clone();
        for (File file : files) {
            sources[i] = new Properties();
            loadFile(file, sources[i]);
            i++;
        }
        this.primaryFile = files.length > 0 ? files[0] : null;
        // With two resources and one file, writable is sources[2], the set that was loaded from
        // files[0].
        this.writable = files.length > 0 ? sources[resourcePaths.length] : null;
        // Tutte le chiavi note, dai file e dalle risorse.
        for (Properties p : sources) {
            for (String key : p.stringPropertyNames()) {
                addKnownKey(key);
            }
        }
    }

    // Carica il file in properties, svuotandolo prima; in caso di errore memorizza
    // il primo file illeggibile e la riga dell'errore.
    private void loadFile(File file, Properties properties) {
        // Clearing first makes a reload drop keys that were removed from the file since the last
        // load.
        properties.clear();
        try {
            // A missing file or a directory is not an error: the set stays empty and errorFile is
            // untouched.
            if (file.exists() && file.isFile()) {
                try (InputStreamReader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                    properties.load(reader);
                }
                // Un BOM iniziale finisce nella prima chiave.
                stripBom(properties);
                if (Log.isDebugEnabled()) {
                    Log.debug("File di properties \"" + file.getAbsolutePath() + "\" caricato con successo");
                }
                return;
            }
            if (Log.isDebugEnabled()) {
                Log.debug("File di properties \"" + file.getAbsolutePath() + "\" non trovato");
            }
        } catch (IOException | IllegalArgumentException e) {
            if (Log.isWarnEnabled()) {
                Log.warnWithCause("Si e' verificato un errore nel caricamento del file \"" + file.getAbsolutePath() + "\"", e);
            }
            // Only the first failure since construction or the last reload is kept, because reload
            // resets errorFile to null first.
            if (errorFile == null) {
                errorFile = file;
                errorLine = findBadLine(file);
            }
        }
    }

    /**
     * Ricarica i properties dai file, lasciando invariati quelli delle risorse,
     * e azzera l'errore memorizzato.
     */
    public void reload() {
        errorFile = null;
        errorLine = 0;
        // I properties delle risorse stanno davanti: riusa gli stessi insiemi,
        // cosi' il riferimento di ognuno resta valido.
        int i = sources.length - files.length;
        for (File file : files) {
            loadFile(file, sources[i]);
            for (String key : sources[i].stringPropertyNames()) {
                addKnownKey(key);
            }
            i++;
        }
    }

    /**
     * Restituisce il valore della property cercandolo nelle fonti in ordine
     * di priorita', oppure {@code null} se la chiave non c'e'.
     */
    public String getString(String key) {
        recordUsedKey(key);
        for (Properties source : sources) {
            String value = source.getProperty(key);
            if (value != null) {
                // Values are trimmed. A key with a blank value in a higher-priority source still
                // wins and returns "" instead of falling through to later sources.
                return value.trim();
            }
        }
        return null;
    }

    /**
     * Come {@link #getString(String)}, ma converte il valore in intero. Un
     * valore non numerico viene loggato e ignorato, restituendo {@code null}.
     */
    public Integer getInteger(String key) {
        recordUsedKey(key);
        String value = getString(key);
        // An empty value is treated like a missing key. A value of " 42 " is trimmed by getString
        // and parses to 42, while "4.2" logs a warning and gives null.
        if (value == null || value.isEmpty()) {
            return null;
        }
        try {
            return Integer.parseInt(value, 10);
        } catch (NumberFormatException e) {
            if (Log.isWarnEnabled()) {
                Log.warn("Valore non numerico per la property " + key + " (\"" + value + "\"), ignorato");
            }
            return null;
        }
    }

    /**
     * Il primo file che non e' stato possibile caricare, oppure {@code null} se
     * tutti i file erano leggibili.
     */
    public File getErrorFile() {
        return errorFile;
    }

    /**
     * La riga dell'errore di sintassi nel file di {@link #getErrorFile()}.
     * E' {@code 0} quando non e' stato possibile trovare la riga.
     */
    public int getErrorLine() {
        return errorLine;
    }

    // java.util.Properties lascia il BOM UTF-8 all'inizio della prima chiave:
    // lo si toglie.
    private static void stripBom(Properties properties) {
        // stringPropertyNames returns a snapshot of the keys, so removing entries inside this loop
        // is allowed.
        for (String key : properties.stringPropertyNames()) {
            if (!key.startsWith("\uFEFF")) {
                continue;
            }
            String value = properties.getProperty(key);
            properties.remove(key);
            properties.putIfAbsent(key.substring(1), value);
        }
    }

    // java.util.Properties non riporta il numero di riga dell'errore, quindi
    // si ricaricano le righe una alla volta finche' il caricamento fallisce.
    private static int findBadLine(File file) {
        List<String> lines;
        try {
            lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return 0;
        }
        StringBuilder content = new StringBuilder();
        for (int i = 0; i < lines.size(); i++) {
            // The newline keeps each physical line separate, as it was in the file.
            content.append(lines.get(i)).append('\n');
            try {
                new Properties().load(new StringReader(content.toString()));
            } catch (IOException | IllegalArgumentException e) {
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * Imposta un singolo valore, come {@link #setAll}. Un valore null viene
     * scritto come stringa vuota.
     */
    public void set(String key, String value) throws IOException {
        // A null value is turned into "" later, by setAll.
        Map<String, String> values = new LinkedHashMap<>();
        values.put(key, value);
        setAll(values);
    }

    /**
     * Imposta uno o piu' {@code chiave=valore} sul primo file. Non fa nulla se
     * non ci sono file o se tutti i valori coincidono gia' con quelli correnti.
     * Le chiavi esistenti vengono aggiornate sulla loro ultima riga, lasciando
     * intatte le altre righe; le chiavi nuove vengono appese in ordine. Solleva
     * {@link SaveRejectedException} se il file da scrivere non era leggibile.
     */
    public void setAll(Map<String, String> values) throws IOException {
        if (primaryFile == null) {
            return;
        }
        // Nulls become "" before the comparison, so setting null over an existing "" counts as no
        // change.
        Map<String, String> changed = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            changed.put(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
        }
        boolean unchanged = true;
        for (Map.Entry<String, String> entry : changed.entrySet()) {
            // The comparison uses only the writable file's values, not the resources. A value
            // equal to a resource's value, with the key absent from the file, still counts as a
            // change and is written.
            unchanged &= entry.getValue().equals(writable.getProperty(entry.getKey()));
        }
        if (unchanged) {
            return;
        }
        // Rifiuta se il file da scrivere non era leggibile.
        checkWritable();
        // The file is written before memory is updated. If writeLines throws, writable keeps its
        // old values.
        writeLines(buildLines(changed));
        // Allinea i valori in memoria a quelli scritti.
        for (Map.Entry<String, String> entry : changed.entrySet()) {
            writable.setProperty(entry.getKey(), entry.getValue());
            addKnownKey(entry.getKey());
        }
    }

    /**
     * Rifiuta il salvataggio quando il file da scrivere e' quello che non e'
     * stato possibile caricare.
     */
    public void checkWritable() throws SaveRejectedException {
        if (primaryFile != null && primaryFile.equals(errorFile)) {
            throw new SaveRejectedException(errorFile);
        }
    }

    // Costruisce le righe del file: ogni chiave da scrivere sostituisce la sua
    // ultima riga logica, le sue righe precedenti vengono tolte; le altre righe
    // restano com'erano e le chiavi nuove vanno in coda, in ordine di inserimento.
    private List<String> buildLines(Map<String, String> set) throws IOException {
        List<String> lines = new ArrayList<>();
        // When the file does not exist yet, the list starts empty and every key ends up appended
        // at the end.
        if (primaryFile.exists()) {
            lines.addAll(Files.readAllLines(primaryFile.toPath(), StandardCharsets.UTF_8));
            PropertiesLines.stripBom(lines);
        }
        // Per ogni chiave da scrivere, l'indice della sua ultima riga logica.
        Map<String, Integer> lastIndexOfKey = new HashMap<>();
        int index = 0;
        // First pass: walks the file by logical lines, as given by
        // PropertiesLines.nextLogicalLineIndex, and keeps the start index of the last logical line
        // of each key being written.
        while (index < lines.size()) {
            String key = PropertiesLines.extractKey(lines.get(index));
            if (key != null && set.containsKey(key)) {
                lastIndexOfKey.put(key, index);
            }
            index = PropertiesLines.nextLogicalLineIndex(lines, index);
        }
        List<String> out = new ArrayList<>();
        index = 0;
        while (index < lines.size()) {
            String key = PropertiesLines.extractKey(lines.get(index));
            if (key == null || !set.containsKey(key)) {
                // Comments, blank lines and other keys are copied whole, continuation lines
                // included.
                out.addAll(lines.subList(index, PropertiesLines.nextLogicalLineIndex(lines, index)));
            } else if (lastIndexOfKey.get(key) == index) {
                // The key is written as it was extracted. Only the value is escaped.
                out.add(key + "=" + escape(set.get(key)));
            }
            index = PropertiesLines.nextLogicalLineIndex(lines, index);
        }
        // New keys are appended in the map's iteration order, which is the caller's insertion
        // order because setAll builds a LinkedHashMap.
        for (Map.Entry<String, String> entry : set.entrySet()) {
            if (!lastIndexOfKey.containsKey(entry.getKey())) {
                out.add(entry.getKey() + "=" + escape(entry.getValue()));
            }
        }
        return out;
    }

    // Escape per Properties.load(): backslash, a-capo e ritorno a capo.
    private static String escape(String value) {
        // Backslashes are doubled first, so the backslashes added for \r and \n are not doubled
        // again. The value a\b followed by a newline and c becomes a\\b\nc.
        return value.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n");
    }

    // Scrive le righe sul primo file.
    private void writeLines(List<String> lines) throws IOException {
        AtomicFiles.writeLines(primaryFile, AppConfig.getInstance().getAppFileName("properties"), lines, StandardCharsets.UTF_8);
    }

}
