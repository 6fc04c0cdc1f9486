/*
 * Turns review events into text on a ProgressListener. onGameStarted advances the game counter and
 * measures the game's length. onMoveStarted puts the current move number, out of that length, in
 * the title. The current move and the total both go through displayMoveNumber, so they use the
 * same numbering.
 */
package com.sytania;

import it.chesslab.chessboard.CompletePosition;
import it.chesslab.scoresheet.Scoresheet;
import it.chesslab.scoresheet.ScoresheetPosition;

import java.util.Map;

/**
 * Aggiorna il listener di progresso durante la review:
 *
 *   <li> il messaggio con la partita in corso (partita n/m)
 *   <li> il titolo con la mossa in corso (mossa n/m)
 *   <li> l'avanzamento per unità di lavoro
 *
 */
final class ReviewProgress {

   private final ProgressListener progressListener;

   // numero di partite da analizzare
   private final int totalGames;

   /**
    * Incremented before the message is built, so the first game shows as 1 of totalGames.
    */
   private int gamesDone = 0;

   // numero di mosse (non semimosse) della partita in corso
   private int movesInGame = 0;

   ReviewProgress(ProgressListener progressListener, int totalGames) {
      this.progressListener = progressListener;
      this.totalGames = totalGames;
   }

   /**
    * Chiamata quando inizia l'analisi della partita indicata.
    *
    * @param scoresheet partita in corso di computo
    */
   void onGameStarted(Scoresheet scoresheet) {
      gamesDone++;
      // Computed once per game from the last main-line position, so every title in this game
      // shares the same total.
      movesInGame = leafMoveNumber(scoresheet);
      progressListener.setMessage(Messages.getWithParams("PROGRESS_REVIEW_GAME_OF", Map.of("N", TextFormat.groupThousands(gamesDone), "TOTAL", TextFormat.groupThousands(totalGames))));
   }

   /**
    * Chiamata quando è iniziata la valutazione della posizione indicata.
    *
    * @param position     posizione in corso di valutazione
    * @param initialState vera se la posizione è la radice, quindi non ancora nessuna mossa analizzata
    */
   void onMoveStarted(CompletePosition position, boolean initialState) {
      final String message = Messages.getWithParams("PROGRESS_REVIEW_MOVE", Map.of("N", String.valueOf(displayMoveNumber(position, initialState)), "TOTAL", String.valueOf(movesInGame)));
      progressListener.setTitle(message);
   }

   /**
    * Avanzamento senza dettaglio (delegato al listener).
    *
    * @param units unità di lavoro completate
    */
   void onWorkUnits(int units) {
      progressListener.advance(units);
   }

   /**
    * Numero della mossa da mostrare all'utente: fuori dalla radice, quando tocca al Bianco l'ultima
    * mossa giocata è del Nero e appartiene al numero di mossa precedente.
    *
    * @param position     stato corrente
    * @param initialState vero se siamo nel nodo radice
    * @return numero di mossa mostrato all'utente
    */
   private static int displayMoveNumber(CompletePosition position, boolean initialState) {
      final int moveNumber = position.getMoveNumber();
      // Example: after 1. e4 e5 the move number is 2 with colour 0 to move, so 1 is shown. The
      // root shows its own number, and Math.max keeps the result at least 1.
      return (initialState || (position.getActiveColor() != 0)) ? moveNumber : Math.max(1, moveNumber - 1);
   }

   /**
    * Numero di mosse della partita, pari al numero della mossa finale.
    *
    * @param scoresheet partita da esaminare
    * @return numero di mosse della partita
    */
   private static int leafMoveNumber(Scoresheet scoresheet) {
      ScoresheetPosition node = scoresheet.getRootPosition();
      // Stays true only when the root has no moves, in which case the root's own move number
      // becomes the total.
      boolean initialState = true;
      while (node.getNumberOfChildren() > 0) {
         node = node.getMainChild();
         initialState = false;
      }
      return displayMoveNumber(new CompletePosition(node.getFen()), initialState);
   }

}
