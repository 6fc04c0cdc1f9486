/*
 * The attempts at tactics puzzles, oldest first, kept in history.tsv of the tactics folder, one
 * line an attempt: time, puzzle id, 1 solved or 0 not, seconds, the rating state after it
 * (rating, deviation, volatility) and the puzzle's themes. The first attempt at a puzzle moves the
 * rating through RatingCalculator; a puzzle whose last attempt failed is queued for a retry. As the
 * RatingHistory it gives the rating at the end of a day, overall or over the puzzles whose first
 * move to find is one of the given repertoire moves.
 */
package com.sytania;

import it.chesslab.chessboard.CompletePosition;
import it.chesslab.chessboard.Move;
import it.chesslab.chessboard.Resolver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Storico dei tentativi sui problemi di tattica, con il rating che ne risulta.
 */
public final class PuzzleHistory implements Visitor, RatingHistory {

    /** Il file dello storico nella cartella dei problemi */
    static final String FILE_NAME= "history.tsv";

    /** Un tentativo e il rating dopo di esso. */
    public record Attempt(LocalDateTime time, String id, boolean solved, int seconds, RatingState rating,
            Set<Theme> themes) {
    }

    private static final RatingState INITIAL= new RatingState(RatingCalculator.DEFAULT_RATING,
            RatingCalculator.MAX_DEVIATION, RatingCalculator.DEFAULT_VOLATILITY, null);

    private final List<Attempt> attempts= new ArrayList<>();

    @Inject
    private PuzzleSource puzzles;

    @Override
    public void visit(BeanInitReport report) {
        try {
            load();
        } catch (IOException e) {
            Log.warn("Storico dei problemi di tattica non letto: " + e);
        }
    }

    @Override
    public void finish() {
    }

    private static File file() {
        return new File(AppPaths.resolveDataFile(FolderNames.TACTICS_FOLDER), FILE_NAME);
    }

    synchronized void load() throws IOException {
        attempts.clear();
        File file= file();
        if (!file.isFile()) {
            return;
        }
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            String[] f= line.split("\t", -1);
            try {
                Set<Theme> themes= EnumSet.noneOf(Theme.class);
                for (String name : f[7].split(" ")) {
                    if (!name.isEmpty()) {
                        themes.add(Theme.valueOf(name));
                    }
                }
                LocalDateTime time= LocalDateTime.parse(f[0]);
                attempts.add(new Attempt(time, f[1], f[2].equals("1"), Integer.parseInt(f[3]), new RatingState(
                        Double.parseDouble(f[4]), Double.parseDouble(f[5]), Double.parseDouble(f[6]), time), themes));
            } catch (RuntimeException e) {
                Log.warn("Tentativo illeggibile nello storico dei problemi, saltato: " + line);
            }
        }
    }

    /** Registra il tentativo col rating che ne risulta e lo aggiunge al file; solo il primo tentativo di un
     *  problema muove il rating */
    public synchronized Attempt record(Puzzle puzzle, boolean solved, int seconds, LocalDateTime time) throws IOException {
        boolean rated= attempts.stream().noneMatch(attempt-> attempt.id().equals(puzzle.getId()));
        RatingState rating= rated ? RatingCalculator.updateRating(getRating(), puzzle.getRating(), solved, time) : getRating();
        Attempt attempt= new Attempt(time, puzzle.getId(), solved, seconds, rating, puzzle.getThemeTypes());
        String line= String.join("\t", time.toString(), attempt.id(), solved ? "1" : "0", String.valueOf(seconds),
                String.valueOf(rating.getRating()), String.valueOf(rating.getDeviation()),
                String.valueOf(rating.getVolatility()),
                attempt.themes().stream().map(Theme::name).collect(Collectors.joining(" "))) + "\n";
        File file= file();
        file.getParentFile().mkdirs();
        DataFolderGuard.runIfWritable(file, ()-> Files.writeString(file.toPath(), line, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND));
        attempts.add(attempt);
        return attempt;
    }

    public synchronized List<Attempt> getAttempts() {
        return List.copyOf(attempts);
    }

    /** Il rating attuale */
    public synchronized RatingState getRating() {
        return attempts.isEmpty() ? INITIAL : attempts.getLast().rating();
    }

    /** Il rating alla fine del giorno, con i tentativi fatti fino ad allora */
    @Override
    public synchronized Rating overallOn(LocalDate day) {
        RatingState rating= INITIAL;
        int reviews= 0;
        for (Attempt attempt : attempts) {
            if (!attempt.time().toLocalDate().isAfter(day)) {
                rating= attempt.rating();
                reviews++;
            }
        }
        return new Rating((int) Math.round(rating.getRating()), reviews);
    }

    /** Il rating alla fine del giorno sui soli problemi, ancora nell'archivio, la cui prima mossa da trovare e'
     *  fra quelle date */
    @Override
    public synchronized Rating ratingOn(List<FenKeys> moves, LocalDate day) {
        Set<FenKeys> keys= new HashSet<>(moves);
        Set<String> rated= new HashSet<>();
        RatingState rating= INITIAL;
        for (Attempt attempt : attempts) {
            Puzzle puzzle= puzzles.findPuzzle(attempt.id());
            if (!attempt.time().toLocalDate().isAfter(day) && puzzle != null && keys.contains(firstMoveKey(puzzle))
                    && rated.add(attempt.id())) {
                rating= RatingCalculator.updateRating(rating, puzzle.getRating(), attempt.solved(), attempt.time());
            }
        }
        return new Rating((int) Math.round(rating.getRating()), rated.size());
    }

    /** La chiave della prima mossa da trovare, null per un problema non giocabile */
    private static FenKeys firstMoveKey(Puzzle puzzle) {
        try {
            List<Move> moves= puzzle.replayMoves();
            CompletePosition position= new CompletePosition(puzzle.getFen());
            Resolver.executeMove(position, moves.getFirst());
            return FenKeys.moveKey(puzzle.getEnemyColor(), position.getFen(), moves.get(1).getNotation());
        } catch (Puzzle.PuzzleException e) {
            return null;
        }
    }

    /** I problemi da rifare: quelli il cui ultimo tentativo e' fallito, dal meno recente */
    public synchronized List<String> getRetryIds() {
        Map<String, Boolean> last= new LinkedHashMap<>();
        for (Attempt attempt : attempts) {
            last.remove(attempt.id());
            last.put(attempt.id(), attempt.solved());
        }
        List<String> ids= new ArrayList<>();
        last.forEach((id, solved)-> {
            if (!solved) {
                ids.add(id);
            }
        });
        return ids;
    }
}
