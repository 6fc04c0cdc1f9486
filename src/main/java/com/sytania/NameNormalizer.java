/*
 * An open game database, read as PackedFields wrote it: the headers and the three dictionaries in
 * memory, the position and material indexes and the moves on disk. GameSearch, GameList and
 * GameTexts read games through it; player and event names are matched in their normalized form
 * (PlayerNames2.normalizeName), so "Carlsen, Magnus" and "magnus carlsen" are the same player.
 */
package com.sytania;

import it.chesslab.chessboard.CompletePosition;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.IntStream;

/** Database di partite aperto in lettura. */
public final class NameNormalizer {

    private final File dir;
    private final GameHeaders headers;
    private final List<String> players;
    private final List<String> events;
    private final List<String> fens;
    private final MaterialPostings positions;
    private final MaterialPostings materials;
    private int[] playerRanks;
    private int[] eventRanks;
    private int[] playerGames;

    private NameNormalizer(File dir) throws IOException {
        this.dir = dir;
        File headersFile = new File(dir, DatabaseFiles.HEADERS_FILE);
        try (var in = new DataInputStream(new BufferedInputStream(new FileInputStream(headersFile)))) {
            headers = GameHeaders.read(in, headersFile.length());
        }
        players = Files.readAllLines(new File(dir, DatabaseFiles.PLAYERS_FILE).toPath(), StandardCharsets.UTF_8);
        events = Files.readAllLines(new File(dir, DatabaseFiles.EVENTS_FILE).toPath(), StandardCharsets.UTF_8);
        fens = Files.readAllLines(new File(dir, DatabaseFiles.FENS_FILE).toPath(), StandardCharsets.UTF_8);
        headers.validate(players.size(), events.size(), fens.size());
        positions = new MaterialPostings(new File(dir, DatabaseFiles.POSITION_KEYS_FILE),
                new File(dir, DatabaseFiles.POSITION_POSTINGS_FILE), false);
        materials = new MaterialPostings(new File(dir, DatabaseFiles.MATERIAL_KEYS_FILE),
                new File(dir, DatabaseFiles.MATERIAL_POSTINGS_FILE), true);
    }

    /** Apre il database della cartella.
     *
     * @throws IOException se i file mancano o non sono validi */
    public static NameNormalizer open(File dir) throws IOException {
        return new NameNormalizer(dir);
    }

    public File getDirectory() {
        return dir;
    }

    public int gameCount() {
        return headers.size();
    }

    public GameHeaders getHeaders() {
        return headers;
    }

    /** Nome del giocatore. */
    public String nameFor(int playerId) {
        return players.get(playerId);
    }

    /** Nome dell'evento; vuoto senza evento. */
    public String eventName(int eventId) {
        return eventId < 0 ? "" : events.get(eventId);
    }

    /** Partite che raggiungono la posizione entro {@link DatabaseFiles#MATERIAL_SEARCH_THRESHOLD} semimosse. */
    public int[] findGames(long positionKey) throws IOException {
        return positions.find(positionKey).getGameIds();
    }

    /** Le chiavi materiale presenti nel database. */
    public long[] getMaterialKeys() throws IOException {
        return materials.keys();
    }

    /** Le partite con quel materiale e i loro tratti. */
    public MaterialPostings.MoveRecords loadMoves(long materialKey) throws IOException {
        return materials.find(materialKey);
    }

    public MoveReadSession openMoveSession() throws IOException {
        return new MoveReadSession();
    }

    /** Posizione iniziale della partita. */
    public CompletePosition loadPosition(int gameId) {
        int fen = headers.getFen(gameId);
        return fen < 0 ? new CompletePosition() : new CompletePosition(fens.get(fen));
    }

    /** Testo PGN della partita. */
    public String readPgn(int gameId) throws IOException {
        return PgnArchive.readGame(dir, gameId);
    }

    /** Per ogni giocatore, se corrisponde al nome cercato. */
    public boolean[] matchingPlayers(String name, SearchCriteria.NameMode mode) {
        return matching(players, name, mode);
    }

    /** Per ogni evento, se contiene il testo cercato. */
    public boolean[] matchingEvents(String text) {
        return matching(events, text, SearchCriteria.NameMode.PARTIAL);
    }

    private static boolean[] matching(List<String> names, String text, SearchCriteria.NameMode mode) {
        String wanted = PlayerNames2.normalizeName(text);
        String[] words = wanted.split(" ");
        boolean[] result = new boolean[names.size()];
        for (int i = 0; i < result.length; i++) {
            String name = PlayerNames2.normalizeName(names.get(i));
            if (mode == SearchCriteria.NameMode.EXACT) {
                result[i] = name.equals(wanted);
            } else {
                result[i] = !wanted.isEmpty();
                for (String word : words) {
                    result[i] &= name.contains(word);
                }
            }
        }
        return result;
    }

    /** Per ogni giocatore, la sua posizione nell'ordine alfabetico. */
    public int[] getPlayerIds() {
        if (playerRanks == null) {
            playerRanks = ranks(players);
        }
        return playerRanks;
    }

    /** Per ogni evento, la sua posizione nell'ordine alfabetico. */
    public int[] getEventIds() {
        if (eventRanks == null) {
            eventRanks = ranks(events);
        }
        return eventRanks;
    }

    private static int[] ranks(List<String> names) {
        Integer[] order = IntStream.range(0, names.size()).boxed().toArray(Integer[]::new);
        java.util.Arrays.sort(order, Comparator.comparing(names::get, String.CASE_INSENSITIVE_ORDER));
        int[] ranks = new int[order.length];
        for (int rank = 0; rank < order.length; rank++) {
            ranks[order[rank]] = rank;
        }
        return ranks;
    }

    /** I giocatori il cui nome contiene il testo, i più presenti prima.
     *
     * @param text Testo digitato
     * @param limit Numero massimo di giocatori */
    public List<PlayerEntry> findPlayers(String text, int limit) {
        if (playerGames == null) {
            playerGames = new int[players.size()];
            for (int g = 0; g < headers.size(); g++) {
                playerGames[headers.getWhite(g)]++;
                playerGames[headers.getBlack(g)]++;
            }
        }
        boolean[] matches = matchingPlayers(text, SearchCriteria.NameMode.PARTIAL);
        List<PlayerEntry> found = new ArrayList<>();
        for (int i = 0; i < matches.length; i++) {
            if (matches[i] && !players.get(i).isBlank()) {
                found.add(new PlayerEntry(players.get(i), playerGames[i]));
            }
        }
        found.sort(Comparator.comparingInt(PlayerEntry::getGames).reversed());
        return found.subList(0, Math.min(limit, found.size()));
    }

    /** Giocatore del database col numero delle sue partite. */
    public static final class PlayerEntry {

        private final String name;
        private final int games;

        PlayerEntry(String name, int games) {
            this.name = name;
            this.games = games;
        }

        public String getName() {
            return name;
        }

        public int getGames() {
            return games;
        }
    }

    /** Lettura delle mosse di più partite con i file aperti una volta. */
    public final class MoveReadSession implements AutoCloseable {

        private final RandomAccessFile index;
        private final RandomAccessFile moves;

        private MoveReadSession() throws IOException {
            index = new RandomAccessFile(new File(dir, DatabaseFiles.MOVES_INDEX_FILE), "r");
            try {
                moves = new RandomAccessFile(new File(dir, DatabaseFiles.MOVES_FILE), "r");
            } catch (IOException e) {
                index.close();
                throw e;
            }
        }

        /** Mosse compatte della linea principale della partita. */
        public short[] readMoves(int gameId) throws IOException {
            index.seek(gameId * 8L);
            long start = index.readLong();
            long end = index.readLong();
            if (start < 0 || end < start || end > moves.length()) {
                throw new IOException("Indice delle mosse non valido per la partita " + gameId);
            }
            byte[] bytes = new byte[(int) (end - start)];
            moves.seek(start);
            moves.readFully(bytes);
            short[] result = new short[bytes.length / 2];
            for (int i = 0; i < result.length; i++) {
                result[i] = (short) ((bytes[2 * i] & 0xFF) << 8 | bytes[2 * i + 1] & 0xFF);
            }
            return result;
        }

        @Override
        public void close() throws IOException {
            try {
                index.close();
            } finally {
                moves.close();
            }
        }
    }
}
