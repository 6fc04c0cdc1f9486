/*
 * Contract for every game source. Only getGames for a single month is required. Listing archives,
 * counting games and downloading with progress are optional: each throws
 * UnsupportedOperationException unless a provider overrides it, and supportsDateRange is false
 * unless overridden.
 */
package com.sytania;

import it.chesslab.scoresheet.InvalidPgnException;
import it.chesslab.scoresheet.Scoresheet;

import java.io.IOException;
import java.time.YearMonth;
import java.util.Date;
import java.util.List;
import java.util.function.IntConsumer;

interface GameProvider {
    default List<YearMonth> listArchives(String userId) throws IOException {
        throw new UnsupportedOperationException();
    }

    default boolean supportsDateRange() {
        return false;
    }
    
    default int getGameCount(String user) throws IOException {
        throw new UnsupportedOperationException();
    }

    List<Scoresheet> getGames(String user, Date date) throws IOException, InvalidPgnException;

    default List<Scoresheet> getGamesWithProgress(String userId, Date fromDate, ProgressListener listener,
            IntConsumer onGameCount) throws IOException, InvalidPgnException {
        throw new UnsupportedOperationException();
    }
}
