/*
 * Filters a byte stream so that its output is UTF-8 line by line. Each line, up to and including
 * its '\n', is copied as is when it is valid UTF-8 and is otherwise decoded as windows-1252 and
 * re-encoded. read hands out bytes from the converted line in outBytes. fillOutput calls fillLine
 * when that line is used up, and fillLine gathers source bytes from buffer into lineBytes before
 * convertLine converts them. Lines longer than MAX_LINE_BYTES are converted in pieces.
 */
package com.sytania;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Converte un flusso in UTF-8 riga per riga:
 * <ul>
 * <li>le righe gia' in UTF-8 valido passano invariate</li>
 * <li>le altre si decodificano in {@code windows-1252} e si ricodificano in UTF-8</li>
 * </ul>
 * Un BOM UTF-8 in testa al flusso viene scartato.
 */
public final class LineNormalizingInputStream extends InputStream {

	/** Codifica delle righe che non sono UTF-8 valido. */
	static final Charset FALLBACK_CHARSET = Charset.forName("windows-1252");

	/** Lunghezza massima di un blocco convertito: una riga piu' lunga viene spezzata. */
	static final int MAX_LINE_BYTES = 1024 * 1024;

	/** Dimensione del buffer di lettura dalla fonte. */
	static final int BUFFER_SIZE = 64 * 1024;

	/** BOM UTF-8, scartato se in testa al flusso. */
	private static final byte[] UTF8_BOM = { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF };

	private final InputStream source;

	private final byte[] buffer = new byte[BUFFER_SIZE];
	/**
	 * The unread bytes of buffer run from bufferPos up to bufferLimit; both are reset when the
	 * buffer is refilled.
	 */
	private int bufferPos;
	private int bufferLimit;
	/**
	 * Set once the source returns -1; no further source reads are attempted after that.
	 */
	private boolean eof;
	/**
	 * True until the first line has been converted, so the BOM is looked for only once.
	 */
	private boolean atStart = true;

	/** Riga in corso di lettura (fino al '\n' compreso). */
	private byte[] lineBytes = new byte[256];
	private int lineLength;

	/** Riga gia' convertita, da restituire al chiamante. */
	private byte[] outBytes = new byte[256];
	/**
	 * outPos is the next byte to hand out and outLimit the end of the converted line; equal values
	 * mean the line is used up.
	 */
	private int outPos;
	private int outLimit;

	/** Decodificatore che segnala gli errori: serve a verificare che una riga sia UTF-8 valido. */
	private final CharsetDecoder utf8Decoder = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT);
	/**
	 * Reused scratch space for the validity check; only the decoder's result matters, not the
	 * decoded characters.
	 */
	private CharBuffer charBuffer = CharBuffer.allocate(256);

	public LineNormalizingInputStream(InputStream source) {
		this.source = source;
	}

	@Override
	public int read() throws IOException {
		if (!fillOutput()) {
			return -1;
		}
		// Masking with 0xFF turns the signed byte into the 0..255 range that InputStream.read
		// requires, keeping -1 free for end of stream.
		return outBytes[outPos++] & 0xFF;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		if (!fillOutput()) {
			return -1;
		}
		// At most the rest of the current converted line is returned, which the InputStream
		// contract allows even when len is larger.
		int count = Math.min(len, outLimit - outPos);
		System.arraycopy(outBytes, outPos, b, off, count);
		outPos += count;
		return count;
	}

	@Override
	public void close() throws IOException {
		source.close();
	}

	/** Converte la riga successiva se quella in corso e' esaurita; {@code false} a fine flusso. */
	private boolean fillOutput() throws IOException {
		// This is a loop rather than a single call because a line can convert to zero bytes. For
		// example, a first line made only of the three BOM bytes yields nothing, and then the next
		// line is read.
		while (outPos == outLimit) {
			if (!fillLine()) {
				return false;
			}
		}
		return true;
	}

	/** Legge dalla fonte fino al primo '\n' (o alla lunghezza massima) e converte la riga; {@code false} a fine flusso. */
	private boolean fillLine() throws IOException {
		boolean newlineFound = false;
		while (!newlineFound && lineLength < MAX_LINE_BYTES) {
			if (bufferPos == bufferLimit) {
				if (eof) {
					break;
				}
				int read = source.read(buffer, 0, BUFFER_SIZE);
				if (read < 0) {
					eof = true;
					break;
				}
				bufferPos = 0;
				bufferLimit = read;
				continue;
			}
			// end caps the scan so lineBytes never goes past MAX_LINE_BYTES; with 1,048,570 bytes
			// already held, at most 6 more are taken.
			int end = Math.min(bufferLimit, bufferPos + MAX_LINE_BYTES - lineLength);
			int newline = bufferPos;
			while (newline < end && buffer[newline] != '\n') {
				newline++;
			}
			if (newline < end) {
				// The '\n' itself stays in the line, so a CRLF line keeps both bytes.
				newline++;
				newlineFound = true;
			}
			appendToLine(newline - bufferPos);
		}
		// Zero bytes here means end of stream with nothing left over, including bytes carried over
		// from a split line.
		if (lineLength == 0) {
			return false;
		}
		// BOM UTF-8 solo in testa al flusso.
		int prefix = 0;
		if (atStart) {
			atStart = false;
			if (lineLength >= UTF8_BOM.length && Arrays.equals(lineBytes, 0, UTF8_BOM.length, UTF8_BOM, 0, UTF8_BOM.length)) {
				prefix = UTF8_BOM.length;
			}
		}
		int content = lineLength;
		// Only a line cut at MAX_LINE_BYTES needs trimming; at end of stream the remainder is
		// converted whole.
		if (!newlineFound && !eof) {
			// Riga spezzata: si taglia dopo l'ultimo byte ASCII per non dividere un carattere multibyte.
			int lastNewline = lineLength - 1;
			// Bytes of multibyte UTF-8 characters and windows-1252 accented letters are all 0x80
			// or above, which is negative as a Java byte. Stepping back over them finds the last
			// ASCII byte. Example: a piece ending in 'A', 0xC3 is cut after 'A', and 0xC3 moves on
			// to the next piece. If every byte after the prefix is non-ASCII, the piece is
			// converted whole.
			while (lastNewline > prefix && lineBytes[lastNewline] < 0) {
				lastNewline--;
			}
			if (lastNewline > prefix) {
				content = lastNewline + 1;
			}
		}
		convertLine(prefix, content);
		// I byte non convertiti restano per la riga successiva.
		System.arraycopy(lineBytes, content, lineBytes, 0, lineLength - content);
		lineLength -= content;
		return true;
	}

	/** Accoda {@code count} byte del buffer alla riga in corso. */
	private void appendToLine(int count) {
		if (lineLength + count > lineBytes.length) {
			lineBytes = Arrays.copyOf(lineBytes, Math.max(lineLength + count, 2 * lineBytes.length));
		}
		System.arraycopy(buffer, bufferPos, lineBytes, lineLength, count);
		lineLength += count;
		bufferPos += count;
	}

	private void convertLine(final int prefixLength, final int contentLength) {
		final int skiplength = prefixLength;
		final int length = contentLength - prefixLength;
		// Each line or piece is judged on its own, so a file that mixes UTF-8 and windows-1252
		// lines is converted line by line.
		if (isUtf8Range(skiplength, contentLength)) {
			if (length > outBytes.length) {
				outBytes = new byte[Math.max(length, 2 * outBytes.length)];
			}
			System.arraycopy(this.lineBytes, skiplength, outBytes, 0, length);
			outLimit = length;
		} else {
			// The String constructor never throws on bad input; it substitutes the charset's
			// replacement for bytes it cannot map. outBytes is replaced by the new array here.
			final String s = new String(this.lineBytes, skiplength, length, FALLBACK_CHARSET);
			outBytes = s.getBytes(StandardCharsets.UTF_8);
			outLimit = outBytes.length;
		}
		outPos = 0;
	}

	/** Vero se i byte della riga da {@code offset} (incluso) a {@code length} (escluso) sono UTF-8 valido. */
	private boolean isUtf8Range(final int offset, final int length) {
		final int start = offset;
		int i;
		// Fast path: a run of ASCII bytes (non-negative) is valid UTF-8 and needs no decoder, so
		// decoding starts at the first non-ASCII byte.
		for (i = start; i < length && this.lineBytes[i] >= 0; ++i) {}
		if (i == length) {
			return true;
		}
		final int remained = length - i;
		// UTF-8 never yields more chars than bytes, so this capacity rules out an OVERFLOW result.
		// OVERFLOW is not an error and would end the check early with "valid".
		if (this.charBuffer.capacity() < remained) {
			this.charBuffer = CharBuffer.allocate(Math.max(remained, 2 * this.charBuffer.capacity()));
		}
		this.charBuffer.clear();
		this.utf8Decoder.reset();
		// endOfInput true makes a sequence cut short at the end count as malformed, and flush
		// reports anything the decoder still holds.
		return !this.utf8Decoder.decode(ByteBuffer.wrap(this.lineBytes, i, length - i), this.charBuffer, true).isError() && !this.utf8Decoder.flush(this.charBuffer).isError();
	}
}
