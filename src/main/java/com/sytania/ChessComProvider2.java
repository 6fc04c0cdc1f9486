/*
 * Fetches a player's game data from the chess.com public API. listArchives reads the archive index
 * and turns each archive URL into a year and month. getGames downloads one monthly archive and
 * turns its standard-chess games into scoresheets. Both methods build the URL from a system
 * property, falling back to the public endpoint, and fetch the body with HttpUtils.getText.
 * Malformed JSON becomes an IOException that names the URL.
 */
package com.sytania;

import it.chesslab.scoresheet.InvalidPgnException;
import it.chesslab.scoresheet.Scoresheet;
import it.ghero.commons.StringLib;

import java.io.IOException;
import java.time.DateTimeException;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ChessComProvider2 implements GameProvider {
    /**
     * System property that overrides the API base. The value must end with a slash, because paths
     * are appended to it directly.
     */
    static final String CHESSCOM_URL_PROPERTY = "sytania.chesscomUrl";
    static final String CHESSCOM_DEFAULT_URL = "https://api.chess.com/";

    @Override
    public List<YearMonth> listArchives(String userId) throws IOException {
        String url = System.getProperty(CHESSCOM_URL_PROPERTY, CHESSCOM_DEFAULT_URL) + "pub/player/" + userId + "/games/archives";
        String body = HttpUtils.getText(url);
        List<YearMonth> archives = new ArrayList<>();
        try {
            JSONArray array = new JSONObject(body).getJSONArray("archives");
            for (int j = 0; j < array.length(); j++) {
                // Each entry is an archive URL. Its last two tokens, parsed as integers, give the
                // year and month. An entry with fewer than two tokens is treated as an unreadable
                // reply.
                String[] parts = StringLib.getTokens(array.getString(j), "/");
                if (parts.length < 2) {
                    throw new IOException("Risposta non interpretabile da chess.com (" + url + ")");
                }
                archives.add(YearMonth.of(Integer.parseInt(parts[parts.length - 2]),
                    Integer.parseInt(parts[parts.length - 1])));
            }
        }
        catch (JSONException | NumberFormatException | DateTimeException ex) {
            throw new IOException("Risposta non interpretabile da chess.com (" + url + ")", ex);
        }
        // Sorts by the natural order of YearMonth, so archives come back oldest first whatever
        // order the reply used.
        archives.sort(null);
        return archives;
    }

    @Override
    public List<Scoresheet> getGames(String user, Date date) throws IOException, InvalidPgnException {
        List<Scoresheet> toReturn = new ArrayList<>();
        // The Calendar uses the default time zone, so the month requested depends on where the
        // program runs. Calendar.MONTH counts from zero, hence the +1.
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        // The month is zero-padded to two digits, so month 3 becomes the path segment 03.
        String url = System.getProperty(CHESSCOM_URL_PROPERTY, CHESSCOM_DEFAULT_URL) + "pub/player/" + user + "/games/"
                + year + "/" + StringLib.paddingLeft(String.valueOf(month), 2, '0');
        String body = HttpUtils.getText(url);
        String pgn;
        JSONArray array;
        try {
            array = new JSONObject(body).getJSONArray("games");
        }
        catch (JSONException ex) {
            throw new IOException("Risposta non interpretabile da chess.com (" + url + ")", ex);
        }
        for (int i = 0; i < array.length(); i++) {
            try {
                // The variable first holds the game's rules field. A game missing that field
                // aborts the whole month with an IOException, while games with other rules are
                // only skipped.
                pgn = array.getJSONObject(i).getString("rules");
            }
            catch (JSONException ex) {
                throw new IOException("Risposta non interpretabile da chess.com (" + url + ")", ex);
            }
            if (!"chess".equals(pgn)) {
                continue;
            }
            // A game with no pgn field or a blank one is skipped rather than failing the month.
            pgn = array.getJSONObject(i).optString("pgn",
                    null);
            if (StringLib.isBlank(pgn)) {
                continue;
            }
            // A null result skips the game. An exception thrown while parsing propagates, and the
            // games collected so far are not returned.
            Scoresheet scoresheet = PgnGames.parsePgn(pgn);
            if (scoresheet != null) {
                scoresheet.removeTag("Round");
                scoresheet.removeTag("CurrentPosition");
                scoresheet.removeTag("Timezone");
                scoresheet.removeTag("ECOUrl");
                scoresheet.removeTag("StartTime");
                scoresheet.removeTag("EndDate");
                scoresheet.removeTag("EndTime");
                scoresheet.removeTag("Link");
                // Termination text containing " won on time" becomes Time forfeit. Every other
                // value becomes Normal.
                String tagValue = StringLib.safe(scoresheet.getTag("Termination"));
                if (tagValue.contains(" won on time")) {
                    scoresheet.setTag("Termination", "Time forfeit");
                } else {
                    scoresheet.setTag("Termination", "Normal");
                }
                toReturn.add(scoresheet);
            }
        }
        return toReturn;
    }
}
