/*
 * Classifies a position as opening, middlegame or endgame using the weighted material on the
 * board, the move number, and how many squares of the two outer ranks still match the initial
 * layout. The endgame test runs first and overrides every other rule. Otherwise, a move number
 * above 16 or a disturbed rank means middlegame. Only a position with at least two unchanged
 * squares on both ranks is still the opening.
 */
package com.sytania;

import it.chesslab.chessboard.CompletePosition;
import it.chesslab.chessboard.Piece;
import it.ghero.commons.CommonsLib;

/**
 * Calcola l'indice della fase del gioco in cui siamo:
 *
 *   <li> 0=gioco di apertura
 *   <li> 1=gioco di centro
 *   <li> 2=gioco di finale
 *
 *  Calcola un valore di {@code materialImbalance} in base al numero e al tipo di pezzi ancora in gioco:
 *
 *   <li> per ogni Donna presente  +4
 *   <li> per ogni Torre presente  +2
 *   <li> per ogni Alfiere presente  +1
 *   <li> per ogni Cavallo presente  +1
 *   <li> per ogni Pedone presente  +0
 *
 *  Con materiale non oltre il 50% di quello iniziale e non più di 6 pezzi (esclusi Re e Pedoni) è gioco di finale;
 *  altrimenti si verifica se si è già usciti dall'apertura.
 *
 */
public final class PhaseDetector {
	
   // indici dei valori possibili
   public static final int PHASE_OPENING = 0;
   public static final int PHASE_MIDDLEGAME = 1;
   public static final int PHASE_ENDGAME = 2;

   // pesi per singolo pezzo
   private static final int QUEEN_WEIGHT = 4;
   private static final int ROOK_WEIGHT = 2;
   private static final int BISHOP_WEIGHT = 1;
   private static final int KNIGHT_WEIGHT = 1;
   private static final int PAWN_WEIGHT = 0;

   // totale del materiale sulla tavola iniziale
   // 2 Donne x 4 + 4 Torri x 2 + 4 Alfieri x 1 + 4 Cavalli x 1 = 24
   private static final int TOTAL_MATERIAL = 24;

   // percentuale di materiale rimasto entro la quale si può parlare di finale
   private static final int MATERIAL_LIMIT = 50;

   // limite di pezzi superato il quale non si può parlare di finale
   private static final int MINOR_PIECE_LIMIT = 6;

   // numero di mossa oltre il quale si è comunque usciti dall'apertura
   private static final int MOVE_LIMIT = 16;

   // Costruttore per evitare l'istruzione autogenerata dal compilatore
   private PhaseDetector() {
      // intentionally nothing
   }

   /**
    * Calcola l'indice della fase in cui siamo.
    *
    * @param position la posizione da valutare
    * @return l'indice della fase in cui siamo
    */
   public static int detectPhase(CompletePosition position) {
      // Weighted material of both colours together; with every piece on the board it equals
      // TOTAL_MATERIAL.
      int materialImbalance = 0;
      // Counts the pieces of types 1 to 4 for both colours; types 0 and 5 are never counted.
      int highPiecesAlive = 0;
      for (int i = 0; i < 64; i++) {
         final Piece piece = position.getPiece(i);
         if (piece != null) {
            switch (piece.getType()) {
               // Type 0 adds neither weight nor count; any type outside 0–5 reaches the default
               // branch and throws.
               case 0 -> {
               }
               case 1 -> {
                  materialImbalance += QUEEN_WEIGHT;
                  highPiecesAlive++;
               }
               case 2 -> {
                  materialImbalance += ROOK_WEIGHT;
                  highPiecesAlive++;
               }
               case 3 -> {
                  materialImbalance += BISHOP_WEIGHT;
                  highPiecesAlive++;
               }
               case 4 -> {
                  materialImbalance += KNIGHT_WEIGHT;
                  highPiecesAlive++;
               }
               case 5 -> {
                  materialImbalance += PAWN_WEIGHT;
               }
               default -> throw new IllegalStateException();
            }
         }
      }
      // non oltre il 50% di materiale e 6 o meno pezzi sulla tavola per parlare di fase di finale
      if (((materialImbalance * 100 + (TOTAL_MATERIAL / 2)) / TOTAL_MATERIAL <= MATERIAL_LIMIT) && (highPiecesAlive <= MINOR_PIECE_LIMIT)) {
         // The percentage is rounded to the nearest integer by adding TOTAL_MATERIAL / 2 before
         // dividing. Material 12 gives (1200 + 12) / 24 = 50 and qualifies; material 13 gives 1312
         // / 24 = 54 and does not. The piece-count test must also hold.
         return PHASE_ENDGAME;
      }
      // dopo la 16° mossa si considera comunque che abbiamo lasciato l'apertura
      if (position.getMoveNumber() > MOVE_LIMIT) {
         // Above move 16 the rank checks are skipped, so even an untouched back rank counts as
         // middlegame.
         return PHASE_MIDDLEGAME;
      }
      // Partiamo dalla posizione di inizio partita e verifichiamo quanti pezzi sono ancora al loro posto
      final CompletePosition startPosition = new CompletePosition();
      // A fresh CompletePosition is the reference; each square 0–7 is compared piece by piece with
      // it.
      int firstRankUnchanged = 0;
      for (int i = 0; i <= 7; i++) {
         if (CommonsLib.equals(position.getPiece(i), startPosition.getPiece(i))) {
            firstRankUnchanged++;
         }
      }
      // al più uno su 8 è ancora in posizione: siamo usciti dall'apertura
      if (firstRankUnchanged <= 1) {
         // Zero or one matching squares out of eight ends the opening; with two or more, the
         // opposite rank decides.
         return PHASE_MIDDLEGAME;
      }
      // Altrettanto per la traversa opposta
      int lastRankUnchanged = 0;
      for (int i = 56; i <= 63; i++) {
         if (CommonsLib.equals(position.getPiece(i), startPosition.getPiece(i))) {
            lastRankUnchanged++;
         }
      }
      // Squares 56–63 get the same test, so both ranks must keep at least two unchanged squares
      // for PHASE_OPENING.
      if (lastRankUnchanged <= 1) {
         return PHASE_MIDDLEGAME;
      }
      // entrambe le traverse hanno ancora almeno due pezzi al loro posto
      return PHASE_OPENING;
   }

}
