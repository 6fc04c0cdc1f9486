/*
 * Blocking HTTP helpers on Apache HttpClient with per-call timeouts, UTF-8 bodies, and abort on
 * shutdown or cancellation. Every public request method except getServerTime builds a GET or POST
 * and passes it to execute. execute registers the request in activeRequests and builds a one-off
 * client. It turns non-2xx statuses into HttpStatusException and hands the body to a BodyReader:
 * entityToString for whole texts, or adaptHandler wrapping the caller's StreamHandler. abortAll
 * aborts every registered request and makes trackRequest refuse new ones. Cancellation lets a
 * caller abort its own request from another thread.
 */
package com.sytania;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * HTTP con Apache HttpClient
 */
public final class HttpUtils {
	/**
	 * Defaults in milliseconds: 15 s to connect and 12 s between reads. getText and getWithHandler
	 * use both, and postWithHandler uses the connect value.
	 */
	public static final int CONNECT_TIMEOUT_MS = 15000;
	public static final int READ_TIMEOUT_MS = 12000;

	/** Content type dei form POST */
	public static final String FORM_CONTENT_TYPE = "application/x-www-form-urlencoded";

	/** Lunghezza massima del corpo HTTP di errore riportato nell'eccezione */
	private static final int MAX_ERROR_BODY_LENGTH = 500;

	private HttpUtils() {
	}

	/**
	 * Richieste in volo: in chiusura vanno annullate tutte, altrimenti il
	 * processo resta agganciato alla rete fino al timeout.
	 */
	private static final Set<HttpRequestBase> activeRequests = ConcurrentHashMap.newKeySet();
	/**
	 * Volatile because abortAll sets it on one thread while request threads read it in
	 * trackRequest.
	 */
	private static volatile boolean shuttingDown;

	/** Annulla tutte le richieste in volo e blocca quelle nuove: solo per la chiusura dell'app */
	public static void abortAll() {
		// The flag is set before the set is walked. Because trackRequest adds before it checks the
		// flag, a request registered concurrently is either aborted here or refused there.
		shuttingDown = true;
		for (final HttpRequestBase request : activeRequests) {
			request.abort();
		}
	}

	/** Dopo {@link #abortAll()} torna possibile usare il client */
	static void resetShutdown() {
		// Package-private. It clears only the flag and leaves activeRequests as it is.
		shuttingDown = false;
	}

	private static void trackRequest(final HttpRequestBase request) throws IOException {
		activeRequests.add(request);
		// Checked after adding, so no request can slip between abortAll setting the flag and
		// walking the set.
		if (shuttingDown) {
			// Spegnimento a meta' setup: nessuna rete fino all'uscita
			activeRequests.remove(request);
			throw new IOException("Programma in chiusura: richiesta a " + request.getURI().getHost()
					+ " non eseguita");
		}
	}

	private static void untrackRequest(final HttpRequestBase request) {
		activeRequests.remove(request);
	}

	// === Letture di testo ===

	/**
	 * GET di un testo, corpo letto come UTF-8.
	 *
	 * @throws HttpStatusException se la risposta non e' 2xx
	 */
	public static String getText(final String url) throws IOException {
		return execute(new HttpGet(url), Map.of(), CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS, null, HttpUtils::entityToString);
	}

	/**
	 * GET di un testo con headers extra e un unico timeout per connessione e lettura.
	 *
	 * @throws HttpStatusException se la risposta non e' 2xx
	 */
	public static String getTextWithTimeout(final String url, final Map<String, String> headers, final int timeoutMs)
			throws IOException {
		// One value serves as the connect, pool-wait and read timeout.
		return execute(new HttpGet(url), headers, timeoutMs, timeoutMs, null, HttpUtils::entityToString);
	}

	/**
	 * GET di un testo con timeout separati per connessione e lettura.
	 *
	 * @throws HttpStatusException se la risposta non e' 2xx
	 */
	public static String getTextWithTimeouts(final String url, final Map<String, String> headers, final int connectTimeoutMs,
			final int readTimeoutMs) throws IOException {
		return execute(new HttpGet(url), headers, connectTimeoutMs, readTimeoutMs, null, HttpUtils::entityToString);
	}

	/**
	 * Ora del server web tramite HEAD dell'URL indicato: gli headers tornano senza
	 * scaricare il corpo e portano la data del server ("Date", RFC 1123).
	 *
	 * @return ora del server, oppure null se non e' possibile leggerla
	 * @throws IOException se il server e' irraggiungibile o il certificato non valido
	 */
	public static Instant getServerTime(final String url, final int timeoutMs) throws IOException {
		// Builds its own client instead of using execute, so there is no status check: any
		// response with a Date header yields a time, error pages included.
		final RequestConfig config = RequestConfig.custom()
				.setConnectTimeout(timeoutMs)
				.setConnectionRequestTimeout(timeoutMs)
				.setSocketTimeout(timeoutMs)
				.build();
		final SSLContext sslContext;
		try {
			// The TLS context comes from AnchorTrustManager and is paired with the default host
			// name check. A GeneralSecurityException becomes an IOException, so callers handle a
			// single type.
			sslContext = AnchorTrustManager.createSslContext();
		} catch (final GeneralSecurityException e) {
			throw new IOException("Contesto TLS non disponibile", e);
		}
		final SSLConnectionSocketFactory socketFactory = new SSLConnectionSocketFactory(sslContext,
				SSLConnectionSocketFactory.getDefaultHostnameVerifier());
		final HttpHead request = new HttpHead(url);
		trackRequest(request);
		try (CloseableHttpClient client = HttpClients.custom().setDefaultRequestConfig(config)
				.setSSLSocketFactory(socketFactory).build();
			 CloseableHttpResponse response = client.execute(request)) {
			final Header dateHeader = response.getFirstHeader("Date");
			if (dateHeader == null) {
				return null;
			}
			try {
				// A missing or unparseable Date header gives null; only network and TLS failures
				// throw.
				return ZonedDateTime.parse(dateHeader.getValue(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant();
			} catch (final DateTimeParseException e) {
				return null;
			}
		} finally {
			untrackRequest(request);
		}
	}

	/**
	 * GET con lettura della risposta in streaming tramite l'handler.
	 *
	 * @throws HttpStatusException se la risposta non e' 2xx
	 */
	public static <T, E extends Exception> T getWithHandler(final String url, final StreamHandler<T, E> handler)
			throws IOException, E {
		return execute(new HttpGet(url), Map.of(), CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS, null, adaptHandler(handler));
	}

	/** POST di un testo, corpo letto come UTF-8. */
	public static String postText(final String url, final Map<String, String> headers, final String body,
			final String contentType, final int timeoutMs) throws IOException {
		return execute(buildPost(url, body, contentType), headers, timeoutMs, timeoutMs, null, HttpUtils::entityToString);
	}

	/**
	 * POST da cui si legge la risposta in streaming, con annullamento ({@link Cancellation}).
	 *
	 * @throws HttpStatusException se la risposta non e' 2xx
	 * @throws IOException         se {@code cancellation} e' annullato durante la richiesta
	 */
	public static <T, E extends Exception> T postWithHandler(final String url, final Map<String, String> headers,
			final String body, final String contentType, final int readTimeoutMs, final Cancellation cancellation,
			final StreamHandler<T, E> handler) throws IOException, E {
		return requestWithHandler(url, headers, body, contentType, CONNECT_TIMEOUT_MS, readTimeoutMs, cancellation, handler);
	}

	/**
	 * POST/GET da cui si legge la risposta in streaming, con annullamento e timeout
	 * di connessione separato dalla lettura. Senza {@code body} diventa una GET.
	 *
	 * @throws HttpStatusException se la risposta non e' 2xx
	 * @throws IOException         se {@code cancellation} e' annullato durante la richiesta
	 */
	public static <T, E extends Exception> T requestWithHandler(final String url, final Map<String, String> headers,
			final String body, final String contentType, final int connectTimeoutMs, final int readTimeoutMs,
			final Cancellation cancellation, final StreamHandler<T, E> handler) throws IOException, E {
		// With body null a GET is sent, and contentType is not used.
		return execute(body == null ? new HttpGet(url) : buildPost(url, body, contentType), headers,
				connectTimeoutMs, readTimeoutMs, cancellation, adaptHandler(handler));
	}

	/** Parametri form-urlencoded */
	public static String encodeForm(final Map<String, String> params) {
		final StringBuilder body = new StringBuilder();
		// Pairs follow the map's iteration order, and URLEncoder turns spaces into '+'. For
		// example, {"a b": "x&y"} gives a+b=x%26y, and an empty map gives an empty string.
		params.forEach((name, value) -> {
			if (body.length() > 0) {
				body.append('&');
			}
			body.append(URLEncoder.encode(name, StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(value, StandardCharsets.UTF_8));
		});
		return body.toString();
	}

	private static HttpPost buildPost(final String url, final String body, final String contentType) {
		final HttpPost request = new HttpPost(url);
		// A null body means a POST with no entity. Otherwise the text is sent as UTF-8, with that
		// charset added to the Content-Type.
		if (body != null) {
			request.setEntity(new StringEntity(body, ContentType.create(contentType, StandardCharsets.UTF_8)));
		}
		return request;
	}

	private static String entityToString(final HttpEntity entity) throws IOException {
		// A response without an entity gives null, not an empty string.
		return entity != null ? EntityUtils.toString(entity, StandardCharsets.UTF_8) : null;
	}

	private static <T, E extends Exception> BodyReader<T, E> adaptHandler(final StreamHandler<T, E> handler) {
		return entity -> {
			// Il body puo' mancare del tutto (es. 204 No Content): l'handler vede un
			// flusso vuoto
			final InputStream content = entity != null ? entity.getContent() : InputStream.nullInputStream();
			// Wrapped so that the handler closing its stream has no effect. execute aborts the
			// request once the handler returns, which ends the stream.
			return handler.handle(new NonClosingStream(content));
		};
	}

	// === Implementazione condivisa ===

	private static <T, E extends Exception> T execute(final HttpRequestBase request, final Map<String, String> headers,
			final int connectTimeoutMs, final int readTimeoutMs, final Cancellation cancellation,
			final BodyReader<T, E> reader) throws IOException, E {
		// The connection-request timeout is the wait for a pooled connection. The socket timeout
		// is the longest gap between reads, not a limit on the whole download.
		final RequestConfig config = RequestConfig.custom()
				.setConnectTimeout(connectTimeoutMs)
				.setConnectionRequestTimeout(connectTimeoutMs) // attesa di una connessione del pool
				.setSocketTimeout(readTimeoutMs) // lettura effettiva dalla rete
				.build();

		// setHeader replaces any header of the same name already on the request.
		headers.forEach(request::setHeader);

		// Tracked before Cancellation.attach, so an earlier abortAll refuses the request before
		// any cancellation is linked.
		trackRequest(request);
		if (cancellation != null) {
			cancellation.attach(request);
		}
		// A new client is built for each call and closed when the call ends, so connections are
		// never reused between calls.
		try (CloseableHttpClient client = HttpClients.custom().setDefaultRequestConfig(config).build();
			 CloseableHttpResponse response = client.execute(request)) {
			final int statusCode = response.getStatusLine().getStatusCode();
			// Redirects the client does not follow itself also count as failures. The message
			// carries at most 500 characters of the error body.
			if (statusCode < 200 || statusCode >= 300) {
				throw new HttpStatusException(statusCode, readErrorBody(response.getEntity()));
			}
			// The reader's result or exception is passed on after the abort in the finally block.
			try {
				return reader.read(response.getEntity());
			} finally {
				// Chiude la connessione anche se il corpo non e' stato letto tutto
				request.abort();
			}
		} finally {
			// Runs on every outcome, so the request always leaves activeRequests and the
			// Cancellation stops pointing at it.
			untrackRequest(request);
			if (cancellation != null) {
				cancellation.detach(request);
			}
		}
	}

	private static String readErrorBody(final HttpEntity entity) {
		if (entity == null) {
			return null;
		}
		try {
			final String body = EntityUtils.toString(entity, StandardCharsets.UTF_8);
			// A 1200-character error body is cut to its first 500. A read failure gives null, so
			// the status exception is still thrown.
			return body.length() > MAX_ERROR_BODY_LENGTH ? body.substring(0, MAX_ERROR_BODY_LENGTH) : body;
		} catch (final IOException e) {
			return null;
		}
	}

	/** Come si consuma il corpo di una risposta */
	@FunctionalInterface
	interface BodyReader<T, E extends Exception> {
		T read(HttpEntity entity) throws IOException, E;
	}

	// === Tipi pubblici ===

	/** Legge il corpo della risposta dal flusso indicato */
	@FunctionalInterface
	public static interface StreamHandler<T, E extends Exception> {
		T handle(InputStream in) throws IOException, E;
	}

	/**
	 * Annullamento di una richiesta in volo.
	 * Dopo {@link #cancel()} la richiesta in attesa va in {@link IOException}.
	 */
	public static final class Cancellation {
		/**
		 * The request currently attached. cancelled never goes back to false, so a cancelled
		 * instance aborts every request attached to it later.
		 */
		private HttpRequestBase request;
		private boolean cancelled;

		public synchronized void cancel() {
			this.cancelled = true;
			// With nothing attached yet, the flag alone makes the next attach abort.
			if (this.request != null) {
				this.request.abort();
			}
		}

		public synchronized boolean isCancelled() {
			return this.cancelled;
		}

		/** Collega la richiesta in corso; se gia' annullata la interrompe subito */
		private synchronized void attach(final HttpRequestBase request) {
			this.request = request;
			if (this.cancelled) {
				request.abort();
			}
		}

		private synchronized void detach(final HttpRequestBase request) {
			// Clears only when it is the same request, so detaching an old request cannot unlink a
			// newer one attached to this instance.
			if (this.request == request) {
				this.request = null;
			}
		}
	}

	/** Risposta non riuscita (status fuori dai 2xx) */
	public static final class HttpStatusException extends IOException {
		private final int statusCode;

		public HttpStatusException(final int statusCode, final String body) {
			// The body is stripped and appended only when non-blank. For example, 404 with "  not
			// found\n" gives "Risposta HTTP inattesa: 404 not found".
			super("Risposta HTTP inattesa: " + statusCode
					+ (body != null && !body.isBlank() ? " " + body.strip() : ""));
			this.statusCode = statusCode;
		}

		public int getStatusCode() {
			return this.statusCode;
		}
	}
}
