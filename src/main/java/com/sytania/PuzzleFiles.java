/*
 * The puzzle files of the tactics folder (pool.tsv, added.tsv): one puzzle a line, its fields
 * separated by tabs: id, FEN, moves in short notation separated by spaces (the opponent's move
 * first), rating, database themes separated by spaces. importReader turns the Lichess CSV dump
 * (PuzzleId,FEN,Moves,Rating,RatingDeviation,Popularity,NbPlays,Themes,GameUrl,OpeningTags) into
 * such a file.
 */
package com.sytania;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * File dei problemi di tattica, una riga per problema.
 */
public final class PuzzleFiles {

    private PuzzleFiles() {
    }

    /** I problemi del file; un file assente non ne ha, le righe illeggibili sono saltate */
    public static List<Puzzle> read(File file) throws IOException {
        List<Puzzle> puzzles= new ArrayList<>();
        if (!file.isFile()) {
            return puzzles;
        }
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            String[] fields= line.split("\t");
            if (fields.length < 5) {
                continue;
            }
            try {
                puzzles.add(toPuzzle(fields[0], fields[1], fields[2], fields[3], fields[4]));
            } catch (IllegalArgumentException e) {
                Log.warn("Problema di tattica illeggibile, saltato: " + line);
            }
        }
        return puzzles;
    }

    /** La riga del file per il problema */
    public static String toLine(Puzzle puzzle) {
        return String.join("\t", puzzle.getId(), puzzle.getFen(), String.join(" ", puzzle.getMoves()),
                String.valueOf(puzzle.getRating()), String.join(" ", puzzle.getThemes()));
    }

    private static Puzzle toPuzzle(String id, String fen, String moves, String rating, String themes) {
        return new Puzzle(id, fen, Arrays.asList(moves.trim().split(" +")), Integer.parseInt(rating.trim()),
                new LinkedHashSet<>(Arrays.asList(themes.trim().split(" +"))));
    }

    /** I problemi il cui id non e' tra {@code ids} */
    public static List<Puzzle> without(List<Puzzle> puzzles, Set<String> ids) {
        return new ArrayList<>(puzzles.stream().filter(puzzle-> !ids.contains(puzzle.getId())).toList());
    }

    /** Gli id dei problemi */
    public static Set<String> idsOf(List<Puzzle> puzzles) {
        Set<String> ids= new LinkedHashSet<>();
        puzzles.forEach(puzzle-> ids.add(puzzle.getId()));
        return ids;
    }

    /** Fino a {@code count} problemi del pool scelti a caso fuori da {@code dismissed}
     *  @param origin la provenienza dei problemi, che non entra nella scelta */
    public static List<Puzzle> pickNew(List<Puzzle> pool, Set<String> dismissed, String origin, int count,
            Random random) {
        List<Puzzle> fresh= without(pool, dismissed);
        Collections.shuffle(fresh, random);
        return new ArrayList<>(fresh.subList(0, Math.min(count, fresh.size())));
    }

    /**
     * Importa nel pool i problemi del CSV di Lichess che hanno almeno un tema dell'app.
     *
     * @param maxLines righe lette al massimo
     * @param maxTaken problemi presi al massimo
     * @param stop vero per interrompere
     * @return i problemi scritti, negativo se interrotto (il pool resta com'era)
     */
    public static int importReader(BufferedReader reader, File pool, int maxLines, int maxTaken, BooleanSupplier stop)
            throws IOException {
        List<String> lines= new ArrayList<>();
        String line;
        for (int read= 0; read < maxLines && lines.size() < maxTaken && (line= reader.readLine()) != null; read++) {
            if (stop.getAsBoolean()) {
                return -1;
            }
            String[] fields= line.split(",", -1);
            if (fields.length < 8 || fields[0].equals("PuzzleId")) {
                continue;
            }
            try {
                Puzzle puzzle= toPuzzle(fields[0], fields[1], fields[2], fields[3], fields[7]);
                if (!puzzle.getThemeTypes().isEmpty()) {
                    lines.add(toLine(puzzle));
                }
            } catch (IllegalArgumentException e) {
                Log.warn("Problema di tattica illeggibile, saltato: " + line);
            }
        }
        pool.getAbsoluteFile().getParentFile().mkdirs();
        AtomicFiles.writeLines(pool, "tactics-pool-", lines, StandardCharsets.UTF_8);
        return lines.size();
    }
}
