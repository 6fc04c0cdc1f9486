/*
 * Input stream wrapper whose close() does nothing, so closing it leaves the wrapped stream open
 * while reads pass through.
 */
package com.sytania;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * Flusso che ignora la chiusura: il flusso sottostante resta gestito dalla richiesta HTTP
 */
class NonClosingStream extends FilterInputStream {
	NonClosingStream(final InputStream in) {
		super(in);
	}

	@Override
	public void close() {
		// la chiusura e' ignorata
	}
}
