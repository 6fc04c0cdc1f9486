/*
 * Holds an editable chess position as pieces plus separate facts, so an editor can change each
 * fact alone. Positions come in through the constructor, load or loadFen and are changed with the
 * setters. They go out through toCompletePosition, which checks the stored castling rights against
 * the piece placement. Square numbers and color, type and wing indices follow the chess library,
 * and -1 means no en-passant square or, in setPiece, no piece.
 */
package com.sytania;

import it.chesslab.chessboard.Chess;
import it.chesslab.chessboard.CompletePosition;
import it.chesslab.chessboard.IllegalFenException;
import it.chesslab.chessboard.Piece;
import it.chesslab.chessboard.SimplePosition;
import it.ghero.commons.StringLib;

import java.util.ArrayList;
import java.util.List;

/**
 * Mutable state of a position being edited: the pieces plus active color,
 * castling rights, en-passant square, ply count and move number.
 */
public final class BoardState {

    private SimplePosition position;
    private int activeColor = 0;
    // Castling rights indexed by color and side.
    private boolean[][] castleRights;
    // En-passant target square, or -1 when there is none.
    private int enPassantSquare;
    private int plyCount;
    private int moveNumber;

    /** Creates a board state seeded from {@code source}, or empty when {@code source} is null. */
    public BoardState(CompletePosition source) {
        if (source == null) {
            reset();
        } else {
            load(source);
        }
    }

    /** Restarts from an empty board without castling rights or en-passant square. */
    public void reset() {
        position = new SimplePosition();
        // A fresh 2 by 2 array has every castling right false.
        castleRights = new boolean[2][2];
        enPassantSquare = -1;
        plyCount = 0;
        moveNumber = 1;
    }

    /** Copies all facts from {@code source} into this state (castle rights cloned so the source isn't aliased). */
    public void load(CompletePosition source) {
        position = new SimplePosition(source);
        activeColor = source.getActiveColor();
        boolean[][] sourceRights = source.isAvailableCastle();
        castleRights = new boolean[][] {
            sourceRights[0].clone(),
            sourceRights[1].clone()
        };
        enPassantSquare = source.getEnpassantSquare();
        plyCount = source.getPlyCount();
        moveNumber = source.getMoveNumber();
    }

    /** Replaces the whole state with a default {@link CompletePosition}. */
    public void setStartPosition() {
        load(new CompletePosition());
    }

    /** Rebuilds the position from a FEN; a blank FEN is accepted and changes
     *  nothing, an invalid one is rejected without touching the current state.
     *  Returns true unless the FEN is invalid. */
    public boolean loadFen(String fen) {
        if (StringLib.isBlank(fen)) {
            return true;
        }
        try {
            // The FEN is parsed before load runs, so an IllegalFenException leaves every field as
            // it was; other exceptions propagate.
            load(new CompletePosition(fen.trim()));
            return true;
        } catch (IllegalFenException invalid) {
            return false;
        }
    }

    /** Toggle and overwrite semantics: placing the exact piece already there removes it, as does type -1; anything else stamps the new one. */
    public void setPiece(int square, int pieceType, int color) {
        Piece existing = position.getPiece(square);
        // Example: with a white knight on a square, setting a white knight there removes it,
        // setting a black knight replaces it, and type -1 always clears the square.
        boolean removes = pieceType == -1
            || (existing != null && existing.getColor() == color && existing.getType() == pieceType);
        if (removes) {
            position.removePiece(square);
        } else {
            position.createPiece(square, pieceType, color);
        }
    }

    public void movePieceSquare(int from, int to) {
        position.movePiece(from, to);
    }

    public void setActiveColor(int color) {
        activeColor = color;
    }

    public void setCastleRight(int color, int wing, boolean allowed) {
        castleRights[color][wing] = allowed;
    }

    public void setEnPassant(String square) {
        // Blank input gives -1, which getEnPassantSquare turns back into an empty string; other
        // text is trimmed before conversion.
        enPassantSquare = StringLib.isBlank(square) ? -1 : Chess.getSquare(square.trim());
    }

    /** An empty entry followed by the squares of the third and sixth ranks. */
    public static List<String> squareOptions() {
        List<String> options = new ArrayList<>();
        // The empty first entry stands for no en-passant square and matches the blank rule of
        // setEnPassant.
        options.add("");
        int[] squares = {16, 17, 18, 19, 20, 21, 22, 23, 40, 41, 42, 43, 44, 45, 46, 47};
        for (int square : squares) {
            options.add(Chess.getSquareString(square));
        }
        return options;
    }

    public SimplePosition copyPosition() {
        return new SimplePosition(position);
    }

    public int getActiveColor() {
        return activeColor;
    }

    public boolean hasCastleRight(int color, int wing) {
        return castleRights[color][wing];
    }

    public String getEnPassantSquare() {
        return enPassantSquare == -1 ? "" : Chess.getSquareString(enPassantSquare);
    }

    /**
     * Assembles the pieces and facts into a complete position, keeping only the
     * castling rights that the piece placement allows.
     */
    public CompletePosition toCompletePosition() {
        // The array from castlingRights is changed in place. A right survives only when the
        // placement allows it and the stored flag is also set, so a stored true is dropped
        // wherever castlingRights reports false.
        boolean[][] possible = FenUtils.castlingRights(position);
        for (int color = 0; color < 2; color++) {
            for (int wing = 0; wing < 2; wing++) {
                possible[color][wing] = possible[color][wing] && castleRights[color][wing];
            }
        }
        // The stored square is passed through FenUtils together with the active color rather
        // than used as it is.
        int enPassant = FenUtils.enPassantSquare(position, activeColor, enPassantSquare);
        return new CompletePosition(new SimplePosition(position), activeColor, possible,
            enPassant, plyCount, moveNumber);
    }

    public boolean isValid() {
        // Builds a complete position on every call, so validity reflects the checked castling
        // rights and en-passant square.
        return toCompletePosition().isValid();
    }
}
