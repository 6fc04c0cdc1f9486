/*
 * The DGT board's serial protocol as DgtBoardConnection speaks it. A command to the board is one
 * byte (0x40 reset, 0x42 board dump, 0x45 serial number, 0x47 trademark). A message from the board
 * starts with its code, which has the high bit set (0x86 board dump, 0x91 serial number, 0x92
 * trademark), then two 7-bit bytes with the length of the whole message, header included, then
 * the payload. A board dump holds 64 piece codes from a8, b8 ... h8 down to h1: 0 empty, 1-6 white
 * pawn, rook, knight, bishop, king, queen, 7-12 the same in black.
 */
package com.sytania;

import it.chesslab.chessboard.Position;
import it.chesslab.chessboard.SimplePosition;

/**
 * Il protocollo della scacchiera DGT.
 */
final class DgtProtocol {

    /** Bytes of a message header: the code and the two bytes of the length. */
    private static final int HEADER = 3;

    /** Piece type (0 K, 1 Q, 2 R, 3 B, 4 N, 5 P) of the DGT codes 1 to 6, and again 7 to 12. */
    private static final int[] PIECE_TYPES = {5, 2, 4, 3, 0, 1};

    private DgtProtocol() {
    }

    /** Il comando da inviare alla scacchiera. */
    static byte[] command(int code) {
        return new byte[] {(byte) code};
    }

    /** Compone i messaggi della scacchiera un byte alla volta. */
    static final class Reader {

        private int command = -1;
        private int lengthBytes;
        private int length;
        private byte[] payload;
        private int filled;

        /**
         * Aggiunge un byte; vero quando completa un messaggio, che resta leggibile fino al byte
         * successivo. I byte fuori da un messaggio senza il bit alto sono scartati.
         */
        boolean accept(int b) {
            if (payload != null && filled == payload.length) {
                command = -1;
                payload = null;
            }
            if (command < 0) {
                if ((b & 0x80) == 0) {
                    return false;
                }
                command = b;
                lengthBytes = 0;
                length = 0;
                return false;
            }
            if (payload == null) {
                length = (length << 7) | (b & 0x7F);
                if (++lengthBytes < 2) {
                    return false;
                }
                payload = new byte[Math.max(0, length - HEADER)];
                filled = 0;
                return payload.length == 0;
            }
            payload[filled++] = (byte) b;
            return filled == payload.length;
        }

        int getCommand() {
            return command;
        }

        byte[] getPayload() {
            return payload;
        }
    }

    /** Quanto la scacchiera dice con una sua disposizione dei pezzi. */
    static final class Event {

        private final Position position;
        private final Integer square;
        private final boolean positionChange;

        private Event(Position position, Integer square, boolean positionChange) {
            this.position = position;
            this.square = square;
            this.positionChange = positionChange;
        }

        /** Il gesto del re: alzato e rimesso sulla sua casa. */
        boolean isCommand() {
            return square != null;
        }

        boolean isPositionChange() {
            return positionChange;
        }

        Position getPosition() {
            return position;
        }

        Integer getSquare() {
            return square;
        }
    }

    /**
     * Legge le disposizioni dei pezzi di una connessione. Una disposizione diversa dall'ultima
     * data è un cambio di posizione, salvo un re appena alzato: se torna sulla sua casa è il
     * gesto del re, altrimenti la posizione in cui arriva è un cambio.
     */
    static final class BoardParser {

        private SimplePosition last;
        private int liftedKing = -1;

        /** L'evento della disposizione, null se illeggibile. */
        Event parse(byte[] dump) {
            SimplePosition position = decode(dump);
            if (position == null) {
                return null;
            }
            if (last != null && position.equals(last)) {
                int square = liftedKing;
                liftedKing = -1;
                return new Event(new SimplePosition(position), square < 0 ? null : square, false);
            }
            int king = liftedKingSquare(position);
            if (king >= 0) {
                liftedKing = king;
                return new Event(new SimplePosition(position), null, false);
            }
            liftedKing = -1;
            last = position;
            return new Event(new SimplePosition(position), null, true);
        }

        /** La casa del re se rispetto all'ultima posizione manca solo lui, altrimenti -1. */
        private int liftedKingSquare(SimplePosition position) {
            if (last == null) {
                return -1;
            }
            int king = -1;
            for (int square = 0; square < 64; square++) {
                if (position.getPiece(square) == last.getPiece(square)) {
                    continue;
                }
                if (king >= 0 || position.getPiece(square) != null || !last.getPiece(square).isKing()) {
                    return -1;
                }
                king = square;
            }
            return king;
        }

        private static SimplePosition decode(byte[] dump) {
            if (dump == null || dump.length != 64) {
                return null;
            }
            SimplePosition position = new SimplePosition();
            for (int i = 0; i < 64; i++) {
                int code = dump[i];
                if (code < 0 || code > 12) {
                    return null;
                }
                if (code > 0) {
                    // The dump starts from a8, the position's squares from a1.
                    int square = (7 - i / 8) * 8 + i % 8;
                    position.createPiece(square, PIECE_TYPES[(code - 1) % 6], code > 6 ? 1 : 0);
                }
            }
            return position;
        }
    }
}
