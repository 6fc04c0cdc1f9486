// Stand-in for the outside library it.chesslab.chessboard (not served by any registry): only the members this project calls.
package it.chesslab.chessboard;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads the parts of a SAN text without a position. */
public final class NotationParser {

    private static final Pattern CASTLE = Pattern.compile("(O-O(-O)?|0-0(-0)?)[+#]?");
    private static final Pattern SAN = Pattern.compile(
            "([KQRBN])?([a-h])?([1-8])?x?([a-h][1-8])(=?[QRBN])?[+#]?");

    private final boolean legal;
    private char letterSpec = '*';
    private char numberSpec = '*';

    public NotationParser(String san) {
        String text = san == null ? "" : san.replaceAll("[!?]+$", "");
        Matcher matcher = SAN.matcher(text);
        if (matcher.matches()) {
            // A pawn move has no piece letter; its hints other than a capture's file are not SAN.
            boolean pawn = matcher.group(1) == null;
            legal = !pawn || matcher.group(3) == null && (matcher.group(2) == null) == (text.indexOf('x') < 0);
            if (matcher.group(2) != null)
                letterSpec = matcher.group(2).charAt(0);
            if (matcher.group(3) != null)
                numberSpec = matcher.group(3).charAt(0);
        }
        else
            legal = CASTLE.matcher(text).matches();
    }

    /** Whether the text is well-formed SAN. */
    public boolean isLegal() {
        return legal;
    }

    /** The file that tells the origin apart (the file of a pawn capture), '*' if none. */
    public char getLetterSpec() {
        return letterSpec;
    }

    /** The rank that tells the origin apart, '*' if none. */
    public char getNumberSpec() {
        return numberSpec;
    }
}
