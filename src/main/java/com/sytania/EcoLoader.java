/*
 * Builds an ECO opening collection from every .tsv file directly inside one directory. Each row's
 * move list is replayed from the initial position, and the resulting FEN is registered through the
 * inherited addEntry with the row's code, name and optional variation. The constructor first
 * collects the file paths and then loads them one by one with loadTsvFile. Any failure calls
 * clearEntries and rethrows, so the constructor either returns with every file read or throws.
 */
package com.sytania;

import it.chesslab.chessboard.CompletePosition;
import it.chesslab.chessboard.IllegalNotationException;
import it.chesslab.chessboard.Move;
import it.chesslab.chessboard.Resolver;
import it.ghero.commons.StringLib;
import it.ghero.csv.CsvLib;
import it.ghero.csv.CsvRows;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.apache.commons.csv.CSVFormat;

/**
 * Lettura della collezione ECO dai file tsv di una directory.
 *
 */
final class EcoLoader
   extends ScoresheetHeaders {

   /**
    * Carica tutti i file tsv nella directory specificata.
    *
    * @param directory la directory che contiene i file tsv da caricare
    */
   EcoLoader(File directory) throws IOException {
      // Only regular entries of this directory whose name ends in .tsv are kept; subdirectories
      // are neither loaded nor searched.
      final List<Path> tsvFiles;
      try (Stream stream = Files.list(directory.toPath())) {
         tsvFiles = stream
            .filter(((Predicate) (path) -> !Files.isDirectory((Path) path)))
            .filter((path) -> path.toString().endsWith(".tsv"))
            .toList();
      }
      //
      // I file tsv hanno 3 colonne: "eco", "name" e "moves".
      //
      try {
         for (Path path : tsvFiles) {
            loadTsvFile(path);
         }
      } catch (IOException | RuntimeException ex) {
         // A bad move in any row becomes an IOException in loadTsvFile, so one faulty row triggers
         // clearEntries for the whole collection, not just for its own file.
         clearEntries();
         throw ex;
      }
   }

   /**
    * Carica le aperture di un singolo file tsv.
    */
   private void loadTsvFile(Path path) throws IOException {
      try (InputStream inputStream = Files.newInputStream(path)) {
         final CsvRows csvRows = CsvLib.parseCsvRows(inputStream, String.valueOf(StandardCharsets.UTF_8), CSVFormat.TDF);
         for (int i = 0; i < csvRows.length(); i++) {
            final CsvRows.Row csvRow = csvRows.getRow(i);
            final String code = csvRow.get(0);
            String name = csvRow.get(1);
            String variation = null;
            final String moves = csvRow.get(2);
            //
            // La variante può essere indicata nel nome, dopo i due punti:
            // in questo caso la separiamo dal nome copiandola sul campo esplicito.
            //
            if (name.indexOf(':') != -1) {
               // Example: "Sicilian Defense: Najdorf" gives name "Sicilian Defense" and variation
               // "Najdorf"; a name without a colon keeps a null variation.
               variation = StringLib.trim(StringLib.substringAfter(name, ":"));
               name = StringLib.trim(StringLib.substringBefore(name, ":"));
            }
            //
            final String[] tokens = StringLib.getTokens(moves, " ");
            final CompletePosition position = new CompletePosition();
            int moveCount = 0;
            for (String token : tokens) {
               // i token con il punto sono i numeri di mossa
               if (token.indexOf('.') == -1) {
                  // Any token containing a dot is skipped as a move number, so moves must be
                  // separate tokens, as in "1. e4 e5".
                  final Move move;
                  try {
                     move = Resolver.getMoveFromNotation(position, token);
                  } catch (IllegalNotationException ex) {
                     // i + 2 turns the zero-based row index into a one-based file line, counting
                     // one line before the first data row.
                     throw new IOException("Mossa non valida \"" + token + "\" nel file ECO " + path + ", riga " + (i + 2), ex);
                  }
                  Resolver.executeMove(position, move);
                  moveCount++;
               }
            }
            if (moveCount > 0) {
               // A row with no playable token adds nothing, so the initial position never gets an
               // entry.
               addEntry(position.getFen(), code, name, variation);
            }

         }
      }

   }

}
