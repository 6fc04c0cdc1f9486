/*
 * Keeps the opening-position archive in memory and saves it as a PGN file. visit reads every game
 * of the file into an OpeningEntry: Event becomes the key, the root FEN the position, Site the
 * level (0 or 1), and the CTLine tag is split into tags. It then sorts the list. savePosition and
 * removePosition change that same list and then call writeWithRollback, which sorts again and
 * rewrites the whole file. If writing throws IOException, the copy taken before the change is put
 * back. A failed load sets loadFailed, after which every write is refused, and visit must run
 * before any edit because it is what sets `file`.
 */
package com.sytania;

import it.chesslab.scoresheet.InvalidPgnException;
import it.chesslab.scoresheet.PgnWriter;
import it.chesslab.scoresheet.Scoresheet;
import it.ghero.commons.StringLib;
import it.ghero.commons.Validate;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Bean che mantiene in memoria l'archivio delle posizioni di apertura, caricato dal
 * file <em>opening-positions.pgn</em>, e ne gestisce aggiunta, modifica e rimozione.
 */
public final class OpeningPositionStore implements Visitor {

    /**
     * Name of the archive inside the data folder that visit resolves; both loading and writing use
     * this one path.
     */
    private static final String FILE_NAME = "opening-positions.pgn";

    /**
     * Tag PGN con la linea (sequenza di mosse in notazione corta) associata alla posizione;
     * assente se la posizione non ne ha una.
     */
    private static final String CT_LINE_TAG = "CTLine";

    /**
     * Kept sorted by sortPositions after loading and after every edit. The indices that
     * savePosition and removePosition take always refer to this sorted order.
     */
    private final List<OpeningEntry> positions = new ArrayList<>();

    /**
     * File dell'archivio, riscritto dalle modifiche di {@link #savePosition(int, OpeningEntry)}
     * e {@link #removePosition(int)}.
     */
    private File file;

    /**
     * True se l'archivio non e' stato caricato all'avvio (percorso che e' una cartella o file
     * illeggibile). In quel caso ogni modifica e' rifiutata con {@link SaveRejectedException},
     * cosi' il file originale non viene sovrascritto.
     */
    private boolean loadFailed = false;

    @Override
    public void visit( BeanInitReport report) {
        // `file` is only set here, so it stays null until this method has run, and edits need
        // visit to have been called first.
        file = new File( AppPaths.resolveDataFile( "opening-positions" ), FILE_NAME );
        if ( file.exists() ) {
            // A folder at this path gives a startup message rather than a failure, but it still
            // sets loadFailed, so a later save can never replace the folder.
            if ( file.isDirectory() ) {
                String message = "Il percorso " + file.getAbsolutePath() + " è una cartella, non un file";
                if ( Log.isWarnEnabled() ) {
                    Log.warn( message );
                }
                report.addWarning( Messages.getWithParams( "STARTUP_PATH_IS_FOLDER", Map.of( "PATH", file.getAbsolutePath() ) ) );
                loadFailed = true;
            } else {
                try {
                    // Each game is appended in file order through the callback, and the list is
                    // sorted only once, after the whole file has been read.
                    PgnGames.forEachGame( file, scoresheet -> {
                        String event = StringLib.safe( scoresheet.getTag( "Event" ) ).trim();
                        String fen = scoresheet.getRootPosition().getFen();
                        // Site = "black" identifica una posizione in cui tocca a quel colore.
                        int level = "black".equals( StringLib.safe( scoresheet.getTag( "Site" ) ).trim().toLowerCase() ) ? 1 : 0;
                        String ctLine = StringLib.safe( scoresheet.getTag( CT_LINE_TAG ) ).trim();
                        // Splits on runs of spaces, so "e4  e5 Nf3" gives [e4, e5, Nf3]. An empty
                        // tag gives an empty list rather than a list with one empty string.
                        List<String> tags = ctLine.isEmpty() ? List.of() : List.of( ctLine.split( " +" ) );
                        positions.add( new OpeningEntry( event, fen, level, tags ) );
                    } );
                    sortPositions();
                } catch ( IOException | InvalidPgnException ex ) {
                    String message = "Non è stato possibile caricare il file delle posizioni di apertura " + file.getAbsolutePath();
                    if ( Log.isWarnEnabled() ) {
                        Log.warnWithCause( message, ex );
                    }
                    // Entries that were already added before the error are dropped, so a partly
                    // read file is never shown; together with loadFailed the store stays empty and
                    // refuses writes.
                    positions.clear();
                    loadFailed = true;
                    report.addError( Messages.getWithParams( "STARTUP_OPENING_POSITIONS_UNREADABLE", Map.of( "FILE", file.getAbsolutePath() ) ), ex );
                } catch ( RuntimeException ex ) {
                    String message = "Non è stato possibile caricare il file delle posizioni di apertura " + file.getAbsolutePath();
                    if ( Log.isErrorEnabled() ) {
                        Log.errorWithCause( message, ex );
                    }
                    positions.clear();
                    loadFailed = true;
                    report.addError( Messages.getWithParams( "STARTUP_OPENING_POSITIONS_UNREADABLE", Map.of( "FILE", file.getAbsolutePath() ) ), ex );
                }
            }
        }
        // File assente: nessun errore, archivio vuoto (e riscrivibile).
    }

    @Override
    public void finish() {
    }

    /**
     * @return l'elenco delle posizioni, ordinato per colore (prima il bianco) e poi per
     *         descrizione
     */
    public List<OpeningEntry> getPositions() {
        // A read-only view over the live list, so callers see later edits and re-sorts but cannot
        // change the list themselves.
        return Collections.unmodifiableList( positions );
    }

    /**
     * Aggiunge o sostituisce una posizione e riscrive il file. Se la scrittura fallisce
     * l'elenco in memoria torna com'era prima della chiamata.
     *
     * @param index posizione da sostituire oppure -1 per aggiungere
     * @param position la posizione da salvare
     * @return l'indice effettivo della posizione nell'elenco
     * @throws IOException se la scrittura su disco fallisce
     */
    public int savePosition( int index, OpeningEntry position ) throws IOException {
        // -1 appends and 0 to size-1 replaces. Any other value fails here, before the list is
        // touched.
        Validate.isTrue( index >= -1 && index < positions.size() );
        Validate.notNull( position );

        // The copy is taken before the change so that writeWithRollback can restore the exact
        // earlier contents and order.
        List<OpeningEntry> backup = new ArrayList<>( positions );
        if ( index < 0 ) {
            positions.add( position );
        } else {
            positions.set( index, position );
        }
        writeWithRollback( backup );
        // The index is read after the re-sort, so it can differ from the one passed in. Adding
        // white "Alekhine" to [white "Italian", black "Sicilian"] gives [Alekhine, Italian,
        // Sicilian] and returns 0. indexOf returns the first element equal to position.
        return positions.indexOf( position );
    }

    /**
     * Rimuove una posizione dall'archivio e riscrive il file senza di lei.
     *
     * @param index indice della posizione da rimuovere
     * @throws IOException se la scrittura su disco fallisce
     */
    public void removePosition( int index ) throws IOException {
        // Unlike savePosition, -1 is not accepted; the index must point at an existing entry of
        // the sorted list.
        Validate.isTrue( index >= 0 && index < positions.size() );

        List<OpeningEntry> backup = new ArrayList<>( positions );
        positions.remove( index );
        writeWithRollback( backup );
    }

    /**
     * Only an IOException restores the backup. Any other exception thrown while sorting or writing
     * leaves the edited list in place.
     */
    private void writeWithRollback( List<OpeningEntry> backup ) throws IOException {
        try {
            // Sorting before writing makes the file order match the memory order, so the next load
            // gives the same indices.
            sortPositions();
            writeFile();
        } catch ( IOException ex ) {
            // The list is refilled in place instead of being replaced, so views already returned
            // by getPositions keep pointing at the restored contents.
            positions.clear();
            positions.addAll( backup );
            throw ex;
        }
    }

    private void sortPositions() {
        // Level 0 comes first and every other level after it, then the key without regard to case.
        // Example: white "zeta" sorts before black "Alpha", and white "alpha" before white "Beta".
        positions.sort(
                Comparator.comparing( (OpeningEntry t) -> t.getLevel() == 0 ? 0 : 1 )
                    .thenComparing( t -> t.getKey().toLowerCase() ) );
    }

    /**
     * Scrive l'archivio nel file delle posizioni di apertura in notazione PGN (posizione
     * iniziale tramite FEN). Il tag Event porta la descrizione, il tag Site il colore e il
     * tag CTLine la linea di mosse, scritto solo se presente.
     *
     * @throws IOException se il file non puo' essere scritto
     */
    private void writeFile() throws IOException {
        // loadFailed is checked first, so nothing on disk is created or touched when the archive
        // could not be loaded.
        if ( loadFailed ) {
            // Archivio non caricato all'avvio: il file originale non va sovrascritto.
            throw new SaveRejectedException( file );
        }
        File parentFile = file.getParentFile();
        // Creates the data folder on the first save when the archive did not exist at startup; a
        // null parent skips this step.
        if ( parentFile != null && !parentFile.exists() && !parentFile.mkdirs() ) {
            throw new IOException( "Impossibile creare le cartelle: " + parentFile.getAbsolutePath() );
        }
        // The callback writes the whole archive into the output that AtomicFiles gives it, and the
        // writer is closed before the callback returns.
        AtomicFiles.writeAtomically( file, "opening-positions-", output -> {
            try ( PgnWriter writer = new PgnWriter( output, "UTF-8" ) ) {
                for ( OpeningEntry position : positions ) {
                    Scoresheet scoresheet = new Scoresheet( position.getLabel() );
                    // The tags written here are the ones visit reads back, so a save followed by a
                    // load gives the same key, level and tags.
                    scoresheet.setTag( "Event", position.getKey() );
                    // Any level other than 0 is written as "black", so it reads back as 1.
                    scoresheet.setTag( "Site", position.getLevel() == 0 ? "white" : "black" );
                    if ( !position.getTags().isEmpty() ) {
                        // Tags are joined with single spaces, which the " +" split in visit
                        // undoes, as long as no tag holds a space itself. An empty tag list writes
                        // no CTLine tag at all.
                        scoresheet.setTag( CT_LINE_TAG, String.join( " ", position.getTags() ) );
                    }
                    // Every entry is written with the PGN unfinished-game result "*".
                    scoresheet.setTag( "Result", "*" );
                    writer.write( scoresheet );
                }
            }
        } );
    }
}
