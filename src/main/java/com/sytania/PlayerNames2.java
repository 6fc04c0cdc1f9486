/*
 * Works out which side of a game the user played by comparing the White and Black tags with the
 * names stored in three account settings, after reducing both with normalizeName. getPlayerNames
 * builds the normalized list and sideOfPlayer takes it as input, so the list must already hold
 * normalized names for contains to match.
 */
package com.sytania;

import it.chesslab.scoresheet.Scoresheet;
import it.ghero.commons.StringLib;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * Riconoscimento del giocatore umano tra i tag di una partita, confrontando i nomi normalizzati
 * ({@link #normalizeName}): minuscolo, senza segni diacritici e con gruppi di lettere/cifre ordinati, cosi' nome e
 * cognome in ordine inverso coincidono.
 */
public final class PlayerNames2 {

    private static final String[] PLAYER_TAGS= { "PGN_PLAYER_NAME", "LICHESS_ORG_USER", "CHESS_COM_USER" };

    private PlayerNames2() {
    }

    /** I nomi impostati come giocatore, normalizzati e senza doppioni; vuota se nulla e' impostato */
    public static List<String> getPlayerNames() {
        List<String> names= new ArrayList<>();
        for (String tag : PLAYER_TAGS) {
            // Blank settings normalize to "" and are skipped. Duplicates are detected after
            // normalization, so two settings that differ only in case or accents count once.
            String name= normalizeName(Settings.getSetting(tag));
            if (!name.isEmpty() && !names.contains(name)) {
                names.add(name);
            }
        }
        return names;
    }

    /** Lato del giocatore umano nella partita: 0 bianco, 1 nero; {@code null} se non riconosciuto oppure se e'
     *  riconosciuto su entrambi i lati */
    public static Integer sideOfPlayer(Scoresheet scoresheet, List<String> playerNames) {
        boolean asWhite= playerNames.contains(normalizeName(scoresheet.getTag("White")));
        boolean asBlack= playerNames.contains(normalizeName(scoresheet.getTag("Black")));
        // Neither side matching and both sides matching both return null, for example in a game
        // where both tags normalize to the same configured name.
        if (asWhite == asBlack) {
            return null;
        }
        return asWhite ? 0 : 1;
    }

    /** Nome ridotto alla forma confrontabile: segni diacritici via, minuscolo, gruppi di lettere/cifre ordinati e
     *  uniti da uno spazio. Stringa vuota se in bianco */
    static String normalizeName(String name) {
        if (StringLib.isBlank(name)) {
            return "";
        }
        // NFD splits each accented letter into a base letter plus a combining mark, which \p{M}
        // then removes: "É" becomes "e".
        String clean= Normalizer.normalize(name, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT);
        // A leading separator yields an empty first token, hence the filter. Example: "Zeta, Alfa"
        // and "alfa ZETA" both give "alfa zeta".
        return Arrays.stream(clean.split("[^\\p{L}\\p{N}]+"))
                .filter(token-> !token.isEmpty())
                .sorted()
                .collect(Collectors.joining(" "));
    }
}
