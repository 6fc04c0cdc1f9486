/*
 * Stores PGN games in a pair of compressed, indexed files and reads them back either by game
 * number or all in order. PgnArchiveWriter buffers each game as a length-prefixed UTF-8 record. It
 * deflates every full group of BLOCK_SIZE records into pgn.bin and writes the block's start offset
 * to pgn.idx. close() flushes the last partial block and appends the end offset, so N blocks leave
 * N+1 longs in the index. readGame and PgnArchiveReader both take an interval from the index, pass
 * it to readBlock and hand the bytes to decodeBlock, which checks bounds and record lengths before
 * building strings.
 */
package com.sytania;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;

/**
 * Archivio compresso di partite PGN, in due file di una directory.
 * <p>pgn.bin contiene le partite in blocchi di {@value PgnArchiveWriter#BLOCK_SIZE}
 * partite, ciascuno compresso col metodo deflate; pgn.idx contiene, in ordine,
 * l'offset d'inizio di ogni blocco in pgn.bin, seguito dalla posizione finale.
 * <p>{@link #readGame(File, int)} legge dall'indice i limiti di un solo blocco e
 * decomprime soltanto quello; {@link PgnArchiveReader} legge i blocchi in sequenza,
 * uno alla volta.
 * <p>Ogni blocco si decomprime in "lunghezza in byte" seguita dalla partita in
 * UTF-8, ripetuto fino in fondo, così che ogni partita sta per intero nel suo blocco.
 */
public final class PgnArchive
{
    // Nessun blocco legittimo può superare questa dimensione.
    private static final long MAX_BLOCK_SIZE = 64L * 1024 * 1024;

    private PgnArchive()
    {
    }

    /**
     * Scrive le partite nell'archivio, un blocco compresso alla volta;
     * {@link #close()} chiude l'ultimo blocco e scrive la posizione finale
     * nell'indice.
     */
    public static final class PgnArchiveWriter implements Closeable
    {
        // Le partite sono raggruppate in blocchi così compressi: ciascuno si carica
        // e si decomprime interamente ogni volta che si accede a una delle sue
        // partite. Un blocco grande risparmia spazio; uno piccolo costa poco a
        // decomprimersi.
        public static final int BLOCK_SIZE = 128;

        /**
         * Holds the compressed blocks in a 64 KiB buffer, while the index stream receives one long
         * per block plus the final offset.
         */
        private final DataOutputStream binStream;
        private final DataOutputStream indexStream;

        // Le partite del blocco corrente, raccolte prima di essere compresse.
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        /**
         * Writes each record into buffer as a 4-byte big-endian length followed by the bytes.
         */
        private final DataOutputStream bufferStream = new DataOutputStream(buffer);
        // Il compressore è riutilizzato da un blocco al successivo: reset() lo
        // riporta allo stato iniziale.
        private final Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION);

        /**
         * Counts the records now in buffer; it never exceeds BLOCK_SIZE because flushBlock runs as
         * soon as it gets there and resets it to 0.
         */
        private int pendingCount;
        /**
         * Counts the compressed bytes written to pgn.bin so far, which makes it the start of the
         * next block and, at close, the end offset.
         */
        private long blockOffset;

        /**
         * Both files are created or truncated in dir, and nothing reaches them until the first
         * block is flushed.
         */
        public PgnArchiveWriter(File dir) throws IOException
        {
            binStream = new DataOutputStream(new BufferedOutputStream(
                    new FileOutputStream(new File(dir, "pgn.bin")), 64 * 1024));
            indexStream = new DataOutputStream(new BufferedOutputStream(
                    new FileOutputStream(new File(dir, "pgn.idx"))));
        }

        /**
         * For example, a game of 1,000 UTF-8 bytes adds 1,004 bytes to the buffer. The 128th
         * pending game triggers flushBlock, so blocks always start at game numbers that are
         * multiples of BLOCK_SIZE.
         */
        public void addGame(String game) throws IOException
        {
            byte[] bytes = game.getBytes(StandardCharsets.UTF_8);

            bufferStream.writeInt(bytes.length);
            bufferStream.write(bytes);

            pendingCount++;

            if (pendingCount == BLOCK_SIZE)
                flushBlock();
        }

        @Override
        public void close() throws IOException
        {
            // The finally block frees the deflater's native memory and closes, and so flushes,
            // both streams even when the last flush fails.
            try {
                // With no games at all no block is written, and pgn.idx holds only the offset 0.
                if (pendingCount > 0)
                    flushBlock();

                // Posizione finale: la stessa del successivo inizio di blocco.
                indexStream.writeLong(blockOffset);
            }
            finally {
                deflater.end();
                binStream.close();
                indexStream.close();
            }
        }

        private void flushBlock() throws IOException
        {
            // The capacity is only a starting guess; the stream grows as needed.
            ByteArrayOutputStream compressed = new ByteArrayOutputStream(buffer.size() / 3 + 64);

            // Resetting makes every block an independent deflate stream, so decodeBlock can
            // inflate one block without reading the blocks before it.
            deflater.reset();

            // Closing the DeflaterOutputStream finishes the compressed data. Because the deflater
            // is passed in, close does not end it, which lets the next block reset and reuse it.
            try (DeflaterOutputStream deflaterStream = new DeflaterOutputStream(compressed, deflater, 16 * 1024)) {
                buffer.writeTo(deflaterStream);
            }

            // The offset is written before blockOffset advances, so the entry is this block's
            // start. For example, a first block of 10,000 compressed bytes gets 0, and the next
            // block gets 10,000.
            indexStream.writeLong(blockOffset);

            compressed.writeTo(binStream);

            blockOffset += compressed.size();

            // The buffer is cleared only after its bytes are safely in binStream.
            buffer.reset();
            pendingCount = 0;
        }
    }

    /**
     * Legge una partita per indice.
     */
    public static String readGame(File dir, int index) throws IOException
    {
        // Only the last block can hold fewer than BLOCK_SIZE games, so the quotient gives the
        // block: game 300 lies in block 2 at local position 44. Archives written with a different
        // BLOCK_SIZE would map numbers to the wrong games.
        int blockIndex = index / PgnArchiveWriter.BLOCK_SIZE;

        long blockStart;
        long blockEnd;

        // Each entry takes 8 bytes, so block 2 reads its start at byte 16 and its end from the
        // next entry at byte 24. A number past the last block makes a readLong reach end of file
        // and throw EOFException.
        try (RandomAccessFile indexFile = new RandomAccessFile(new File(dir, "pgn.idx"), "r")) {
            // L'inizio del blocco e, subito dopo, l'inizio del successivo o la
            // posizione finale.
            indexFile.seek(blockIndex * 8L);

            blockStart = indexFile.readLong();
            blockEnd = indexFile.readLong();
        }

        byte[] block;

        try (RandomAccessFile dataFile = new RandomAccessFile(new File(dir, "pgn.bin"), "r")) {
            block = readBlock(dataFile, blockStart, blockEnd);
        }

        List<String> games = decodeBlock(block);

        int localIndex = index % PgnArchiveWriter.BLOCK_SIZE;

        // This catches numbers past the end that fall inside the last, partial block. With 130
        // games, game 135 maps to block 1, which decodes to 2 games, so local position 7 throws.
        if (localIndex >= games.size())
            throw new IOException("Partita " + index + " assente nel blocco " + blockIndex);

        return games.get(localIndex);
    }

    /**
     * Legge il contenuto di un blocco tra due posizioni di pgn.bin.
     */
    private static byte[] readBlock(RandomAccessFile file, long start, long end) throws IOException
    {
        // Si rifiutano gli intervalli rovesciati, fuori dal file o troppo grandi.
        if (start < 0 || end < start || end > file.length() || end - start > MAX_BLOCK_SIZE)
            throw new IOException("Indice dei PGN non valido: blocco da " + start + " a " + end + " in un file di " + file.length() + " byte");

        // The check above bounds the length by MAX_BLOCK_SIZE, so the cast to int cannot overflow
        // and the allocation stays limited.
        byte[] block = new byte[(int)(end - start)];

        file.seek(start);
        file.readFully(block);

        return block;
    }

    /**
     * Decomprime un blocco nelle singole partite che contiene.
     */
    private static List<String> decodeBlock(byte[] block) throws IOException
    {
        // Each call owns its Inflater and ends it in the finally block, releasing native memory on
        // every path.
        Inflater inflater = new Inflater();
        // The capacity is a guess of five times the compressed size; the stream grows if more is
        // needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(block.length * 5);

        try {
            inflater.setInput(block);

            byte[] chunk = new byte[16 * 1024];

            // finished() turns true at the end of the deflate stream; any bytes after it in the
            // block are ignored.
            while (!inflater.finished()) {
                int n = inflater.inflate(chunk);

                // Nessun byte prodotto mentre servono altri dati o un dizionario:
                // il blocco è troncato.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
                    throw new IOException("Blocco di partite troncato");

                out.write(chunk, 0, n);
            }
        }
        catch (DataFormatException e) {
            // The checked format exception is wrapped so that callers handle a single IOException
            // type.
            throw new IOException("Blocco di partite non valido", e);
        }
        finally {
            inflater.end();
        }

        List<String> games = new ArrayList<>(PgnArchiveWriter.BLOCK_SIZE);
        // For a byte-array stream, available() is the exact count of bytes left, and both the loop
        // condition and the length check rely on that.
        DataInputStream reader = new DataInputStream(new ByteArrayInputStream(out.toByteArray()));

        while (reader.available() > 0) {
            // If only one to three bytes remain, readInt throws EOFException instead of returning
            // a length.
            int length = reader.readInt();

            // Una lunghezza fuori misura vuol dire un blocco corrotto o troncato.
            if (length < 0 || length > reader.available())
                throw new IOException("Blocco di partite non valido: partita di " + length + " byte");

            byte[] bytes = new byte[length];
            reader.readFully(bytes);

            // A length of 0 yields an empty string.
            games.add(new String(bytes, StandardCharsets.UTF_8));
        }

        return games;
    }

    /**
     * Legge i blocchi in sequenza e le partite una ad una, decomprimendo un blocco
     * alla volta.
     */
    public static final class PgnArchiveReader implements Closeable
    {
        /**
         * The index is read forward in sequence, while pgn.bin is read by seeking to each block's
         * offset.
         */
        private final DataInputStream indexInput;
        private final RandomAccessFile binFile;

        /**
         * Starting with an empty list makes the first nextGame call load a block right away.
         */
        private List<String> currentGames = List.of();
        private int gameIndex;

        // Offset in pgn.bin del prossimo blocco da leggere.
        private long blockStart;

        /**
         * An index file holding fewer than eight bytes makes this first readLong throw
         * EOFException.
         */
        public PgnArchiveReader(File dir) throws IOException
        {
            indexInput = new DataInputStream(new BufferedInputStream(
                    new FileInputStream(new File(dir, "pgn.idx"))));
            try {
                binFile = new RandomAccessFile(new File(dir, "pgn.bin"), "r");
            }
            catch (IOException e) {
                indexInput.close();
                throw e;
            }

            try {
                // Inizio del primo blocco.
                blockStart = indexInput.readLong();
            }
            catch (IOException e) {
                close();
                throw e;
            }
        }

        /**
         * Legge la partita successiva, oppure {@code null} al termine dei blocchi.
         */
        public String nextGame() throws IOException
        {
            // This is a loop rather than a single test so that a block decoding to zero records is
            // skipped and the next one is loaded.
            while (gameIndex >= currentGames.size()) {
                long blockEnd;

                try {
                    // Each long after the first is the end of one block and the start of the next,
                    // and the final offset ends the last block. For index entries 0, 900 and 1700,
                    // the first call reads 900, the second load reads 1700, and the next read hits
                    // EOF, so the method returns null.
                    blockEnd = indexInput.readLong();
                }
                catch (EOFException e) {
                    return null;
                }

                currentGames = decodeBlock(readBlock(binFile, blockStart, blockEnd));
                gameIndex = 0;
                blockStart = blockEnd;
            }

            return currentGames.get(gameIndex++);
        }

        /**
         * Offset in pgn.bin fin dove i blocchi sono stati letti.
         */
        public long getBlockStart()
        {
            // After all blocks are read, this equals the final offset, the total size of pgn.bin.
            return blockStart;
        }

        @Override
        public void close() throws IOException
        {
            // The data file is closed even if closing the index throws.
            try {
                indexInput.close();
            }
            finally {
                binFile.close();
            }
        }
    }
}
