/*
 * Turns PGN text into main-line move tokens in a single scan of the characters. Headers, '%'
 * lines, brace and semicolon comments and parenthesised variations are skipped, and the remaining
 * runs are cut at whitespace and delimiters. normalizeSan then strips move numbers and suffixes
 * and drops tokens that are not moves. Nothing is checked against a board, so the list may contain
 * illegal moves.
 */
package com.sytania;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Estrazione delle semimosse da un testo PGN, senza ricorrere al motore di scacchi.
 */
public final class PgnMoveParser
{
    // Simboli di annotazione scritti per esteso, da non scambiare per mosse.
    private static final Set<String> ANNOTATION_SYMBOLS = Set.of(
            "!", "?", "!!", "??", "!?", "?!", "□", "=", "∞",
            "+=", "+/=", "⩲", "=+", "=/+", "⩱",
            "±", "+/-", "∓", "-/+", "+-", "+--", "-+", "--+",
            "∆", "Δ", "⌓", "N");

    private PgnMoveParser()
    {
    }

    /**
     * Estrae le mosse della variante principale, scartando intestazioni,
     * commenti, varianti, numeri di mossa, NAG e risultato.
     */
    public static List<String> extractMoves(String pgnText)
    {
        List<String> moves = new ArrayList<>();

        int i = 0, length = pgnText.length();
        // Counts the open '(' characters; only tokens at depth 0 are kept, and a stray ')' is
        // clamped so the depth never goes negative.
        int depth = 0;
        // True at the start of the text and right after a newline or a skipped line.
        boolean lineStart = true;

        while (i < length) {
            char c = pgnText.charAt(i);

            // Intestazioni e direttive '%' si riconoscono solo a inizio riga e si
            // saltano fino a fine riga.
            if (lineStart && (c == '[' || c == '%')) {
                i = skipLine(pgnText, i);
                continue;
            }

            // Any other character clears the flag, so a '[' in the middle of a line is read as
            // part of a token.
            lineStart = (c == '\n');

            // Commento tra graffe.
            if (c == '{') {
                int end = pgnText.indexOf('}', i + 1);
                // An unclosed brace turns the rest of the text into a comment.
                i = (end < 0) ? length : end + 1;
                continue;
            }

            if (c == ';') {
                i = skipLine(pgnText, i);
                // skipLine returns the position after the newline, so the next character starts a
                // line.
                lineStart = true;
                continue;
            }

            if (c == '(') {
                depth++;
                i++;
                continue;
            }

            if (c == ')') {
                depth = Math.max(0, depth - 1);
                i++;
                continue;
            }

            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }

            // Un token: numero di mossa, mossa, annotazione o risultato.
            int start = i;

            while (i < length && !isTokenEnd(pgnText.charAt(i)))
                i++;

            // Tokens inside variations are still scanned, so that the position advances, but they
            // are discarded.
            if (depth == 0) {
                String move = normalizeSan(pgnText.substring(start, i));
                if (move != null)
                    moves.add(move);
            }
        }

        return moves;
    }

    private static int skipLine(String text, int from)
    {
        int newline = text.indexOf('\n', from);
        return (newline < 0) ? text.length() : newline + 1;
    }

    /**
     * Vero per i caratteri che chiudono un token.
     */
    private static boolean isTokenEnd(char c)
    {
        return Character.isWhitespace(c)
                || c == '{' || c == '}' || c == '(' || c == ')' || c == ';';
    }

    /**
     * Toglie al token il numero di mossa e i suffissi (scacco, matto, punti
     * esclamativi e interrogativi, en passant); restituisce {@code null} per i
     * token che non sono mosse (numeri, NAG, simboli di annotazione, risultati).
     */
    private static String normalizeSan(String token)
    {
        int index = 0;

        Set<String> annotationSymbols = ANNOTATION_SYMBOLS;

        // For example, "12...Nxe5+!" loses "12", then the dots here, and then "+!" below, which
        // leaves "Nxe5".
        while (index < token.length() && Character.isDigit(token.charAt(index)))
            index++;

        // Results such as "1-0" have digits followed by '-' and not '.', so they fall through and
        // are caught by the comparisons below.
        if (index > 0 && index < token.length() && token.charAt(index) == '.') {
            // Numero di mossa, col punto singolo dei bianchi o quello triplo dei neri.
            while (index < token.length() && token.charAt(index) == '.')
                index++;

            token = token.substring(index);
        }
        else if (index > 0 && index == token.length()) {
            // Numero da solo.
            return null;
        }

        // This drops NAGs such as "$14", evaluations such as "+-", results, and a lone "12." that
        // the number stripping left empty.
        if (token.isEmpty()
                || token.charAt(0) == '$'
                || annotationSymbols.contains(token)
                || token.equals("*") || token.equals("1-0")
                || token.equals("0-1") || token.equals("1/2-1/2")
                || token.startsWith("."))
            return null;

        if (token.endsWith("e.p."))
            token = token.substring(0, token.length() - 4);

        int end = token.length();

        // A token made only of suffixes, such as "+", shrinks to nothing and returns null.
        while (end > 0 && "+#!?".indexOf(token.charAt(end - 1)) >= 0)
            end--;

        return (end == 0) ? null : token.substring(0, end);
    }
}
