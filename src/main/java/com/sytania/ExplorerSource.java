/*
 * Answers opening-tree lookups for a position by querying the lichess explorer for the source and
 * filters of some AnalysisOptions and turning the JSON reply into an OpeningNode with one child
 * per move. fetchOpeningNode first checks an LRU cache keyed by source identifier and reduced FEN,
 * then takes a lock, checks again, calls requestNode and stores the result, with Optional.empty
 * meaning "no data". requestNode refuses to go out while the token is missing or a pause is
 * active, and maps HTTP and I/O failures to SyncErrorKind values, setting the pause windows.
 * Failures are never cached, so the same position is tried again on the next call.
 */
package com.sytania;

import com.sytania.SyncException.SyncErrorKind;

import it.chesslab.chessboard.CompletePosition;
import it.chesslab.chessboard.IllegalNotationException;
import it.chesslab.chessboard.Move;
import it.chesslab.chessboard.Resolver;
import it.chesslab.openingtree.IOpeningTree;
import it.chesslab.openingtree.OpeningMove;
import it.chesslab.openingtree.OpeningMovesRarityConfigurator;
import it.chesslab.openingtree.OpeningNode;
import it.chesslab.openingtree.OpeningTreeException;
import it.ghero.commons.StringLib;
import it.ghero.commons.Validate;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link IOpeningTree} that obtains moves and statistics from the lichess <b>explorer
 * of the chosen source</b>:
 * <ul>
 *   <li>{@code /masters} — master games;</li>
 *   <li>{@code /lichess} — games played on lichess by users, with filters by
 *       ratings and speeds.</li>
 * </ul>
 * The source — together with the filters in the {@code lichess} case — is chosen through
 * the {@link AnalysisOptions} ({@link #setSettings(AnalysisOptions)}).
 *
 * <p>Positions are cached (also empty ones, "found nothing"), and lookups go out one
 * at a time (a lock), so there are never two explorer requests in flight at the same
 * time from this source.</p>
 *
 * <p>It returns {@code null} when there is no data at all for the position; any failure
 * throws an {@link OpeningTreeException} wrapping a {@link SyncException} (see
 * {@link SyncErrorKind}).</p>
 */
public final class ExplorerSource implements IOpeningTree
{
	/** Name of the variable holding the personal lichess API token. */
	public static final String TOKEN_VARIABLE = "LICHESS_ORG_TOKEN";

	/** Source base URL: the {@link #BASE_URL_PROPERTY} property overrides it. */
	private static final String BASE_URL = "https://explorer.lichess.ovh/";

	/** System property that overrides the base URL. */
	static final String BASE_URL_PROPERTY = "sytania.lichessExplorerUrl";

	/** Maximum number of moves requested from the explorer. */
	private static final int MOVES_LIMIT = 30;

	/** Request timeout in milliseconds. */
	private static final int TIMEOUT_MS = 8_000;

	/** Pause after an HTTP 429, before trying again. */
	private static final long RATE_LIMIT_PAUSE_MS = 60_000L;
	/** Pause after a connection failure (source offline, etc.), before trying again. */
	private static final long ERROR_PAUSE_MS = 15_000L;

	/** Positions kept in memory (beyond this the eldest is evicted). */
	private static final int CACHE_SIZE = 5_000;

	/** Current analysis options. */
	private volatile AnalysisOptions settings = AnalysisOptions.DEFAULT;

	/** Shared LRU cache: source key and position -> node (empty if the position has no data). */
	private final Map<String, Optional<OpeningNode>> cache = new LinkedHashMap<String, Optional<OpeningNode>>(256, 0.75f, true)
	{
		// The map is built in access order (third constructor argument true), so the eldest entry
		// is the least recently used and is evicted once size passes CACHE_SIZE.
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Optional<OpeningNode>> eldest)
		{
			return size() > CACHE_SIZE;
		}
	};

	/** Serializes the explorer lookups (one at a time). */
	private final Object lock = new Object();

	/** End of the pause after an HTTP 429. */
	private volatile long rateLimitedUntil;
	/** End of the short pause after a connection failure. */
	private volatile long unavailableUntil;

	/**
	 * Both are read once per reply in parseNode; volatile makes a setter call on another thread
	 * visible to the next lookup.
	 */
	private volatile OpeningMovesRarityConfigurator rarityConfigurator;
	private volatile int minMoves = -1;

	/**
	 * Sets the analysis options; subsequent lookups (non-cached) use them. It must not
	 * be {@code null}.
	 */
	public void setSettings(AnalysisOptions settings)
	{
		Validate.notNull(settings);
		// Already cached positions keep answering for the options they were fetched with; only
		// misses use the new ones.
		this.settings = settings;
	}

	public AnalysisOptions getSettings()
	{
		return settings;
	}

	/** {@code true} if the token variable is set. */
	public static boolean isTokenSet()
	{
		// Blank counts as unset, matching the check requestNode makes before any request.
		return !StringLib.isBlank(TranslationLookup.translate(TOKEN_VARIABLE));
	}

	public int getMaxPly()
	{
		// No depth limit: any position may be asked for.
		return Integer.MAX_VALUE;
	}

	/** Returns the node in the cache (possibly empty), without any network request. */
	public Optional<OpeningNode> getCached(CompletePosition position, AnalysisOptions options)
	{
		Validate.notNull(position);
		Validate.notNull(options);
		// Even a get reorders an access-ordered LinkedHashMap, so reads synchronize on the cache
		// like writes.
		synchronized (cache)
		{
			return cache.get(cacheKey(position, options));
		}
	}

	/**
	 * Fetches the node from the <b>explicitly passed</b> options, using the cache when possible.
	 * {@link #getOpeningNode(CompletePosition)} delegates to it with the current {@link #getSettings()}.
	 */
	public OpeningNode fetchOpeningNode(CompletePosition position, AnalysisOptions options) throws OpeningTreeException
	{
		Validate.notNull(position);
		Validate.notNull(options);
		String key = cacheKey(position, options);
		synchronized (cache)
		{
			Optional<OpeningNode> hit = cache.get(key);
			if (hit != null)
			{
				// A stored empty Optional means the explorer had no games here, so null is
				// returned without a new request.
				return hit.orElse(null);
			}
		}
		synchronized (lock)
		{ // a single lookup at a time: avoids both launching more than one concurrently and duplicating the requests
			// Locks are always taken lock before cache and never the other way, so the two
			// monitors cannot deadlock; the cache monitor is released during the network call so
			// getCached callers are not blocked by it.
			synchronized (cache)
			{ // meanwhile another lookup may have filled it
				Optional<OpeningNode> hit = cache.get(key);
				if (hit != null)
				{
					return hit.orElse(null);
				}
			}
			OpeningNode node = requestNode(position, options);
			synchronized (cache)
			{
				// Only reached when requestNode returned; any exception skips the put, leaving the
				// position uncached for a later retry.
				cache.put(key, Optional.ofNullable(node));
			}
			return node;
		}
	}

	@Override
	public OpeningNode getOpeningNode(CompletePosition position) throws OpeningTreeException
	{
		// the current analysis options are used; subsequent calls return the cached value.
		return fetchOpeningNode(position, settings);
	}

	/** Performs the actual lookup on lichess (cache miss). */
	private OpeningNode requestNode(CompletePosition position, AnalysisOptions options) throws OpeningTreeException
	{
		String token = TranslationLookup.translate(TOKEN_VARIABLE);
		if (StringLib.isBlank(token))
		{
			throw new OpeningTreeException(new SyncException(SyncErrorKind.TOKEN_MISSING, "Token di lichess non impostato"));
		}
		// While a pause window is open the call fails at once with the matching kind and nothing
		// goes over the network.
		if (System.currentTimeMillis() < rateLimitedUntil)
		{
			throw new OpeningTreeException(new SyncException(SyncErrorKind.RATE_LIMITED, "Pausa dopo un HTTP 429 di lichess"));
		}
		if (System.currentTimeMillis() < unavailableUntil)
		{
			throw new OpeningTreeException(new SyncException(SyncErrorKind.UNAVAILABLE, "Pausa dopo un errore di connessione a lichess"));
		}
		String fen = position.getFen();
		// the source and its filters come entirely from the options (see AnalysisOptions.queryParams()).
		String url = System.getProperty(BASE_URL_PROPERTY, BASE_URL)
			+ options.sourceName()
			+ "?variant=standard"
			+ "&fen=" + URLEncoder.encode(fen, StandardCharsets.UTF_8)
			+ "&moves=" + MOVES_LIMIT
			+ "&topGames=0&recentGames=0"
			+ options.queryParams();
		long start = System.currentTimeMillis();
		String response;
		try
		{
			response = HttpUtils.getTextWithTimeout(url, Map.of("Authorization", "Bearer " + token.trim()), TIMEOUT_MS);
		}
		catch (HttpUtils.HttpStatusException e)
		{
			int code = e.getStatusCode();
			// Authorization failures set no pause, so the next lookup tries again right away.
			if (code == 401 || code == 403)
			{
				throw new OpeningTreeException(new SyncException(SyncErrorKind.UNAUTHORIZED, "Token di lichess rifiutato (HTTP " + code + ")", e));
			}
			if (code == 429)
			{
				// Every lookup in the next 60 seconds then fails as RATE_LIMITED without
				// contacting the server.
				rateLimitedUntil = System.currentTimeMillis() + RATE_LIMIT_PAUSE_MS;
				throw new OpeningTreeException(new SyncException(SyncErrorKind.RATE_LIMITED, "Troppe richieste a lichess (HTTP 429)", e));
			}
			// Any other status is reported as unavailable but opens no pause window.
			throw new OpeningTreeException(new SyncException(SyncErrorKind.UNAVAILABLE, "Explorer di lichess non disponibile (HTTP " + code + ")", e));
		}
		catch (IOException e)
		{
			// Only I/O failures open the 15-second unavailability window.
			unavailableUntil = System.currentTimeMillis() + ERROR_PAUSE_MS;
			throw new OpeningTreeException(new SyncException(SyncErrorKind.UNAVAILABLE, "Explorer di lichess non raggiungibile: " + e, e));
		}
		if (Log.isDebugEnabled())
		{
			Log.debug("Explorer lichess: " + url + " in " + (System.currentTimeMillis() - start) + " ms");
		}
		try
		{
			return parseNode(position, response);
		}
		catch (JSONException e)
		{
			// A reply missing a required field or not valid JSON is reported as unavailable, so it
			// too is not cached.
			throw new OpeningTreeException(new SyncException(SyncErrorKind.UNAVAILABLE, "Risposta non interpretabile dall'explorer di lichess (" + url + ")", e));
		}
	}

	/**
	 * Builds the position node from the reply: totals from the {@code white/draws/black}
	 * fields of the position, moves from its {@code moves} array. Moves below the
	 * minimum or that cannot be resolved are ignored. Then the rarity configurator,
	 * if set, marks the move rarities.
	 */
	private OpeningNode parseNode(CompletePosition position, String response)
	{
		JSONObject root = new JSONObject(response);
		long white = root.getLong("white");
		long draws = root.getLong("draws");
		// The position total is the sum of white wins, draws and black wins; zero means no games,
		// and the null result is then cached as empty.
		long n = white + draws + root.getLong("black");
		if (n == 0)
		{
			return null; // posizione senza dati
		}
		List<OpeningMove> moves = new ArrayList<>();
		JSONArray array = root.getJSONArray("moves");
		for (int i = 0; i < array.length(); i++)
		{
			JSONObject m = array.getJSONObject(i);
			String san = m.getString("san");
			long mw = m.getLong("white");
			long md = m.getLong("draws");
			long mn = mw + md + m.getLong("black");
			// With the default of -1 no move is skipped for any count of zero or more; a value
			// like 10 drops moves seen in fewer than 10 games before they are resolved.
			if (mn < minMoves)
			{ // mossa sotto la soglia: la ignoriamo completamente
				continue;
			}
			// Each move is resolved and played on a copy, so the position passed in stays
			// untouched for the next move.
			CompletePosition next = new CompletePosition(position);
			Move move;
			try
			{
				move = Resolver.getMoveFromNotation(next, san);
				Resolver.executeMove(next, move);
			}
			catch (IllegalNotationException e)
			{ // mossa non risolvibile: ignorata
				if (Log.isWarnEnabled())
				{
					Log.warn("Explorer lichess: mossa " + san + " non risolvibile nella posizione " + position.getFen() + ", ignorata: " + e);
				}
				continue;
			}
			// Child nodes carry only their counts and a null move array; their own moves come from
			// a later lookup of that child position.
			OpeningNode child = new OpeningNode(next.getFen(), mn, mw, md, null);
			moves.add(new OpeningMove(move.getNotation(), move.getShortNotation(), mn, child));
		}
		OpeningMovesRarityConfigurator cfg = rarityConfigurator;
		if (cfg != null)
		{
			// The ply passed is that of the moves being marked, one more than the position's.
			cfg.markRarities(moves, FenUtils.plyOf(position) + 1);
		}
		// Sorting comes after rarity marking and puts the most played move first, the order
		// pickWeightedMove relies on when it stops at the first rarity.
		moves.sort(Comparator.comparingLong(OpeningMove::getN).reversed());
		return new OpeningNode(position.getFen(), n, white, draws, moves.toArray(new OpeningMove[0]));
	}

	/**
	 * Builds the cache key: the source and its filters (see {@link AnalysisOptions#databaseId()})
	 * plus the reduced FEN of the position.
	 */
	private static String cacheKey(CompletePosition position, AnalysisOptions options)
	{
		// Positions whose FENs agree after the reduction share one entry, and masters entries
		// ignore the filters because databaseId omits them.
		return options.databaseId() + "|" + FenUtils.truncateToFourWords(position.getFen());
	}

	public void setOpeningMovesRarityConfigurator(OpeningMovesRarityConfigurator c)
	{
		rarityConfigurator = c;
	}

	/** Minimum number of games for a move to be kept: -1 keeps all of them. */
	public void setMinMoves(int minMoves)
	{
		this.minMoves = minMoves;
	}

	public int getMinMoves()
	{
		return minMoves;
	}
}
