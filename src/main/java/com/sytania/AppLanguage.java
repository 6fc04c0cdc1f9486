package com.sytania;

import it.ghero.commons.StringLib;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * Una lingua supportata dall'applicazione.
 * <p>
 * Le lingue supportate sono dichiarate da AppConfig, in ordine di preferenza: la prima è quella
 * principale.
 */
public final class AppLanguage {

    /** Italiano. */
    public static final AppLanguage ITALIAN            = new AppLanguage("it", Locale.ITALY);
    /** Inglese. */
    public static final AppLanguage ENGLISH            = new AppLanguage("en", Locale.ENGLISH);
    /** Chiave della scelta di lingua nelle impostazioni: codice della lingua. */
    public static final String      LANGUAGE_KEY       = "LANGUAGE";

    //------------------------------------------------------------------------- Lingue dell'applicazione

    private static final String systemLanguage = Locale.getDefault(Locale.Category.DISPLAY).getLanguage();
    private static volatile List<AppLanguage> languages;
    private static AppLanguage current;

    private final String code;
    private final Locale locale;

    private AppLanguage(String code, Locale locale) {
        this.code   = code;
        this.locale = locale;
    }

    public String getCode() {
        return code;
    }

    public Locale getLocale() {
        return locale;
    }

    /** Leggibile nella stessa lingua (es. "Italiano" / "English"). */
    public String getDisplayName() {
        return StringLib.capitalize(locale.getDisplayLanguage(locale));
    }

    /**
     * Risorse delle traduzioni nella preferenza di questa lingua, completate da quelle della
     * lingua principale se questa non lo è.
     */
    public String[] getMessageResourcePaths() {
        String path = "/messages_" + code + ".properties";
        return isPrimary() ? new String[]{AppConfig.getInstance().getMessagesResource(), path}
                : new String[]{AppConfig.getInstance().getMessagesResource(), path, "/messages_" + getPrimary().code + ".properties"};
    }

    /** Indica se questa è la lingua principale, dichiarata per prima da AppConfig. */
    public boolean isPrimary() {
        return this == getPrimary();
    }

    /**
     * Tutte le lingue supportate, in ordine di preferenza fissato da AppConfig: la prima è la
     * lingua principale.
     */
    public static List<AppLanguage> getSupported() {
        List<AppLanguage> loaded = languages;
        if (loaded == null) {
            loaded = fromTags(AppConfig.getInstance()
                                     .getLanguageTags());
            languages = loaded;
        }

        return loaded;
    }

    /** Lingua principale. */
    public static AppLanguage getPrimary() {
        return getSupported().get(0);
    }

    /**
     * Traduce gli identificativi di lingua di AppConfig in lingue supportate, scartando i duplicati.
     */
    static List<AppLanguage> fromTags(List<String> tags) {
        List<AppLanguage> result = new ArrayList<>();
        for (String tag : tags) {
            AppLanguage language = switch (tag) {
                case "it", "it-IT" -> ITALIAN;
                case "en"          -> ENGLISH;
                default            -> new AppLanguage(tag.substring(0, tag.indexOf('-') < 0 ? tag.length() : tag.indexOf('-')),
                                                      Locale.forLanguageTag(tag));
            };
            if (result.stream().noneMatch(other -> other.code.equalsIgnoreCase(language.code))) {
                result.add(language);
            }
        }

        return List.copyOf(result);
    }

    /** Lingua corrente: quella letta con {@link #loadFromFile}, altrimenti la principale. */
    public static AppLanguage getCurrent() {
        AppLanguage language = current;
        return language != null ? language : getPrimary();
    }

    /**
     * Legge la scelta di lingua dalle impostazioni e la rende corrente. Senza scelta (anche se il
     * contenuto non si legge) vale la lingua rilevata con {@link #detectDefault()}.
     */
    public static AppLanguage loadFromFile(File file) {
        String tag = null;
        if (file.isFile()) {
            Properties props = new Properties();
            try (InputStreamReader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                props.load(reader);
            } catch (IOException | IllegalArgumentException ignored) {
                // Impostazioni illeggibili: vale la lingua predefinita.
            }

            tag = props.getProperty(LANGUAGE_KEY);
            if (tag == null) {
                tag = props.getProperty("\uFEFF" + LANGUAGE_KEY); // impostazioni salvate con BOM
            }
        }

        AppLanguage result = fromCode(tag);
        current = result;
        Locale.setDefault(result.locale);
        return result;
    }

    /**
     * Lingua dato il codice: senza codice, o con un codice non supportato, vale la lingua rilevata
     * con {@link #detectDefault()}.
     */
    public static AppLanguage fromCode(String code) {
        AppLanguage language = findByCode(code);
        return language != null ? language : detectDefault();
    }

    /**
     * Lingua dato il codice, o {@code null} se il codice è mancante o non supportato.
     */
    public static AppLanguage findByCode(String code) {
        if (StringLib.isBlank(code)) {
            return null;
        }

        for (AppLanguage language : getSupported()) {
            if (language.code.equalsIgnoreCase(code.trim())) {
                return language;
            }
        }

        return null;
    }

    /**
     * Lingua predefinita: la lingua del sistema, se supportata, altrimenti l'inglese, se
     * supportato, altrimenti la lingua principale.
     */
    public static AppLanguage detectDefault() {
        AppLanguage system = findByCode(systemLanguage);
        if (system != null) {
            return system;
        }

        return getSupported().contains(ENGLISH) ? ENGLISH : getPrimary();
    }
}
