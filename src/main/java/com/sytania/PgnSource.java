/*
 * Turns a file into PGN text streams: the format is picked from the file name, open() prepares ZIP
 * and 7z archives up front, and nextStream() then hands out one stream per PGN entry, or a single
 * stream for plain, Zstandard or gzip files. concatenatedStream() chains those streams with a
 * blank line between them, and estimateBytesRead() turns the byte counters on the current and
 * finished streams into a progress figure. A bad container is raised as PgnException with a kind,
 * while missing or inaccessible files pass through as their own I/O exceptions. The source owns
 * every handle it opens and releases them all in close().
 */
package com.sytania;

import io.airlift.compress.MalformedInputException;
import io.airlift.compress.zstd.ZstdInputStream;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileSystemException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipException;

import org.apache.commons.compress.PasswordRequiredException;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

/**
 * Sorgente di testo PGN letta da un file semplice, da un file compresso (Zstandard, gzip)
 * oppure dalle voci PGN di un archivio (ZIP, 7z).
 */
public final class PgnSource implements Closeable {

	/**
	 * Chosen only by detectFormat from the file name suffix; the contents are never inspected to
	 * decide it.
	 */
	public enum Format {
		/** Testo PGN già decompresso. */
		PGN,
		/** Archivio ZIP. */
		ZIP,
		/** Archivio 7z. */
		SEVEN_ZIP,
		/** Testo PGN compresso con Zstandard, senza contenitore tar. */
		ZSTD,
		/** Testo PGN in un contenitore gzip. */
		GZIP
	}

	/** Filtri dei nomi dei file supportati. */
	public static final List<String> supportedPatterns =
		List.of("*.pgn", "*.zip", "*.7z", "*.zst", "*.gz");

	/**
	 * Compared against names lower-cased with Locale.ROOT, so it must stay lower case.
	 */
	private static final String pgnSuffix = ".pgn";

	/* Una riga vuota separa due partite PGN; il passaggio fra i testi di due partite presenti
	 * in stream diversi deve quindi conservare tale struttura. */
	private static final byte[] entrySeparator = new byte[]{'\n', '\n'};

	private final File file;
	private final Format format;

	/**
	 * For single-stream formats it counts bytes read from the file itself; it stays null for
	 * archives and until the first nextStream call.
	 */
	private CountingInputStream rawInput;
	private boolean opened;

	private ZipFile zipFile;
	/**
	 * Holds only the readable PGN entries collected by openZip, in physical order.
	 */
	private Iterator<ZipArchiveEntry> zipEntries;

	private SevenZFile sevenZFile;

	private long totalSize; // -1 se almeno la dimensione di una voce è sconosciuta
	/**
	 * Uncompressed bytes of the entries already left behind; the open entry's count is folded in
	 * only when nextStream is called again.
	 */
	private long consumedBytes;
	private CountingInputStream currentEntry;
	/**
	 * Makes close idempotent, since ConcatenatedStream.close and a try-with-resources may both
	 * call it.
	 */
	private boolean closed;

	private PgnSource( File file, Format format ) {
		this.file = file;
		this.format = format;
	}

	/* Riporta subito un archivio privo di voci PGN o chiaramente cifrato. */
	public static PgnSource open( File file ) throws IOException {
		PgnSource source = new PgnSource( file, detectFormat( file ) );
		try {
			// Plain, Zstandard and gzip files are not touched here; the first nextStream call
			// opens them.
			switch( source.format ) {
			case ZIP:
				source.openZip();
				break;
			case SEVEN_ZIP:
				source.openSevenZip();
				break;
			default:
				break;
			}
			return source;
		} catch( IOException | RuntimeException e ) {
			// Releases an archive handle opened before the failure, as when openZip finds no PGN
			// entry after reading the catalog, then rethrows the original exception.
			source.close();
			throw e;
		}
	}

	/**
	 * Verifica che la sorgente sia leggibile: un file PGN non viene controllato, uno ZIP solo
	 * tramite il catalogo; per gli altri formati compressi viene letto il primo byte del primo
	 * flusso PGN. Archivi senza voci PGN sollevano un'eccezione.
	 */
	public static void probe( File file ) throws IOException {
		Format format = detectFormat( file );
		if( format == Format.PGN )
			return;
		try( PgnSource source = PgnSource.open( file ) ) {
			// For ZIP, open has already read the catalog and checked each entry; the other formats
			// need a real read to reveal a password, a bad header or corrupt data.
			if( format != Format.ZIP ) {
				InputStream stream = source.nextStream();
				if( stream != null )
					stream.read();
			}
		}
	}

	/**
	 * Restituisce il prossimo flusso testuale, oppure null quando la sorgente è esaurita. In un
	 * file singolo viene restituito un flusso; in un archivio vengono restituite tutte le voci PGN.
	 */
	public InputStream nextStream() throws IOException {
		// The finished entry's count moves into consumedBytes so progress keeps accumulating
		// across entries.
		if( currentEntry != null ) {
			consumedBytes += currentEntry.count;
			currentEntry.close();
			currentEntry = null;
		}
		switch( format ) {
		case ZIP: {
			if( !zipEntries.hasNext() )
				return null;
			ZipArchiveEntry entry = zipEntries.next();
			currentEntry = new CountingInputStream( zipFile.getInputStream( entry ) );
			return currentEntry;
		}
		case SEVEN_ZIP: {
			SevenZArchiveEntry entry;
			// getNextEntry also positions the archive for reading, so the wrapper created below
			// reads the entry that ended this loop.
			do {
				entry = sevenZFile.getNextEntry();
			} while( entry != null && !isPgnEntry( entry ) );
			if( entry == null )
				return null;
			currentEntry = new CountingInputStream( new SevenZEntryStream( sevenZFile, file ) );
			return currentEntry;
		}
		default:
			if( opened )
				return null;
			opened = true;
			// The counter sits below any decompressor, so for ZSTD and GZIP it counts compressed
			// bytes, comparable with file.length().
			rawInput = new CountingInputStream( new BufferedInputStream( new FileInputStream( file ), 64 * 1024 ) );
			return switch( format ) {
				case ZSTD -> new ZstdStream( rawInput, file );
				case GZIP -> openGzip();
				default -> rawInput;
			};
		}
	}

	/**
	 * Restituisce un unico flusso testuale: una voce/file diversa dai precedenti inizia sempre
	 * dopo una riga vuota, anche se l'ultima riga del precedente non termina con newline.
	 */
	public InputStream concatenatedStream() {
		return new ConcatenatedStream();
	}

	/**
	 * Stima la quota di dimensione del file già consumata; serve al solo avanzamento grafico.
	 * Per ZIP e 7z la quota dei byte decompressi letti sul totale delle voci PGN viene riportata
	 * sulla dimensione del file.
	 */
	public long estimateBytesRead() {
		long size = file.length();
		// Entry counts are uncompressed, so their share of totalSize is scaled to the file size: a
		// 1000-byte file with totalSize 4000 and 1000 bytes read gives 250.
		if( format == Format.ZIP || format == Format.SEVEN_ZIP ) {
			// Covers an unknown total (-1) and archives whose PGN entries are all empty, avoiding
			// a division by zero.
			if( totalSize <= 0 )
				return 0;
			long currentRead = (consumedBytes + (currentEntry == null ? 0 : currentEntry.count));
			return Math.min( size, (long) ((double) size * ((double) currentRead / totalSize)) );
		}
		return rawInput == null ? 0 : Math.min( size, rawInput.count );
	}

	@Override
	public void close() throws IOException {
		if( closed )
			return;
		// Set before closing anything, so a second call returns at once even if this one throws.
		closed = true;
		try {
			if( rawInput != null )
				rawInput.close();
			if( zipFile != null )
				zipFile.close();
		} finally {
			// In finally so the 7z handle is released even when closing the raw stream or the ZIP
			// file throws.
			if( sevenZFile != null )
				sevenZFile.close();
		}
	}

	/**
	 * Applica un decompressore Zstandard a un flusso già aperto; la chiusura del wrapper chiude
	 * anche il flusso originale.
	 */
	public static InputStream wrapZstd( InputStream input, File file ) {
		return new ZstdStream( input, file );
	}

	public static Format detectFormat( File file ) {
		// Only the last suffix counts and case is ignored: games.PGN.ZST is ZSTD, and any other or
		// missing extension falls back to PGN.
		String name = file.getName().toLowerCase( Locale.ROOT );
		if( name.endsWith( ".zip" ) )
			return Format.ZIP;
		if( name.endsWith( ".7z" ) )
			return Format.SEVEN_ZIP;
		if( name.endsWith( ".zst" ) )
			return Format.ZSTD;
		if( name.endsWith( ".gz" ) )
			return Format.GZIP;
		return Format.PGN;
	}

	/**
	 * Dimensione del testo PGN, se nota. Zstandard, gzip e archivi con dimensioni delle voci
	 * sconosciute restituiscono -1.
	 */
	static long uncompressedSize( File file ) throws IOException {
		Format format = detectFormat( file );
		if( format == Format.PGN )
			return file.length();
		// Single compressed streams report an unknown size without opening the file.
		if( format == Format.ZSTD || format == Format.GZIP )
			return -1;
		// Opening runs the same entry scan as reading, so a missing, encrypted or PGN-less archive
		// throws here too.
		try( PgnSource source = PgnSource.open( file ) ) {
			// A total of 0, from empty entries, is also reported as unknown.
			return source.totalSize > 0 ? source.totalSize : -1;
		}
	}

	/**
	 * Strips one container suffix and then one more: games.pgn.zst gives games, games.pgn gives
	 * games, notes.txt gives notes, while .pgn stays whole because a dot at index 0 is left alone.
	 */
	public static String baseName( File file ) {
		String name = file.getName();
		// Toglie l'estensione dell'archivio; per un file già PGN il nome non è cambiato.
		if( detectFormat( file ) != Format.PGN )
			name = name.substring( 0, name.lastIndexOf( '.' ) );
		// Toglie anche l'estensione .pgn rimasta sotto quella di compressione.
		int dot = name.lastIndexOf( '.' );
		if( dot > 0 && name.toLowerCase( Locale.ROOT ).endsWith( pgnSuffix ) )
			name = name.substring( 0, dot );
		// Per un file PGN si toglie l'ultima estensione; un nome che inizia con il punto resta intero.
		else if( dot > 0 && detectFormat( file ) == Format.PGN )
			name = name.substring( 0, dot );
		// Falls back to the full name when stripping leaves nothing, as for an archive named .zip.
		return name.isEmpty() ? file.getName() : name;
	}

	private void openZip() throws IOException {
		// Missing or inaccessible files are rethrown unchanged so they are not reported as
		// damaged; their catch must precede the general IOException.
		try {
			zipFile = ZipFile.builder().setFile( file ).get();
		} catch( FileNotFoundException | FileSystemException e ) {
			throw e;
		} catch( IOException e ) {
			throw new PgnException( PgnException.ErrorKind.DAMAGED, file, e );
		}

		List<ZipArchiveEntry> entries = new ArrayList<>();
		for( Iterator<ZipArchiveEntry> it = zipFile.getEntriesInPhysicalOrder().asIterator(); it.hasNext(); ) {
			ZipArchiveEntry entry = it.next();
			if( entry.isDirectory() || !isPgnName( entry.getName() ) )
				continue;
			// An unreadable entry fails the whole archive at open time: the encryption flag
			// selects ENCRYPTED, any other cause DAMAGED.
			if( !zipFile.canReadEntryData( entry ) ) {
				boolean encrypted = entry.getGeneralPurposeBit().usesEncryption();
				throw new PgnException( encrypted ? PgnException.ErrorKind.ENCRYPTED : PgnException.ErrorKind.DAMAGED, file, null );
			}
			entries.add( entry );
			addTotalSize( entry.getSize() );
		}
		// Directories and non-PGN entries do not count, so an archive holding only those is
		// NO_PGN.
		if( entries.isEmpty() )
			throw new PgnException( PgnException.ErrorKind.NO_PGN, file, null );
		zipEntries = entries.iterator();
	}

	private void openSevenZip() throws IOException {
		try {
			// Opening reads the archive headers, so a password request here becomes ENCRYPTED; the
			// same exception while reading entries is mapped in SevenZEntryStream.
			sevenZFile = SevenZFile.builder().setFile( file ).get();
		} catch( PasswordRequiredException e ) {
			throw new PgnException( PgnException.ErrorKind.ENCRYPTED, file, e );
		} catch( FileNotFoundException | FileSystemException e ) {
			throw e;
		} catch( IOException e ) {
			throw new PgnException( PgnException.ErrorKind.DAMAGED, file, e );
		}
		boolean found = false;
		for( SevenZArchiveEntry entry : sevenZFile.getEntries() )
			if( isPgnEntry( entry ) ) {
				found = true;
				addTotalSize( entry.getSize() );
			}
		if( !found )
			throw new PgnException( PgnException.ErrorKind.NO_PGN, file, null );
	}

	private void addTotalSize( long size ) {
		// Unknown is sticky: sizes 100, -1, 200 give -1, not 300.
		if( size < 0 || totalSize < 0 )
			totalSize = -1;
		else
			totalSize += size;
	}

	private InputStream openGzip() throws IOException {
		try {
			// The constructor reads the gzip header at once, so a file that is not gzip fails here
			// as DAMAGED.
			return new FilterInputStream( new GZIPInputStream( rawInput, 64 * 1024 ) ) {
				@Override
				public int read() throws IOException {
					try {
						return super.read();
					} catch( ZipException | EOFException e ) {
						throw new PgnException( PgnException.ErrorKind.DAMAGED, file, e );
					}
				}

				@Override
				public int read( byte buffer[], int offset, int length ) throws IOException {
					try {
						return super.read( buffer, offset, length );
					} catch( ZipException | EOFException e ) {
						throw new PgnException( PgnException.ErrorKind.DAMAGED, file, e );
					}
				}
			};
		} catch( ZipException e ) {
			throw new PgnException( PgnException.ErrorKind.DAMAGED, file, e );
		}
	}

	private static boolean isPgnEntry( SevenZArchiveEntry entry ) {
		// Entries without a stream are skipped along with directories, so only entries with data
		// reach SevenZEntryStream.
		return !entry.isDirectory() && entry.hasStream() && isPgnName( entry.getName() );
	}

	private static boolean isPgnName( String name ) {
		return name != null && name.toLowerCase( Locale.ROOT ).endsWith( pgnSuffix );
	}

	/**
	 * Counts only bytes actually delivered, ignoring -1 and zero results, so count tracks how far
	 * the reader has got.
	 */
	private static final class CountingInputStream extends FilterInputStream {
		private long count;

		CountingInputStream( InputStream input ) {
			super( input );
		}

		@Override
		public int read() throws IOException {
			int b = super.read();
			if( b >= 0 )
				count++;
			return b;
		}

		@Override
		public int read( byte buffer[], int offset, int length ) throws IOException {
			int n = super.read( buffer, offset, length );
			if( n > 0 )
				count += n;
			return n;
		}

		@Override
		public long skip( long length ) throws IOException {
			long skipped = super.skip( length );
			count += Math.max( 0, skipped );
			return skipped;
		}
	}

	/**
	 * Reads whatever entry the archive is positioned on, so it is valid only until the next
	 * getNextEntry call.
	 */
	private static final class SevenZEntryStream extends InputStream {
		private final SevenZFile archive;
		private final File file;

		SevenZEntryStream( SevenZFile archive, File file ) {
			this.archive = archive;
			this.file = file;
		}

		@Override
		public int read() throws IOException {
			try {
				// Mid-entry password and corruption errors get the same kinds as in openSevenZip;
				// missing-file errors pass through.
				return archive.read();
			} catch( PasswordRequiredException e ) {
				throw new PgnException( PgnException.ErrorKind.ENCRYPTED, file, e );
			} catch( FileNotFoundException | FileSystemException e ) {
				throw e;
			} catch( IOException e ) {
				throw new PgnException( PgnException.ErrorKind.DAMAGED, file, e );
			}
		}

		@Override
		public int read( byte buffer[], int offset, int length ) throws IOException {
			try {
				return archive.read( buffer, offset, length );
			} catch( PasswordRequiredException e ) {
				throw new PgnException( PgnException.ErrorKind.ENCRYPTED, file, e );
			} catch( FileNotFoundException | FileSystemException e ) {
				throw e;
			} catch( IOException e ) {
				throw new PgnException( PgnException.ErrorKind.DAMAGED, file, e );
			}
		}

		/* L'archivio viene chiuso da PgnSource. */
		@Override
		public void close() {
		}
	}

	/**
	 * Unisce le voci dell'archivio mantenendo il separatore fra le partite.
	 */
	private final class ConcatenatedStream extends InputStream {
		/**
		 * Null when the next stream must be fetched from nextStream.
		 */
		private InputStream current;
		private boolean started;
		private boolean done;
		/**
		 * Equal to the array length means no separator is pending; setting it to 0 starts emitting
		 * one.
		 */
		private int separatorPos = entrySeparator.length;

		@Override
		public int read() throws IOException {
			byte buffer[] = new byte[1];
			// Delegates to the array form so separator and stream switching live in one place; a
			// byte comes back unsigned.
			int n = read( buffer, 0, 1 );
			return n < 0 ? -1 : (buffer[0] & 0xFF);
		}

		@Override
		public int read( byte buffer[], int offset, int length ) throws IOException {
			// A zero-length request returns 0 without fetching the next stream.
			if( length == 0 )
				return 0;
			while( !done ) {
				if( separatorPos < entrySeparator.length ) {
					// One separator byte per call: before the second entry's data, two reads
					// return the two newlines.
					buffer[offset] = entrySeparator[separatorPos++];
					return 1;
				}
				if( current == null ) {
					current = nextStream();
					if( current == null ) {
						done = true;
						return -1;
					}
					// The first stream gets no separator; every later one does, and the loop
					// restarts to emit it before reading.
					if( started )
						separatorPos = 0;
					else
						started = true;
					continue;
				}
				int n = current.read( buffer, offset, length );
				// Only -1 ends the current stream; a 0 is passed up as is.
				if( n >= 0 )
					return n;
				current = null;
			}
			return -1;
		}

		@Override
		public void close() throws IOException {
			// Closing the combined stream closes the whole source, archive handles included.
			PgnSource.this.close();
		}
	}

	/**
	 * Decodifica un flusso Zstandard privo di contenitore, riportando come DAMAGED i dati
	 * malformati.
	 */
	private static final class ZstdStream extends InputStream {
		/**
		 * Reads through ZstdDecoder, which forwards the frames and drops skippable ones.
		 */
		private final ZstdInputStream decoder;
		private final File file;

		ZstdStream( InputStream input, File file ) {
			decoder = new ZstdInputStream( new ZstdDecoder( input, file ) );
			this.file = file;
		}

		@Override
		public int read() throws IOException {
			try {
				return decoder.read();
			} catch( MalformedInputException e ) {
				throw new PgnException( PgnException.ErrorKind.DAMAGED, file, e );
			}
		}

		@Override
		public int read( byte buffer[], int offset, int length ) throws IOException {
			try {
				return decoder.read( buffer, offset, length );
			} catch( MalformedInputException e ) {
				throw new PgnException( PgnException.ErrorKind.DAMAGED, file, e );
			}
		}

		@Override
		public void close() throws IOException {
			decoder.close();
		}
	}

	/**
	 * Inoltra alla libreria frame e blocchi Zstandard, scartando i frame ignorabili previsti dalla
	 * specifica e riportando come DAMAGED un flusso troncato o non valido.
	 */
	private static final class ZstdDecoder extends InputStream {
		private static final int FRAME_MAGIC = 0xFD2FB528;
		private static final int SKIPPABLE_MAGIC_BASE = 0x184D2A50;
		/**
		 * Clearing the low four bits lets one comparison accept the whole range of skippable magic
		 * numbers.
		 */
		private static final int SKIPPABLE_MASK = 0xFFFFFFF0;
		/**
		 * Indexed by the two low descriptor bits: bytes of dictionary ID.
		 */
		private static final int[] DICT_ID_SIZES = { 0, 1, 2, 4 };
		/**
		 * Indexed by the top two descriptor bits: bytes of content size, except that 0 with single
		 * segment means one byte.
		 */
		private static final int[] CONTENT_SIZE_BYTES = { 0, 2, 4, 8 };

		private enum State {
			FRAME_START,
			BLOCK,
			CHECKSUM
		}

		private final InputStream source;
		private final File file;
		private State state = State.FRAME_START;
		private boolean hasChecksum;
		private boolean finished;
		/**
		 * Header bytes just parsed, replayed to the caller before the payload; 18 fits the largest
		 * frame header: 4 magic, 1 descriptor, 1 window, 4 dictionary and 8 content-size bytes.
		 */
		private final byte[] frameHeader = new byte[18];
		private int outLength;
		private int outPos;
		/**
		 * Bytes of the current block or checksum still to be copied straight from source.
		 */
		private long blockRemaining;

		ZstdDecoder( InputStream source, File file ) {
			this.source = source;
			this.file = file;
		}

		@Override
		public int read() throws IOException {
			byte[] one = new byte[1];
			return read( one, 0, 1 ) < 0 ? -1 : one[0] & 0xFF;
		}

		@Override
		public int read( byte[] buffer, int offset, int length ) throws IOException {
			if( length == 0 )
				return 0;
			for( ;; ) {
				// Staged header bytes go out first, so the library sees the stream byte for byte,
				// minus skippable frames.
				if( outPos < outLength ) {
					int n = Math.min( length, outLength - outPos );
					System.arraycopy( frameHeader, outPos, buffer, offset, n );
					outPos += n;
					return n;
				}
				if( blockRemaining > 0 ) {
					// Never reads past the block, so the next header is parsed by advance rather
					// than copied blindly.
					int n = source.read( buffer, offset, (int) Math.min( length, blockRemaining ) );
					if( n < 0 )
						throw newError( "blocco troncato" );
					blockRemaining -= n;
					return n;
				}
				if( finished || !advance() )
					return -1;
			}
		}

		@Override
		public void close() throws IOException {
			source.close();
		}

		private boolean advance() throws IOException {
			outLength = 0;
			outPos = 0;
			switch( state ) {
			case FRAME_START: {
				// Only here may input end cleanly; anywhere else readByte turns end of data into
				// DAMAGED.
				int value = source.read();
				if( value < 0 ) {
					finished = true;
					return false;
				}
				value |= readByte() << 8;
				value |= readByte() << 16;
				value |= readByte() << 24;
				// A skippable frame is consumed and not forwarded; returning true lets the loop
				// look for the next frame.
				if( (value & SKIPPABLE_MASK) == SKIPPABLE_MAGIC_BASE ) {
					long length = Integer.toUnsignedLong( readByte() | (readByte() << 8)
						| (readByte() << 16) | (readByte() << 24) );
					skipBytes( length );
					return true;
				}
				if( value != FRAME_MAGIC )
					throw newError( "inizio di frame non valido" );
				appendByte( value & 0xFF );
				appendByte( (value >>> 8) & 0xFF );
				appendByte( (value >>> 16) & 0xFF );
				appendByte( (value >>> 24) & 0xFF );
				// Il descrittore stabilisce la lunghezza dei campi dell'intestazione del frame.
				int descriptor = readByte();
				appendByte( descriptor );
				boolean singleSegment = (descriptor & 0x20) != 0;
				hasChecksum = (descriptor & 0x04) != 0;
				int contentSizeFlag = descriptor >>> 6;
				// Descriptor 0x20 (single segment, flag 0, no dictionary) needs 0 window, 0
				// dictionary and 1 content-size byte, a 6-byte header; descriptor 0x00 needs 1
				// window byte instead.
				int contentSizeBytes = contentSizeFlag == 0 && singleSegment
					? 1 : CONTENT_SIZE_BYTES[contentSizeFlag];
				int windowBytes = singleSegment ? 0 : 1;
				for( int i = windowBytes + DICT_ID_SIZES[descriptor & 3] + contentSizeBytes; i > 0; i-- )
					appendByte( readByte() );
				state = State.BLOCK;
				return true;
			}
			case BLOCK: {
				// Three bytes, little-endian: bit 0 marks the last block, bits 1-2 the type, the
				// rest the size; 0x000021 is a last raw block of 4 bytes.
				int value = readByte() | (readByte() << 8) | (readByte() << 16);
				appendByte( value & 0xFF );
				appendByte( (value >>> 8) & 0xFF );
				appendByte( (value >>> 16) & 0xFF );
				int type = (value >>> 1) & 3;
				if( type == 3 )
					throw newError( "tipo di blocco non valido" );
				// Type 1 repeats a single byte, so its payload is 1 byte whatever the size field
				// says.
				blockRemaining = type == 1 ? 1L : (value >>> 3);
				// After the last block comes a 4-byte checksum if the descriptor asked for one,
				// otherwise a new frame may start.
				if( (value & 1) != 0 )
					state = hasChecksum ? State.CHECKSUM : State.FRAME_START;
				return true;
			}
			case CHECKSUM:
				// The checksum is forwarded as payload, not checked here.
				blockRemaining = 4;
				state = State.FRAME_START;
				return true;
			default:
				return true;
			}
		}

		private void appendByte( int value ) {
			frameHeader[outLength++] = (byte) value;
		}

		private int readByte() throws IOException {
			int value = source.read();
			if( value < 0 )
				throw newError( "file troncato" );
			return value;
		}

		/**
		 * skip may return 0 before end of data, so a one-byte read tells a stall from truncation.
		 */
		private void skipBytes( long length ) throws IOException {
			while( length > 0 ) {
				long skipped = source.skip( length );
				if( skipped <= 0 ) {
					if( source.read() < 0 )
						throw newError( "frame ignorabile troncato" );
					skipped = 1;
				}
				length -= skipped;
			}
		}

		/**
		 * Every structural error becomes DAMAGED, with the message wrapped as the cause.
		 */
		private PgnException newError( String message ) {
			return new PgnException( PgnException.ErrorKind.DAMAGED, file, new IOException( message ) );
		}
	}
}
