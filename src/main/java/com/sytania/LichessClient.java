/*
 * Client for the lichess HTTP API, authenticated with the user's token. It covers one-shot GETs
 * parsed as JSON objects, bodiless POSTs for board actions, and long-lived ndjson streams (seek,
 * account events, game updates) that are read line by line and dispatched to listener callbacks.
 * Every request first passes requireToken, builds its URL from a system-property override or the
 * default base, and sends Bearer authorization headers. IOExceptions become LichessException kinds
 * by HTTP status, and JSON failures become SERVER errors. A stream that fails after its
 * Cancellation was cancelled ends quietly instead.
 */
package com.sytania;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client dell'API HTTP di lichess, autenticato con il token dell'utente.
 */
public final class LichessClient {
	
	/**
	 * Proprietà di sistema che sostituisce l'URL di base di lichess.
	 */
	public static final String LICHESS_URL_PROPERTY = "sytania.lichessUrl";
	
	/** URL di base di default di lichess. */
	public static final String LICHESS_BASE_URL = "https://lichess.org/";
	/** Scope del token per giocare sulla scacchiera. */
	public static final String BOARD_PLAY_SCOPE = "board:play";
	
	/**
	 * Timeout in millisecondi delle richieste normali.
	 */
	private static final int REQUEST_TIMEOUT_MS = 10_000;
	
	/**
	 * Timeout in millisecondi degli stream (ndjson).
	 */
	private static final int STREAM_TIMEOUT_MS = 20_000;
	
	/**
	 * Never null: a null or blank argument becomes the empty string, which hasToken treats as "no
	 * token".
	 */
	private final String token;
	
	public LichessClient(final String token) {
		this.token = token == null ? "" : token.trim();
	}
	
	/**
	 * true se l'utente ha specificato un token.
	 */
	public boolean hasToken() {
		return !token.isEmpty();
	}
	
	/**
	 * Legge i dati dell'account del token.
	 */
	public Account fetchAccount() throws LichessException {
		// getJson already throws NO_TOKEN, network or parse errors before any field is read here.
		final JSONObject r = getJson("api/account");
		try {
			// perfs is optional and parseRating accepts null, so missing ratings become null.
			// username is required, and its absence ends in parseError.
			final JSONObject perfs = r.optJSONObject("perfs");
			return new Account(
					r.getString("username"),
					parseRating(perfs, "rapid"),
					parseRating(perfs, "classical"));
		} catch (final JSONException e) {
			throw parseError("api/account", e);
		}
	}

	/**
	 * Verifica il token attivo e restituisce gli scope concessi.
	 *
	 * @return scope del token
	 */
	public Set<String> fetchTokenScopes() throws LichessException {
		requireToken();
		final String path = "api/token/test";
		String body;
		try {
			// The token goes in the plain-text body with an empty header map, not in an
			// Authorization header.
			body = HttpUtils.postText(buildUrl(path), Map.of(), token, "text/plain", REQUEST_TIMEOUT_MS);
		} catch (final IOException e) {
			throw networkError(path, e);
		}
		try {
			// The response is keyed by the token itself; a missing entry means lichess does not
			// know the token, so TOKEN_INVALID is thrown. This is not caught by the JSONException
			// handler below.
			final JSONObject info = new JSONObject(body).optJSONObject(token);
			if (info == null) {
				throw new LichessException(LichessException.ErrorKind.TOKEN_INVALID, "Token sconosciuto o revocato", null);
			}
			final Set<String> scopes = new LinkedHashSet<>();
			// Splits a comma list, e.g. "board:play,email:read" gives {board:play, email:read} in
			// that order. A missing field yields [""], which the blank check skips.
			for (final String scope : info.optString("scopes").split(",")) {
				if (!scope.isBlank()) {
					scopes.add(scope.trim());
				}
			}
			return scopes;
		} catch (final JSONException e) {
			throw parseError(path, e);
		}
	}
	
	/**
	 * Restituisce le partite in corso dell'account.
	 */
	public List<OngoingGame> getOngoingGames() throws LichessException {
		final JSONObject r = getJson("api/account/playing");
		try {
			final List<OngoingGame> result = new ArrayList<>();
			// A missing nowPlaying array yields an empty list, not an error.
			final JSONArray array = r.optJSONArray("nowPlaying");
			for (int i = 0; array != null && i < array.length(); i++) {
				result.add(parseOngoingGame(array.getJSONObject(i)));
			}
			return result;
		} catch (final JSONException e) {
			throw parseError("api/account/playing", e);
		}
	}
	
	/**
	 * Pubblica una richiesta di partita (seek) su lichess, con colore casuale.
	 */
	public void createSeek(final TimeControl2 tc, final boolean rated, final HttpUtils.Cancellation cancellation) throws LichessException {
		// LinkedHashMap keeps the form fields in insertion order in the encoded body.
		final Map<String, String> form = new LinkedHashMap<>();
		form.put("rated", String.valueOf(rated));
		form.put("time", String.valueOf(tc.getTime()));
		form.put("increment", String.valueOf(tc.getIncrement()));
		form.put("variant", "standard");
		form.put("color", "random");
		// Every line of the seek stream is read and discarded; failures map to exceptions as in
		// streamNdjson.
		streamNdjson("api/board/seek", HttpUtils.encodeForm(form), cancellation, json -> {
			// le righe dello stream del seek sono ignorate
		});
	}
	
	/**
	 * Legge lo stream degli eventi dell'account, notificando inizio e fine delle partite.
	 */
	public void streamEvents(final HttpUtils.Cancellation cancellation, final GameEventListener listener) throws LichessException {
		// The event stream is requested with no body.
		streamNdjson("api/stream/event", null, cancellation, json -> {
			final String type = json.optString("type");
			final JSONObject game = json.optJSONObject("game");
			// Events without a game object are skipped whatever their type, and types other than
			// gameStart and gameFinish are ignored.
			if (game == null) {
				return;
			}
			if ("gameStart".equals(type)) {
				listener.onGameStart(parseOngoingGame(game));
			}
			else if ("gameFinish".equals(type)) {
				// Uses gameId, falling back to id, and to the empty string if both are absent.
				listener.onGameFinish(game.optString("gameId", game.optString("id")));
			}
		});
	}
	
	/**
	 * Legge lo stream degli aggiornamenti di una partita.
	 */
	public void streamGame(final String gameId, final HttpUtils.Cancellation cancellation, final GameStreamListener listener) throws LichessException {
		streamNdjson("api/board/game/stream/" + gameId, null, cancellation, json -> {
			switch (json.optString("type")) {
				case "gameFull":
					listener.onGameFull(parseGameFull(json));
					break;
				case "gameState":
					listener.onGameState(parseGameState(json));
					break;
				case "opponentGone":
					listener.onOpponentGone(json.optBoolean("gone"),
							json.has("claimWinInSeconds") ? json.getInt("claimWinInSeconds") : null);
					break;
				default:
					// altri tipi di evento: ignorati
					break;
			}
		});
	}

	public void makeMove(final String gameId, final String move) throws LichessException {
		// The move string becomes part of the path as given.
		sendPost("api/board/game/" + gameId + "/move/" + move);
	}

	public void resign(final String gameId) throws LichessException {
		sendPost("api/board/game/" + gameId + "/resign");
	}

	public void abortGame(final String gameId) throws LichessException {
		sendPost("api/board/game/" + gameId + "/abort");
	}

	public void offerDraw(final String gameId, final boolean offer) throws LichessException {
		// true sends "yes" (offer or accept), false sends "no".
		sendPost("api/board/game/" + gameId + "/draw/" + (offer ? "yes" : "no"));
	}

	/**
	 * Rifiuta la proposta di annullamento di una mossa.
	 */
	public void declineTakeback(final String gameId) throws LichessException {
		sendPost("api/board/game/" + gameId + "/takeback/no");
	}

	public void claimVictory(final String gameId) throws LichessException {
		sendPost("api/board/game/" + gameId + "/claim-victory");
	}

	// --- helpers HTTP di servizio ---

	private JSONObject getJson(final String path) throws LichessException {
		requireToken();
		try {
			// A response that is not a JSON object ends as a SERVER parse error, a failed request
			// as a network error.
			return new JSONObject(HttpUtils.getTextWithTimeout(buildUrl(path), authHeaders(), REQUEST_TIMEOUT_MS));
		} catch (final JSONException e) {
			throw parseError(path, e);
		} catch (final IOException e) {
			throw networkError(path, e);
		}
	}

	private void sendPost(final String path) throws LichessException {
		requireToken();
		try {
			// No body and no content type; the response text is ignored.
			HttpUtils.postText(buildUrl(path), authHeaders(), null, null, REQUEST_TIMEOUT_MS);
		} catch (final IOException e) {
			throw networkError(path, e);
		}
	}

	private void streamNdjson(final String path, final String body, final HttpUtils.Cancellation cancellation, final JsonLineHandler handler) throws LichessException {
		requireToken();
		try {
			// Each non-blank line is parsed as one JSON object and passed to the handler. A
			// malformed line, or a JSONException raised by a handler, ends the stream through the
			// parse-error branch below.
			HttpUtils.postWithHandler(buildUrl(path), authHeaders(), body, "application/x-www-form-urlencoded", STREAM_TIMEOUT_MS, cancellation, stream -> {
				final BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
				String line;
				// una riga JSON per evento; le righe vuote sono ignorate
				while ((line = reader.readLine()) != null) {
					if (!line.isBlank()) {
						handler.handle(new JSONObject(line));
					}
				}
				// The handler's return value is not used.
				return null;
			});
		} catch (final JSONException e) {
			throw parseError(path, e);
		} catch (final IOException e) {
			// After cancellation the closed connection surfaces as an IOException; it is swallowed
			// so that stopping a stream is not reported as a failure.
			if (cancellation.isCancelled()) {
				// chiusura volontaria: nessun errore
				return;
			}
			throw networkError(path, e);
		}
	}

	private void requireToken() throws LichessException {
		if (!hasToken()) {
			throw new LichessException(LichessException.ErrorKind.NO_TOKEN, "Nessun token di lichess nelle Impostazioni", null);
		}
	}
	
	private Map<String, String> authHeaders() {
		// Accept lists both ndjson and json because the same headers serve streams and plain
		// requests.
		return Map.of("Authorization", "Bearer " + token, "Accept", "application/x-ndjson, application/json");
	}
	
	private static String buildUrl(final String path) {
		// The property is read on every call, so it can be changed at run time. The path is
		// appended directly, so an override base must end with a slash like the default.
		return System.getProperty(LICHESS_URL_PROPERTY, LICHESS_BASE_URL) + path;
	}
	
	private static LichessException networkError(final String path, final IOException e) {
		final String message = "Richiesta a lichess non riuscita (" + path + "): " + e.getMessage();
		if (e instanceof HttpUtils.HttpStatusException) {
			// Only these four statuses get their own kind; any other status, e.g. 404 or 500,
			// becomes SERVER. An IOException without a status becomes NETWORK.
			final LichessException.ErrorKind kind = switch (((HttpUtils.HttpStatusException) e).getStatusCode()) {
				case 401 -> LichessException.ErrorKind.TOKEN_INVALID;
				case 403 -> LichessException.ErrorKind.MISSING_SCOPE;
				case 429 -> LichessException.ErrorKind.RATE_LIMITED;
				case 400 -> LichessException.ErrorKind.NOT_ALLOWED;
				default -> LichessException.ErrorKind.SERVER;
			};
			return new LichessException(kind, message, e);
		}
		return new LichessException(LichessException.ErrorKind.NETWORK, message, e);
	}
	
	private static LichessException parseError(final String path, final JSONException e) {
		return new LichessException(LichessException.ErrorKind.SERVER, "Risposta non interpretabile da lichess (" + path + ")", e);
	}
	
	private static Integer parseRating(final JSONObject perfs, final String key) {
		final JSONObject perf = perfs == null ? null : perfs.optJSONObject(key);
		// Returns null when perfs, the perf or its rating is missing. For example, perfs
		// {"rapid":{"rating":1500}} gives 1500 for "rapid" and null for "classical".
		return perf != null && perf.has("rating") ? perf.optInt("rating") : null;
	}
	
	private static OngoingGame parseOngoingGame(final JSONObject json) {
		final String speed = json.optString("speed");
		final JSONObject compat = json.optJSONObject("compat");
		// compat.board wins when present; otherwise only rapid, classical and correspondence
		// speeds count as board-playable, so "blitz" gives false.
		final boolean board = compat != null && compat.has("board") ? compat.optBoolean("board")
				: Arrays.asList("rapid", "classical", "correspondence").contains(speed);
		return new OngoingGame(json.optString("gameId", json.optString("id")), speed, board);
	}
	
	/**
	 * Gestore di una riga JSON di uno stream ndjson.
	 */
	@FunctionalInterface
	private interface JsonLineHandler {
		void handle(final JSONObject json) throws JSONException;
	}
	
	static GameFull parseGameFull(final JSONObject json) throws JSONException {
		// Without a clock, initial and increment are 0. id and state are required and throw
		// JSONException when absent.
		final JSONObject clock = json.optJSONObject("clock");
		return new GameFull(
				json.getString("id"),
				json.optBoolean("rated"),
				json.optLong("createdAt"),
				parsePlayer(json.optJSONObject("white")),
				parsePlayer(json.optJSONObject("black")),
				clock == null ? 0 : clock.optLong("initial"),
				clock == null ? 0 : clock.optLong("increment"),
				parseGameState(json.getJSONObject("state")));
	}
	
	static GameOutcome parseGameState(final JSONObject json) {
		final String moves = json.optString("moves").trim();
		// Splits on runs of whitespace, e.g. "e2e4  e7e5" gives [e2e4, e7e5]; an empty string
		// gives an empty list, not [""].
		final List<String> ucis = moves.isEmpty() ? List.of() : Arrays.asList(moves.split("\\s+"));
		// winner is null when absent, which distinguishes draws and unfinished games from a named
		// winner.
		return new GameOutcome(ucis, json.optLong("wtime"), json.optLong("btime"), json.optString("status"),
				json.has("winner") ? json.optString("winner") : null,
				json.optBoolean("wdraw"), json.optBoolean("bdraw"),
				json.optBoolean("wtakeback"), json.optBoolean("btakeback"));
	}
	
	private static GameFull.LichessPlayer parsePlayer(final JSONObject player) {
		// A missing player still yields an object, with null id, name and rating.
		if (player == null) {
			return new GameFull.LichessPlayer(null, null, null);
		}
		// Uses name when present; otherwise a label built from aiLevel; otherwise null.
		final String name = player.has("name") ? player.optString("name")
				: player.has("aiLevel") ? "Stockfish " + player.optInt("aiLevel") : null;
		return new GameFull.LichessPlayer(
				player.has("id") ? player.optString("id") : null,
				name,
				player.has("rating") ? player.optInt("rating") : null);
	}
	
	// --- ascoltatori ---
	
	/**
	 * Ascoltatore degli eventi dell'account (api/stream/event).
	 */
	public interface GameEventListener {
		void onGameStart(final OngoingGame game);
		
		void onGameFinish(final String gameId);
	}
	
	/**
	 * Ascoltatore degli eventi dello stream di una partita.
	 */
	public interface GameStreamListener {
		void onGameFull(final GameFull game);
		
		void onGameState(final GameOutcome state);
		
		void onOpponentGone(final boolean gone, final Integer claimWinInSeconds);
	}
	
}
