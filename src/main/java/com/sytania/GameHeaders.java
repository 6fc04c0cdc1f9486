/*
 * Holds the headers of every game in parallel arrays indexed by game id. Either the index builder
 * fills them one game at a time with add, or read loads them from disk with exact-size arrays.
 * write and read must process the columns in the same order, and validate checks the stored ids
 * against the dictionary sizes after a read. The static parse methods turn raw PGN tag strings
 * into the compact values stored here, using 0 or -1 for missing data, as the getters and the
 * search expect.
 */
package com.sytania;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Intestazioni di tutte le partite, tenute in memoria in array paralleli.
 *
 * Per indice i valori sono:
 * <ul>
 * <li>White, Black: identificativi dei giocatori.</li>
 * <li>WhiteElo, BlackElo: valori Elo; 0 indica un dato assente o non valido.</li>
 * <li>Date: data {@code AAAAMMGG}; mese o giorno mancanti valgono 00, 0 senza anno.</li>
 * <li>Result: {@link #RESULT_WHITE_WIN}, {@link #RESULT_BLACK_WIN},
 * {@link #RESULT_DRAW} o {@link #RESULT_UNKNOWN}.</li>
 * <li>Eco: lettera A-E e numero a due cifre compressi in un intero 0-499, oppure
 * -1 se assente.</li>
 * <li>Moves: numero di semimosse della partita.</li>
 * <li>Event: identificativo dell'evento, oppure -1.</li>
 * <li>Fen: identificativo della posizione iniziale, oppure -1.</li>
 * </ul>
 */
public final class GameHeaders {

    public static final byte RESULT_WHITE_WIN = 0;
    public static final byte RESULT_BLACK_WIN = 1;
    public static final byte RESULT_DRAW = 2;
    public static final byte RESULT_UNKNOWN = 3;
    private static final int INITIAL_CAPACITY = 1024;
    /**
     * Bytes stored per game across all columns: 4 + 4 + 2 + 2 + 4 + 1 + 2 + 2 + 4 + 4 = 29. This
     * must change whenever a column is added to write and read.
     */
    private static final int RECORD_BYTES = 29;

    /**
     * Number of games in use. The arrays can be longer, and entries at count or above are unused.
     */
    private int count;
    private int[] whiteIds = new int[INITIAL_CAPACITY];
    private int[] blackIds = new int[INITIAL_CAPACITY];
    private short[] whiteElos = new short[INITIAL_CAPACITY];
    private short[] blackElos = new short[INITIAL_CAPACITY];
    private int[] dates = new int[INITIAL_CAPACITY];
    private byte[] results = new byte[INITIAL_CAPACITY];
    private short[] ecos = new short[INITIAL_CAPACITY];
    private short[] moves = new short[INITIAL_CAPACITY];
    private int[] eventIds = new int[INITIAL_CAPACITY];
    private int[] fenIds = new int[INITIAL_CAPACITY];

    /**
     * Aggiunge le intestazioni della partita con identificativo successivo;
     * l'indice parte da zero e cresce di uno a ogni chiamata.
     *
     * @param fenId identificativo della FEN nel dizionario, oppure -1
     */
    public void add(int white, int black, int whiteElo, int blackElo, int date,
                    byte result, int eco, int moves, int eventId, int fenId) {
        // When the arrays are full, every one of them doubles together, for example from 1024 to
        // 2048. Otherwise the parallel arrays would get different lengths.
        if (count == whiteIds.length) {
            int newSize = count * 2;
            whiteIds = Arrays.copyOf(whiteIds, newSize);
            blackIds = Arrays.copyOf(blackIds, newSize);
            whiteElos = Arrays.copyOf(whiteElos, newSize);
            blackElos = Arrays.copyOf(blackElos, newSize);
            dates = Arrays.copyOf(dates, newSize);
            results = Arrays.copyOf(results, newSize);
            ecos = Arrays.copyOf(ecos, newSize);
            this.moves = Arrays.copyOf(this.moves, newSize);
            eventIds = Arrays.copyOf(eventIds, newSize);
            fenIds = Arrays.copyOf(fenIds, newSize);
        }
        // The new game's id is the old count, so ids are dense and follow the order of the calls.
        int g = count++;
        whiteIds[g] = white;
        blackIds[g] = black;
        // Elo values are clamped to 0..Short.MAX_VALUE so they fit a short; negative inputs become
        // 0, the missing marker.
        whiteElos[g] = (short) Math.max(0, Math.min(Short.MAX_VALUE, whiteElo));
        blackElos[g] = (short) Math.max(0, Math.min(Short.MAX_VALUE, blackElo));
        dates[g] = date;
        results[g] = result;
        // ECO values range from -1 to 499, so the short cast keeps them intact, and -1 is read
        // back as -1 because the getter sign-extends.
        ecos[g] = (short) eco;
        // Ply counts above Short.MAX_VALUE are capped at it rather than wrapping to negative.
        this.moves[g] = (short) Math.min(Short.MAX_VALUE, moves);
        eventIds[g] = eventId;
        fenIds[g] = fenId;
    }

    /** Scrive la tabella con i campi in parallelo nell'ordine di {@link #read}. */
    public void write(DataOutputStream out) throws IOException {
        // The count comes first, then each field as a full column for all games, not one record
        // per game. read depends on this exact column order.
        out.writeInt(count);
        for (int g = 0; g < count; g++) {
            out.writeInt(whiteIds[g]);
        }
        for (int g = 0; g < count; g++) {
            out.writeInt(blackIds[g]);
        }
        for (int g = 0; g < count; g++) {
            out.writeShort(whiteElos[g]);
        }
        for (int g = 0; g < count; g++) {
            out.writeShort(blackElos[g]);
        }
        for (int g = 0; g < count; g++) {
            out.writeInt(dates[g]);
        }
        // Results take one byte per game and are written as a single block.
        out.write(results, 0, count);
        for (int g = 0; g < count; g++) {
            out.writeShort(ecos[g]);
        }
        for (int g = 0; g < count; g++) {
            out.writeShort(moves[g]);
        }
        for (int g = 0; g < count; g++) {
            out.writeInt(eventIds[g]);
        }
        for (int g = 0; g < count; g++) {
            out.writeInt(fenIds[g]);
        }
    }

    /** Rilegge la tabella; la dimensione verificata prima dell'allocazione ferma file corrotti. */
    public static GameHeaders read(DataInputStream in, long fileSize) throws IOException {
        int count = in.readInt();
        // Checks that the file can hold count records before allocating anything, using long
        // arithmetic so that a large count cannot overflow. For example, 1000 games need at least
        // 4 + 29000 bytes. A negative count or a truncated header fails here instead of causing a
        // huge allocation.
        if (count < 0 || 4L + (long) count * RECORD_BYTES > fileSize) {
            throw new IOException("Numero di partite non valido: " + count
                    + " in un file di " + fileSize + " byte");
        }
        GameHeaders headers = new GameHeaders();
        // The arrays read below have exactly count entries, replacing the default capacity.
        headers.count = count;
        headers.whiteIds = readInts(in, count);
        headers.blackIds = readInts(in, count);
        headers.whiteElos = readShorts(in, count);
        headers.blackElos = readShorts(in, count);
        headers.dates = readInts(in, count);
        headers.results = new byte[count];
        // Reads the results block in one call, with the same length that write gave it.
        in.readFully(headers.results);
        headers.ecos = readShorts(in, count);
        headers.moves = readShorts(in, count);
        headers.eventIds = readInts(in, count);
        headers.fenIds = readInts(in, count);
        return headers;
    }

    /** Verifica che ogni identificativo rientri nei rispettivi dizionari. */
    public void validate(int playerCount, int eventCount, int fenCount) throws IOException {
        for (int g = 0; g < count; g++) {
            // Player ids must fall in [0, playerCount). Event and FEN ids may also be -1, meaning
            // absent.
            if (whiteIds[g] < 0 || whiteIds[g] >= playerCount
                    || blackIds[g] < 0 || blackIds[g] >= playerCount
                    || eventIds[g] < -1 || eventIds[g] >= eventCount
                    || fenIds[g] < -1 || fenIds[g] >= fenCount) {
                throw new IOException("Intestazioni non valide alla partita " + g);
            }
        }
    }

    private static int[] readInts(DataInputStream in, int count) throws IOException {
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = in.readInt();
        }
        return values;
    }

    private static short[] readShorts(DataInputStream in, int count) throws IOException {
        short[] values = new short[count];
        for (int i = 0; i < count; i++) {
            values[i] = in.readShort();
        }
        return values;
    }

    /** Numero di partite memorizzate. */
    public int size() {
        return count;
    }

    public int getWhite(int g) {
        // All getters index the arrays directly, so an id at or above size() can return leftover
        // data from unused slots instead of failing.
        return whiteIds[g];
    }

    public int getBlack(int g) {
        return blackIds[g];
    }

    public int getWhiteElo(int g) {
        // The short is widened to int, so a missing Elo still reads as 0.
        return whiteElos[g];
    }

    public int getBlackElo(int g) {
        return blackElos[g];
    }

    public int getDate(int g) {
        return dates[g];
    }

    public byte getResult(int g) {
        return results[g];
    }

    public int getEco(int g) {
        return ecos[g];
    }

    public int getMoves(int g) {
        return moves[g];
    }

    public int getEvent(int g) {
        return eventIds[g];
    }

    public int getFen(int g) {
        return fenIds[g];
    }

    /** Converte una data PGN nel numero {@code AAAAMMGG}; 0 se l'anno manca o non è leggibile. */
    public static int parseDate(String date) {
        if (date == null || date.length() < 4) {
            return 0;
        }
        // Only the layout of the PGN date is assumed: the year in characters 0-3, the month in 5-6
        // and the day in 8-9. The separators are not checked.
        int year = parseDigits(date.substring(0, 4));
        if (year <= 0) {
            return 0;
        }
        // A string too short for the month or day, or with non-digits there, gives 0 or -1 for
        // that part, and the range checks below turn either into 0.
        int month = date.length() >= 7 ? parseDigits(date.substring(5, 7)) : 0;
        int day = date.length() >= 10 ? parseDigits(date.substring(8, 10)) : 0;
        if (month < 1 || month > 12) {
            month = 0;
        }
        // A day is kept only with a valid month, so an unreadable month also clears the day.
        if (month == 0 || day < 1 || day > 31) {
            day = 0;
        }
        return year * 10_000 + month * 100 + day;
    }

    /** Converte la stringa del Result nella costante byte; valori sconosciuti diventano UNKNOWN. */
    public static byte parseResult(String result) {
        if (result == null) {
            return RESULT_UNKNOWN;
        }
        // Only the three decisive or drawn results are recognised after trimming; any other text,
        // such as an unfinished game, gives RESULT_UNKNOWN.
        return switch (result.trim()) {
            case "1-0" -> RESULT_WHITE_WIN;
            case "0-1" -> RESULT_BLACK_WIN;
            case "1/2-1/2" -> RESULT_DRAW;
            default -> RESULT_UNKNOWN;
        };
    }

    /** Comprime il codice ECO; la lettera iniziale può essere minuscola. */
    public static int parseEco(String eco) {
        if (eco == null || eco.trim().length() < 3) {
            return -1;
        }
        // Only the first three characters after trimming are read, so text after the code is
        // ignored.
        String code = eco.trim();
        char letter = Character.toUpperCase(code.charAt(0));
        int number = parseDigits(code.substring(1, 3));
        if (letter < 'A' || letter > 'E' || number < 0) {
            return -1;
        }
        // The letter gives the hundreds and the two digits the rest: "B12" becomes 1 * 100 + 12 =
        // 112, and "e97" becomes 4 * 100 + 97 = 497. This is the upper end of the range.
        return (letter - 'A') * 100 + number;
    }

    /** Limiti dei punteggi Elo accettati. */
    public static final int MIN_ELO = 1;
    public static final int MAX_ELO = 3500;

    /** Legge un punteggio Elo; 0 se mancante, non numerico o fuori dai limiti. */
    public static int parseElo(String elo) {
        // Input is trimmed first. A sign or any non-digit makes parseDigits return -1, so "-5" and
        // "abc" both end as 0, just like "0" and anything above MAX_ELO.
        int value = elo == null ? -1 : parseDigits(elo.trim());
        return value > 0 && value <= MAX_ELO ? value : 0;
    }

    /** Legge fino a nove cifre decimali; -1 se la stringa è vuota, troppo lunga o non numerica. */
    private static int parseDigits(String text) {
        // At most nine digits keeps the value below 1,000,000,000, so the int accumulator cannot
        // overflow.
        if (text.isEmpty() || text.length() > 9) {
            return -1;
        }
        int value = 0;
        for (int i = 0; i < text.length(); i++) {
            char character = text.charAt(i);
            if (character < '0' || character > '9') {
                return -1;
            }
            value = value * 10 + (character - '0');
        }
        return value;
    }
}
