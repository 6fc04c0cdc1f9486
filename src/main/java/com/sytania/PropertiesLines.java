package com.sytania;

import java.util.List;

/**
 * Semantica delle righe dei file {@code .properties}, già dopo la decodifica.
 */
public final class PropertiesLines {

    private PropertiesLines() {
    }

    static final String BOM = "\uFEFF";

    // ----------------------------------------------------------------------------------------- Righe e chiavi

    /**
     * Stabilisce se una riga è un commento, secondo la specifica dei file {@code .properties}:
     * un commento inizia con {@code #} o con {@code !}.
     *
     * @param line riga da esaminare
     * @return {@code true} se la riga è un commento
     */
    public static boolean isComment(String line) {
        return line.startsWith("#") || line.startsWith("!");
    }

    /**
     * Riconosce la chiave di una riga: la chiave termina al primo separatore ({@code =}, {@code :}
     * o spazio bianco).
     *
     * @return la chiave, oppure {@code null} se la riga è vuota o un commento
     */
    public static String extractKey(String line) {
        String strippedLine = line.strip();
        if (strippedLine.isEmpty() || isComment(strippedLine)) {
            return null;
        }

        int len = strippedLine.length();
        for (int idx = 0; idx < len; idx++) {
            char curr = strippedLine.charAt(idx);
            if (curr == '=' || curr == ':' || Character.isWhitespace(curr)) {
                return strippedLine.substring(0, idx);
            }
        }

        return strippedLine; // chiave senza valore
    }

    /**
     * Stabilisce se una riga termina in continuazione, cioè con un numero dispari di barre
     * rovesciate finali; un numero pari è invece la fine della riga logica.
     *
     * @param line riga da esaminare
     * @return {@code true} se la riga continua sulla successiva
     */
    public static boolean endsWithContinuation(String line) {
        int backslashCount = 0;
        for (int idx = line.length() - 1; idx >= 0 && line.charAt(idx) == '\\'; idx--) {
            backslashCount++;
        }

        return backslashCount % 2 == 1;
    }

    /**
     * Avanza alla prossima riga logica: si aggiungono righe fino a che una non termini senza
     * continuazione, così una chiave spezzata su più righe sarà una sola entry.
     *
     * @param lineNr l'indice della riga da cui parte la riga logica corrente
     * @return l'indice della riga successiva alla riga logica corrente
     */
    public static int nextLogicalLineIndex(List<String> lines, int lineNr) {
        if (extractKey(lines.get(lineNr)) == null) {
            return lineNr + 1; // non definisce nessuna chiave
        }

        int        idx        = lineNr;
        while (endsWithContinuation(lines.get(idx)) && (idx + 1 < lines.size())) {
            idx++;
        }

        return idx + 1;
    }

    // ----------------------------------------------------------------------------------------- Carattere speciale

    /** Elimina la BOM dalla prima riga, se presente. */
    static void stripBom(List<String> lines) {
        if (!lines.isEmpty() && lines.getFirst().startsWith(BOM)) {
            lines.set(0, lines.getFirst().substring(1));
        }
    }
}
