/*
 * The cell texts of the often-wrong moves list: the move with its number, the line before it,
 * the number of errors and the day of the last one.
 */
package com.sytania;

import it.chesslab.chessboard.CompletePosition;
import it.chesslab.chessboard.IllegalNotationException;
import it.chesslab.chessboard.Resolver;

import java.util.ArrayList;
import java.util.List;

/**
 * Testi delle colonne dell'elenco degli errori frequenti.
 */
public final class MistakeColumns {

    private MistakeColumns() {
    }

    public static String move(MistakeFields row) {
        List<String> labels = labels(row.getLine());
        return labels.isEmpty() ? "" : labels.get(labels.size() - 1);
    }

    public static String line(MistakeFields row) {
        List<String> labels = labels(row.getLine());
        return String.join(" ", labels.subList(0, Math.max(0, labels.size() - 1)));
    }

    public static String errors(MistakeFields row) {
        return String.valueOf(row.getErrors());
    }

    public static String last(MistakeFields row) {
        return TextFormat.formatDate(row.getLastError());
    }

    /** Le mosse in figurine, col numero davanti a quelle del bianco e alla mossa sbagliata. */
    private static List<String> labels(List<String> line) {
        List<String> labels = new ArrayList<>();
        CompletePosition position = new CompletePosition();
        for (int i = 0; i < line.size(); i++) {
            boolean white = position.getActiveColor() == 0;
            String number = white || i == line.size() - 1
                    ? FenUtils.formatMoveNumber(position.getMoveNumber(), white) : "";
            labels.add(number + FenUtils.toFigurine(line.get(i)));
            try {
                Resolver.executeMove(position, Resolver.getMoveFromNotation(position, line.get(i)));
            } catch (IllegalNotationException e) {
                break;
            }
        }
        return labels;
    }
}
