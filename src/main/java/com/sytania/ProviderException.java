/*
 * Wraps a failure from a game download and labels it with a FailureKind. classify walks the cause
 * chain from the outermost throwable inward and returns on the first recognised type, so the
 * outermost match wins. The optional detail is stored alongside and is never used for classifying.
 */
package com.sytania;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.ConnectionClosedException;
import org.apache.http.TruncatedChunkException;
import org.apache.http.conn.ConnectTimeoutException;

/**
 * Errore nel download delle partite, classificato in un {@link FailureKind} ricavato dalla catena delle cause.
 */
public final class ProviderException extends Exception {
    /**
     * Computed once in the constructor from the failure and its causes.
     */
    private final FailureKind kind;
    private final String detail;

    public enum FailureKind {
        USER_NOT_FOUND, ACCOUNT_CLOSED, RATE_LIMITED, CONNECTION, CERTIFICATE, OTHER
    }

    public ProviderException(Throwable failure) {
        this(failure, null);
    }

    /**
     * @param detail informazione aggiuntiva sull'errore; può essere {@code null}
     */
    public ProviderException(Throwable failure, String detail) {
        super(failure);
        this.kind = classify(failure);
        this.detail = detail;
    }

    public FailureKind getKind() {
        return kind;
    }

    /**
     * Informazione aggiuntiva sull'errore; {@code null} se non disponibile.
     */
    public String getDetail() {
        return detail;
    }

    private static FailureKind classify(Throwable failure) {
        for (Throwable current = failure; current != null; current = current.getCause()) {
            // An account-closed error takes precedence over anything beneath it in the chain,
            // because the first match returns.
            if (current instanceof AccountClosedException) {
                return FailureKind.ACCOUNT_CLOSED;
            }
            if (current instanceof HttpUtils.HttpStatusException statusError) {
                // An HTTP status decides the kind without looking further down the chain. For
                // example, 404 gives USER_NOT_FOUND, 429 gives RATE_LIMITED, and any other status,
                // such as 500, gives OTHER.
                switch (statusError.getStatusCode()) {
                    case 404:
                        return FailureKind.USER_NOT_FOUND;
                    case 429:
                        return FailureKind.RATE_LIMITED;
                    default:
                        return FailureKind.OTHER;
                }
            }
            // Network-level failures, from a failed host lookup to a truncated chunked body, all
            // count as CONNECTION.
            if (current instanceof UnknownHostException || current instanceof SocketException
                    || current instanceof SocketTimeoutException || current instanceof ConnectTimeoutException
                    || current instanceof TruncatedChunkException || current instanceof ConnectionClosedException) {
                return FailureKind.CONNECTION;
            }
            if (current instanceof SSLHandshakeException || current instanceof SSLPeerUnverifiedException) {
                return FailureKind.CERTIFICATE;
            }
        }
        // Reached for a null failure or for a chain with no recognised type.
        return FailureKind.OTHER;
    }
}
