/*
 * Maps each theme to its stylesheet and builds the resource URL strings JavaFX expects, always
 * pairing the shared sheet with the theme sheet; it also loads the bundled font files. detect
 * reads the dark-mode option, so stylesheets follows the stored option, while applyTo uses the
 * constant it is called on. Any missing resource fails at once with IllegalStateException.
 */
package com.sytania;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import javafx.scene.Scene;
import javafx.scene.text.Font;

/**
 * Tema grafico dell'interfaccia: l'aspetto è affidato al foglio di stile, quindi
 * chiaro e scuro si alternano senza ricreare la finestra. {@code sytania.css}
 * accoglie tutte le regole comuni, il file del tema solo ciò che cambia tra i due.
 */
enum Theme2 {

    LIGHT("theme-light.css"),
    DARK("theme-dark.css");

    private static final String CSS_DIR = "/com/sytania/view/fx/resources/css/";
    private static final String FONTS_DIR = "/com/sytania/view/fx/resources/fonts/";

    /** Famiglia di caratteri incorporata nell'app, caricata da {@link #loadFonts()}. */
    private static final List<String> FONT_FILES = List.of(
        "SytaniaSans-Regular.ttf",
        "SytaniaSans-Semibold.ttf",
        "SytaniaSans-Bold.ttf",
        "SytaniaSans-Italic.ttf"
    );

    private final String cssFile;

    Theme2(String cssFile) {
        this.cssFile = cssFile;
    }

    /** Il tema in vigore ora, secondo le opzioni. */
    static Theme2 detect() {
        return Settings.isDarkMode() ? DARK : LIGHT;
    }

    /** La pila di fogli di stile gia' in ordine di applicazione per una nuova finestra. */
    static List<String> stylesheets() {
        // Built from detect() rather than from a constant, so it reflects the option at the moment
        // of the call.
        return List.of(resourceUrl("sytania.css"), resourceUrl(detect().cssFile));
    }

    /** Applica a {@code scene} le regole comuni e quelle di questo tema, nell'ordine che rende vincenti le seconde. */
    void applyTo(Scene scene) {
        // setAll replaces any previous pair, so switching theme on a live scene doesn't stack
        // sheets. The theme sheet goes last so its rules win over shared rules of equal
        // specificity.
        scene.getStylesheets().setAll(
            resourceUrl("sytania.css"),
            resourceUrl(cssFile)
        );
    }

    /**
     * Carica la famiglia di caratteri incorporata (v. {@link #FONT_FILES}); lancia
     * {@link IllegalStateException} se un file manca o non si carica.
     */
    static void loadFonts() {
        for (String file : FONT_FILES) {
            // try-with-resources closes each stream. An IOException, including one thrown while
            // closing, is rethrown wrapped.
            try (InputStream is = Theme2.class.getResourceAsStream(FONTS_DIR + file)) {
                // A null stream means the file is absent, and a null Font means JavaFX could not
                // load it. The first failing file stops the loop.
                if (is == null || Font.loadFont(is, 13) == null) {
                    throw new IllegalStateException("Carattere non caricato: " + file);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static String resourceUrl(String name) {
        URL url = Theme2.class.getResource(CSS_DIR + name);
        if (url == null) {
            throw new IllegalStateException("Foglio di stile non trovato: " + name);
        }
        // The external form is the URL string that scene stylesheet lists take.
        return url.toExternalForm();
    }
}
