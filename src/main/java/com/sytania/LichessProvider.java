/*
 * Downloads a user's games from lichess.org as a PGN stream and keeps only standard-variant games.
 * getGames limits the request to one calendar month. getGamesWithProgress asks for games in
 * ascending date order from an optional start time. Both requests go through fetchGames, which
 * streams the reply into readGames. getGameCount reads the user profile separately, and a read
 * failure after at least one game keeps those games inside a PartialGamesException.
 */
package com.sytania;

import it.chesslab.scoresheet.InvalidPgnException;
import it.chesslab.scoresheet.PgnReader;
import it.chesslab.scoresheet.Scoresheet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.function.IntConsumer;

import org.json.JSONException;
import org.json.JSONObject;

final class LichessProvider implements GameProvider {
    static final String LICHESS_URL_PROPERTY = "sytania.lichessUrl";
    static final String LICHESS_DEFAULT_URL = "https://lichess.org/";

    @Override
    public List<Scoresheet> getGames(String user, Date date) throws IOException, InvalidPgnException {
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        // Truncates to midnight on the first day of the month in the default time zone, so since
        // is that month's first millisecond.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long since = calendar.getTime().getTime();
        // Adds one month to a copy and subtracts 1 ms, so until is the last millisecond of the
        // same month. The since–until range then covers the month exactly, whether it has 28, 29,
        // 30 or 31 days.
        calendar = (Calendar) calendar.clone();
        calendar.add(Calendar.MONTH, 1);
        long until = calendar.getTime().getTime() - 1L;
        return fetchGames(user, "since=" + since + "&until=" + until, null, null);
    }

    @Override
    public boolean supportsDateRange() {
        return true;
    }

    @Override
    public int getGameCount(String userId) throws IOException {
        String url = System.getProperty(LICHESS_URL_PROPERTY, LICHESS_DEFAULT_URL) + "api/user/" + userId;
        String body = HttpUtils.getText(url);

        JSONObject user;
        try {
            user = new JSONObject(body);
        }
        catch (JSONException ex) {
            throw new IOException("Risposta non interpretabile da lichess.org (" + url + ")", ex);
        }
        // optBoolean gives false when the flag is absent, so only an explicitly disabled account
        // raises AccountClosedException. ProviderException classifies that exception as
        // ACCOUNT_CLOSED.
        if (user.optBoolean("disabled")) {
            throw new AccountClosedException("Account " + userId + " chiuso su lichess.org");
        }
        try {
            return user.getJSONObject("count").getInt("all");
        }
        catch (JSONException ex) {
            throw new IOException("Risposta non interpretabile da lichess.org (" + url + ")", ex);
        }
    }

    @Override
    public List<Scoresheet> getGamesWithProgress(String userId, Date fromDate, ProgressListener listener, IntConsumer onGameCount) throws IOException, InvalidPgnException {
        // Without a start date the whole history is requested. fromDate is sent as epoch
        // milliseconds.
        String query = "sort=dateAsc" + (fromDate == null ? "" : "&since=" + fromDate.getTime());
        return fetchGames(userId, query, listener, onGameCount);
    }

    private List<Scoresheet> fetchGames(String userId, String query, ProgressListener listener, IntConsumer onGameCount) throws IOException, InvalidPgnException {
        String url = System.getProperty(LICHESS_URL_PROPERTY, LICHESS_DEFAULT_URL) + "api/games/user/" + userId
            + (query == null ? "" : "?" + query);
        // The body is parsed while it streams. The result list is created inside the handler, so
        // each request starts empty.
        return HttpUtils.getWithHandler(url, body -> {
            List<Scoresheet> toReturn = new ArrayList<>();
            try (PgnReader reader = new PgnReader(body, "UTF-8")) {
                readGames(reader, toReturn, listener, onGameCount);
            }
            catch (IOException | InvalidPgnException ex) {
                if (toReturn.isEmpty()) {
                    throw ex;
                }
                throw new PartialGamesException(ex, toReturn);
            }
            return toReturn;
        });
    }

    private static void readGames(PgnReader reader, List<Scoresheet> games, ProgressListener listener, IntConsumer onGameCount) throws IOException, InvalidPgnException {
        int nGames = 0;
        // Cancellation is checked before each game and ends the read normally, returning the games
        // gathered so far rather than throwing.
        while (PgnGames.hasMoreGames(reader)) {
            if (listener != null && listener.isCancelled()) {
                return;
            }
            Scoresheet scoresheet = PgnGames.readNextGame(reader);
            // The counter also includes unreadable (null) and non-standard games, so onGameCount
            // reports games read from the stream, not games kept.
            nGames++;
            if (onGameCount != null) {
                onGameCount.accept(nGames);
            }
            if (scoresheet == null) {
                continue;
            }
            // A game with no Variant tag is dropped too, because only the exact value Standard
            // passes.
            if (!"Standard".equals(scoresheet.getTag("Variant"))) {
                continue;
            }
            // Once the filter has passed, Variant holds Standard for every kept game, so it and
            // the rating-difference tags are removed.
            scoresheet.removeTag("Variant");
            scoresheet.removeTag("WhiteRatingDiff");
            scoresheet.removeTag("BlackRatingDiff");
            games.add(scoresheet);
        }
    }
}
