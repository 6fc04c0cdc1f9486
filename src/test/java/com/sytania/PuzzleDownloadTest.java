/*
 * Tests the puzzle download against a local HTTP server that serves a small CSV file. The first
 * refresh fills the pool and the batch of added puzzles, which are then read back through
 * PuzzleCatalog. A second refresh, once the pool is old enough, gets a not-modified answer and
 * only records the check date.
 */
package com.sytania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import hosts.LocalHosts;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The puzzle download from the local stand-in of the Lichess dump, past the licence check (refresh). */
class PuzzleDownloadTest {

    /**
     * Three puzzles; only p0001 and p0003 carry themes that pass the downloader's filter, as the
     * pool assertion shows, so p0002 is dropped.
     */
    private static final String CSV = """
            PuzzleId,FEN,Moves,Rating,RatingDeviation,Popularity,NbPlays,Themes,GameUrl,OpeningTags
            p0001,r1bqkbnr/pppp1ppp/2n5/4p2Q/2B1P3/8/PPPP1PPP/RNB1K1NR b KQkq - 3 3,g8f6 h5f7,600,80,90,1000,mateIn1 short,https://lichess.org/x,
            p0002,rnbqkbnr/pppp1ppp/8/4p3/6P1/5P2/PPPPP2P/RNBQKBNR b KQkq - 0 2,a7a6 d1h5,700,80,90,1000,crushing long,https://lichess.org/y,
            p0003,6k1/1p3ppp/8/8/8/8/5PPP/R5K1 b - - 0 1,b7b6 a1a8,800,80,90,1000,backRankMate mateIn1,https://lichess.org/z,
            """;

    @TempDir
    Path dir;

    /**
     * Built with port 0; the port actually in use is read back with getPort when the URL is built.
     */
    private final LocalHosts hosts = new LocalHosts(0);

    /**
     * Java requires each constructor to declare the checked exceptions its field initializers can
     * throw, here the one building LocalHosts.
     */
    PuzzleDownloadTest() throws Exception {
    }

    @AfterEach
    void stop() {
        hosts.stop();
        // The URL property belongs to the whole JVM, so it is cleared to keep it out of other
        // tests.
        System.clearProperty(PuzzleDownloader.PUZZLE_URL_PROPERTY);
    }

    @Test
    void aDownloadFillsThePoolAndTheNextCheckIsAnsweredNotModified() throws Exception {
        hosts.servePuzzles(Files.writeString(dir.resolve("puzzles.csv"), CSV).toFile());
        hosts.start();
        System.setProperty(PuzzleDownloader.PUZZLE_URL_PROPERTY,
                "http://127.0.0.1:" + hosts.getPort() + "/lichess_db_puzzle.csv.zst");
        File settings = Files.writeString(dir.resolve("sytania.properties"),
                "DATA_FOLDER=" + dir.resolve("data").toString().replace('\\', '/') + "\n").toFile();
        BeanContext context = new BeanContext() {
        };
        ExternalSettings state = new ExternalSettings(dir.resolve("state.properties").toFile());
        context.register(new PropertiesConfig(AppLanguage.getPrimary().getMessageResourcePaths(), new File[] {settings}));
        context.register(state);
        context.register(new LicenseManager(dir.resolve("sytania.ldlic").toFile(), dir.resolve("trial.ldlic").toFile(), state));
        PuzzleCatalog catalog = new PuzzleCatalog();
        PuzzleDownloader downloader = new PuzzleDownloader();
        for (Object bean : new Object[] {catalog, new PuzzleSelector(), new PuzzleHistory(), downloader}) {
            context.register(bean);
        }
        EventDispatcher.getInstance().setContext(context);
        EventDispatcher.getInstance().startContext();

        // The two puzzles with a theme of the program go to the pool and, as today's batch, to the added ones.
        File folder = AppPaths.resolveDataFile(FolderNames.TACTICS_FOLDER);
        LocalDate today = LocalDate.of(2026, 3, 1);
        // The seeded Random makes the refresh's random choices the same on every run.
        downloader.refresh(folder, today, new Random(1));
        File pool = new File(folder, "pool.tsv");
        assertEquals(List.of("p0001", "p0003"), PuzzleFiles.read(pool).stream().map(Puzzle::getId).toList());
        assertEquals(2, PuzzleFiles.read(new File(folder, "added.tsv")).size());
        catalog.load();
        assertNotNull(catalog.findPuzzle("p0003").replayMoves());

        // A month later the pool is stale: the conditional request is answered 304, the pool stays as it is.
        Files.write(pool.toPath(), Files.readAllLines(pool.toPath()).subList(0, 1));
        // Exactly POOL_MAX_AGE_DAYS later already counts as stale, so this refresh sends the
        // conditional request.
        LocalDate later = today.plusDays(PuzzleDownloader.POOL_MAX_AGE_DAYS);
        downloader.refresh(folder, later, new Random(1));
        assertEquals(1, PuzzleFiles.read(pool).size());
        // Even when nothing new comes back, the check date is stored under POOL_CHECKED.
        assertEquals(later.toString(), PuzzleDownloader.loadProperties(
                new File(folder, PuzzleDownloader.PROPERTIES_FILE_NAME)).getProperty("POOL_CHECKED"));
    }
}
