/*
 * Runs the engine along the main line of one or more games and writes its judgement onto a cleared
 * copy of each game. It adds per-node tags for accuracy, win percentages before and after the
 * move, the second engine line and the game phase, plus NAGs on the moves and a best-move comment
 * for weaker moves, then stamps the copy with VERSION. review and reviewAll validate their input
 * and share reviewInternal, which totals the work units and calls reviewGame for each selected
 * game still needing review. extractRecords, the version checks and readTagDouble read a finished
 * review back from those same tags.
 */
package com.sytania;

import it.chesslab.chessboard.Chess;
import it.chesslab.chessboard.ExtendedCompletePosition;
import it.chesslab.chessboard.IllegalNotationException;
import it.chesslab.chessboard.Move;
import it.chesslab.chessboard.PromotionUndefinedException;
import it.chesslab.chessboard.Resolver;
import it.chesslab.openingtree.OpeningTreeException;
import it.chesslab.scoresheet.Scoresheet;
import it.chesslab.scoresheet.ScoresheetMove;
import it.chesslab.scoresheet.ScoresheetPosition;
import it.chesslab.uci.EngineAnalysisState;
import it.chesslab.uci.EngineException;
import it.ghero.commons.CommonsLib;
import it.ghero.commons.Validate;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

public final class ScoresheetReviewer {

   // versione del formato dei tag prodotti dalla review, vedi hasCurrentVersion()
   private static final String VERSION = "1.0";

   // tag dell'accuratezza della mossa
   private static final String ACCURACY_TAG = "ac";

   // tag della percentuale di vincita del giocatore che muove prima della mossa
   public static final String WHITE_POINTS_BEFORE_TAG = "wpb";

   // tag della percentuale di vincita del giocatore che muove dopo la mossa
   public static final String WHITE_POINTS_AFTER_TAG = "wpa";

   // indice della fase corrente di gioco, scritto quando la fase avanza durante la review
   public static final String PHASE_TAG = "gph";

   // percentuale di vincita della seconda linea del motore
   public static final String SECOND_LINE_TAG = "sl";

   // limite di calcolo passato al motore per ogni posizione
   private static final long ENGINE_NODE_LIMIT = 1_500_000L;

   // numero di linee richieste al motore per ogni analisi
   private static final int ENGINE_LINES = 2;

   // passi di avanzamento nella progress dialog per ogni posizione
   private static final int PROGRESS_STEP = 20;

   // mapping indice accuracy band (0 miglior banda) -> NAG corrispondente
   // bande 0-2 -> NAG 223, 224, 225; 3 -> 6 "?!"; 4 -> 2 "?"; 5 -> 4 "??"
   private static final int[] NAG_BY_RANK = new int[] {
      223, 224, 225,
      6, 2, 4
   };

   /**
    * Shared by every review of this instance; reviewInternal sets its line count before the first
    * analysis of a batch.
    */
   @Inject
   private InternalEngineAnalysis engine;

   /**
    * Supplies the optional walker that marks book moves; without a current tree key, no move gets
    * NAG 227.
    */
   @Inject
   private OpeningTree2 openingTree;

   /**
    * Determina se adesso e' possibile calcolare la review.
    *
    * @return  {@code true}  se l'analisi motore interna e' disponibile
    */
   public boolean isEngineAvailable() {
      return engine.isEngineAvailable();
   }

   /**
    * Calcola la review di una partita a partire da un albero {@link Scoresheet} senza review.
    *
    * @param scoresheet       l'albero da sottoporre a review
    * @param progressListener il listener del progresso della review
    * @return la review calcolata, {@code null} se annullata
    */
   public Scoresheet review(Scoresheet scoresheet, ProgressListener progressListener) throws ReviewException {
      Validate.notNull(scoresheet);
      Validate.notNull(progressListener);
      // A single game is reviewed as a batch of one with its only flag set; a null batch result
      // means the review was cancelled.
      final Scoresheet[] reviews = reviewInternal(new Scoresheet[] {scoresheet}, new boolean[] {true}, progressListener, null);
      return (reviews == null) ? null : reviews[0];
   }

   /**
    * Calcola la review per ogni Scoresheet indicato.
    *
    * @param scoresheets      gli alberi da sottoporre a review
    * @param indexes          quali alberi di {@code scoresheets} sottoporre a review
    * @param progressListener il listener del progresso della review
    * @param reviewCallback   chiamato per ogni review completata, può essere {@code null}
    * @return le review calcolate, {@code null} se annullate
    */
   public Scoresheet[] reviewAll(
       Scoresheet[] scoresheets,
       boolean[] indexes,
       ProgressListener progressListener,
       ReviewCallback reviewCallback
   ) throws ReviewException {
      Validate.notNull(scoresheets);
      Validate.noNullElements(scoresheets);
      Validate.notNull(indexes);
      // indexes[i] selects scoresheets[i], so both arrays must have the same length.
      Validate.isTrue(scoresheets.length == indexes.length);
      Validate.notNull(progressListener);
      return reviewInternal(scoresheets, indexes, progressListener, reviewCallback);
   }

   @FunctionalInterface
   public interface ReviewCallback {
      void reviewed(int index, Scoresheet review) throws ReviewException;
   }

   /**
    * Calcola le review di ogni Scoresheet indicato a partire da alberi {@link Scoresheet} senza review.
    *
    * @param scoresheets      gli {@link Scoresheet} da sottoporre a review
    * @param indexes          quali alberi di {@code scoresheets} sottoporre a review
    * @param progressListener il listener del progresso della review
    * @param reviewCallback   chiamato per ogni review completata, può essere {@code null}
    * @return le review calcolate, {@code null} se annullate
    */
   private Scoresheet[] reviewInternal(
       Scoresheet[] scoresheets,
       boolean[] indexes,
       ProgressListener progressListener,
       ReviewCallback reviewCallback
   ) throws ReviewException {
      // appena trovo la prima partita selezionata, imposto il numero di linee del motore
      for (boolean index : indexes) {
         // The line count is set once, at the first selected game and before any analysis; with
         // nothing selected, the engine is not touched.
         if (index) {
            try {
               engine.setLineCount(ENGINE_LINES);
            } catch (EngineException ex) {
               throw new ReviewException(ex);
            }
            break;
         }
      }
      final Scoresheet[] reviews = new Scoresheet[scoresheets.length];
      int steps = 0;
      int toReviewCount = 0;
      int lastIndexToReview = -1;
      // A first pass totals the work units and finds the last game to review. This lets the
      // listener get its full range up front, and lets only that last game close it.
      for (int i = 0; i < scoresheets.length; i++) {
         if (indexes[i] && needsReview(scoresheets[i])) {
            steps += countWorkUnits(scoresheets[i]);
            toReviewCount++;
            lastIndexToReview = i;
         }
      }
      // totale delle unità di lavoro di tutte le review
      progressListener.setMaximum(steps);
      final ReviewProgress reviewProgress = new ReviewProgress(progressListener, toReviewCount);
      for (int currentIndex = 0; currentIndex < reviews.length; currentIndex++) {
         // Same condition as the first pass, so the games reviewed are the ones counted there.
         if (indexes[currentIndex] && needsReview(scoresheets[currentIndex])) {
            final Scoresheet scoresheet = reviewGame(scoresheets[currentIndex], progressListener, reviewProgress, (currentIndex == lastIndexToReview));
            // Cancellation abandons the whole batch and returns null, even if reviewCallback has
            // already received earlier games.
            if (scoresheet == null) {
               return null;
            }
            reviews[currentIndex] = scoresheet;
            if (reviewCallback != null) {
               reviewCallback.reviewed(currentIndex, scoresheet);
            }
         }
      }
      return reviews;
   }

   /**
    * Calcola il numero di work units (incrementi della barra di avanzamento) di una review.
    *
    * @param scoresheet l'albero della review
    * @return il numero di work units della review
    */
   private int countWorkUnits(Scoresheet scoresheet) {
      int steps = 0;
      ScoresheetPosition node = scoresheet.getRootPosition();
      // A game with no moves costs nothing. Otherwise every main-line node, root and leaf
      // included, costs PROGRESS_STEP, matching the one onWorkUnits call per node in reviewGame:
      // three plies give 4 × 20 = 80.
      if (node.getNumberOfChildren() == 0) {
         return 0;
      }
      do {
         steps++;
         if (node.getNumberOfChildren() == 0) {
            break;
         }
         node = node.getMainChild();
      } while(true);
      return steps * PROGRESS_STEP;
   }

   /**
    * Calcola la review di una singola partita.
    *
    * @param scoresheet       lo Scoresheet del quale si vuole l'analisi
    * @param progressListener il listener del progresso della review
    * @param reviewProgress   il progresso usato per visualizzare l'avanzamento
    * @param lastGame         vero se è l'ultima partita da analizzare
    * @return l'albero della review calcolata, {@code null} se annullata
    */
   private Scoresheet reviewGame(
       Scoresheet scoresheet,
       ProgressListener progressListener,
       ReviewProgress reviewProgress,
       boolean lastGame
   ) throws ReviewException {
      reviewProgress.onGameStarted(scoresheet);
      // la review si scrive su una copia della partita, ripulita da annotazioni e da review precedenti
      final Scoresheet review = scoresheet.getClone();
      // Tags, NAGs and comments are written only to this clone, after clear() and
      // PgnGames.clearReview have been applied to it.
      review.clear();
      PgnGames.clearReview(review);
      ScoresheetPosition node = review.getRootPosition();
      // l'albero delle aperture, se presente, segue la partita per riconoscere le mosse di libro
      OpeningWalker openingWalker = null;
      String openingTreeKey = openingTree.getCurrentTreeKey();
      // The walker starts at the root FEN and is advanced once per judged move, so during each
      // book lookup it stands on the position before sequenceMove.
      if (openingTreeKey != null) {
         openingWalker = openingTree.createWalker(openingTreeKey);
         try {
            openingWalker.setPositionFen(node.getFen());
         } catch (OpeningTreeException ex) {
            throw new ReviewException(ex);
         }
      }
      // position mirrors node: it starts from the root FEN and plays the same main-line move each
      // time node steps to its child.
      final ExtendedCompletePosition position = new ExtendedCompletePosition(node.getFen());
      // State carried from node to node: sequenceMove and move are the move that led to node, and
      // forcedMove records whether it was the only legal move. previousEngineLines and
      // previousScores hold the parent's analysis, and maxIndexPhase holds the highest phase met
      // so far.
      ScoresheetMove sequenceMove = null;
      Move move = null;
      boolean forcedMove = false;
      EngineAnalysisState.EngineLine[] previousEngineLines = null;
      Integer[] previousScores = null;
      int maxIndexPhase = -1;
      // An engine failure is stored here and thrown only after the loop, wrapped in a
      // ReviewException.
      EngineException ex = null;
      boolean canceled = false;
      do {
         // Cancellation is checked once per node, before that node's engine call.
         if ((progressListener != null) && progressListener.isCancelled()) {
            canceled = true;
            break;
         }
         reviewProgress.onMoveStarted(position, node.isRoot());
         Integer[] scores = null;
         Move[] legalMoves = Resolver.getMoves(position);
         EngineAnalysisState.EngineLine[] engineLines = null;
         // Only positions with legal moves are analysed; a final position instead takes its scores
         // from whether the move into it gave mate or stalemate.
         if (legalMoves.length > 0) {
            try {
               engineLines = engine.analyzeNodes(position.getFen(), ENGINE_NODE_LIMIT);
            } catch (EngineException exception) {
               ex = exception;
               break;
            }
            // Without a first line there is no score to judge the move, so the review stops with
            // an engine error.
            if (engineLines[0] == null) {
               ex = new EngineException("Il motore non ha restituito una valutazione valida per la posizione " + position.getFen());
               break;
            }
            scores = engineScores(engineLines[0], previousEngineLines, move);
            // percentuale di vincita della seconda linea del motore
            if ((engineLines.length > 1) && (engineLines[1] != null) && ((engineLines[1].getScore() != null) || (engineLines[1].getMateInMoves() != null))) {
               // A mate in the second line counts as ±1000 cp, about 97.5 or 2.5 percent; a second
               // line with neither score nor mate writes no tag.
               final int value = (engineLines[1].getScore() != null) ? engineLines[1].getScore() :
                   engineLines[1].getMateInMoves() > 0 ? 1000 : -1000;
               node.setTag(SECOND_LINE_TAG, TextFormat.formatFixed(WinPercent.winPercent(value), 2, false));
            }
         } else if (move != null) {
            // Scores are the pair {centipawns, mate in moves}. Checkmate is stored as mate value 0
            // and stalemate as 0 cp; accuracyPair then turns them into 1000 and 0 cp for the
            // player who moved. Any other final position leaves scores null and gets no accuracy.
            if (move.isCheckmate()) {
               // matto: il giocatore che deve muovere ha perso
               scores = new Integer[] {null, 0};
            } else if (move.isStalemate()) {
               // il pareggio e' stato conseguito con una mossa che ha portato a uno stallo
               scores = new Integer[] {0, null};
            }
         }
         double[] ac = null;
         int band = 0;
         Integer nag = null;
         // mossa da valutare
         if (sequenceMove != null) {
            // Both evaluations are needed. The root has no sequenceMove, and the first move is
            // judged against the root's analysis.
            if ((scores != null) && (previousScores != null)) {
               ac = accuracyPair(scores, previousScores);
               band = WinPercent.accuracyBand(ac[0]);
            }
            // le mosse presenti nel libro di apertura sono marcate come tali
            final boolean booked = (openingWalker != null) && (openingWalker.snapshot().findMoveByShortNotation(sequenceMove.getShortNotation()) != null);
            // Priority: a book move gets NAG 227 and a forced move gets NAG 7 whatever its
            // accuracy; only other moves get their band's NAG. The walker snapshot is queried
            // before playMove below, so the lookup is made from the parent position.
            if (booked) {
               nag = 227;
            } else if (forcedMove) {
               nag = 7;
            } else if (ac != null) {
               nag = NAG_BY_RANK[band];
               // Bands 3 to 5 mean accuracy below 70; for them the comment names the engine's
               // first move in the parent position.
               if (band >= 3) {
                  // per le imprecisioni e gli errori si commenta con la mossa migliore indicata dal motore
                  final Move suggestMove = previousEngineLines[0].getMoves()[0].getMove();
                  // move has already been executed, so the active colour is the opponent's: FROM
                  // is formatted for the mover and TO for the side now to move.
                  final int endColor = position.getActiveColor();
                  final int startColor = Chess.getEnemyColor(endColor);
                  String comment = Messages.getWithParams(
                      "REVIEW_BEST_MOVE_COMMENT",
                      Map.of(
                          "FROM", FenUtils.formatScore(startColor, previousScores[0], previousScores[1]),
                          "TO", FenUtils.formatScore(endColor, scores[0], scores[1]),
                          "MOVE", FenUtils.toFigurine(suggestMove.getNotation())
                      )
                  );
                  // The comment is placed on the node after the move, next to that move's accuracy
                  // tags.
                  node.setComment(comment);
               }
            }
            if (openingWalker != null) {
               try {
                  openingWalker.playMove(sequenceMove.getShortNotation());
               } catch (OpeningTreeException exception) {
                  throw new ReviewException(exception);
               }
            }
         }
         // These three tags describe the move into node, so the root never carries them;
         // extractRecords reads them from each child node.
         if (ac != null) {
            node.setTag(ACCURACY_TAG, TextFormat.formatFixed(ac[0], 2, false));
            node.setTag(WHITE_POINTS_BEFORE_TAG, TextFormat.formatFixed(ac[1], 2, false));
            node.setTag(WHITE_POINTS_AFTER_TAG, TextFormat.formatFixed(ac[2], 2, false));
         }
         if (nag != null) {
            sequenceMove.addNag(nag);
         }
         // The phase tag is written only when the phase rises, so it marks where a new phase
         // begins. The root always gets one because maxIndexPhase starts at -1, and extractRecords
         // needs that root tag.
         final int indexPhase = PhaseDetector.detectPhase(position);
         if (indexPhase > maxIndexPhase) {
            maxIndexPhase = indexPhase;
            node.setTag(PHASE_TAG, String.valueOf(maxIndexPhase));
         }
         reviewProgress.onWorkUnits(PROGRESS_STEP);
         if (node.getNumberOfChildren() != 0) {
            // The current analysis becomes the parent's before node steps to its main child and
            // position plays the same move.
            previousEngineLines = engineLines;
            previousScores = scores;
            node = node.getMainChild();
            sequenceMove = node.getParentMove();
            try {
               move = Resolver.getMoveFromShortNotation(position, sequenceMove.getShortNotation());
            } catch (IllegalNotationException | PromotionUndefinedException exception) {
               // A main-line move that cannot be resolved in the mirrored position is treated as a
               // broken game tree, not as a review failure.
               throw new IllegalStateException(exception);
            }
            Resolver.executeMove(position, move);
            // legalMoves still belongs to the position before the move, so the move is forced when
            // it was the only legal reply.
            forcedMove = (legalMoves.length == 1);
         } else {
            // l'ultima partita chiude la progress dialog
            if ((progressListener != null) && lastGame) {
               // Only the last game's final node calls finish, so a batch keeps one progress
               // dialog open until its final game ends.
               progressListener.finish();
            }
            break;
         }
      } while(true);
      if (ex != null) {
         throw new ReviewException(ex);
      }
      if (canceled) {
         return null;
      }
      // Only a game walked to its last main-line node is stamped with the date and VERSION, which
      // hasCurrentVersion and hasValidReview check later.
      PgnGames.setReview(review, new Date(), VERSION);
      return review;
   }

      /**
       * Calcola lo score della posizione dalla prima linea del motore.<br/>
       * Se la mossa giocata è la prima mossa di una delle linee dell'analisi precedente, lo score
       * di quella linea, cambiato di segno, sostituisce quello della linea corrente.
       *
       * @param line          la linea corrente
       * @param previousLines  le linee dell'analisi precedente
       * @param previousMove  la mossa giocata
       * @return lo score e i matti in mosse della posizione
       */
   
   private static Integer[] engineScores(EngineAnalysisState.EngineLine line, EngineAnalysisState.EngineLine[] previousLines, Move previousMove) {
      // Example: if the parent's analysis had a line starting with the played move at +40 for the
      // mover, the new position takes -40 as its score instead of the fresh line's value, so the
      // before and after numbers come from one calculation. The mate field is always kept from the
      // current line.
      Integer[] ep = new Integer[] {line.getScore(), line.getMateInMoves()};
      // senza score, senza analisi precedente o senza mossa il valore si tiene così com'è
      if ((ep[0] == null) || (previousLines == null) || (previousMove == null)) {
         return ep;
      }
      for (EngineAnalysisState.EngineLine previousLine : previousLines) {
         // The first null entry ends the search; the first line whose first move matches the
         // played move is the one used.
         if (previousLine == null) {
            // non ci sono altre linee precedenti
            break;
         }
         final EngineAnalysisState.EngineMove[] previousMoves = previousLine.getMoves();
         if ((previousMoves != null) && (previousMoves.length > 0)
             && CommonsLib.equals(previousMove.getShortNotation(), previousMoves[0].getMove().getShortNotation())) {
            // la mossa giocata segue questa linea: si usa il suo score dalla prospettiva del nuovo giocatore che muove
            if (previousLine.getScore() != null) {
               // A matching line with no centipawn score leaves the current score unchanged.
               ep[0] = -previousLine.getScore();
            }
            break;
         }
      }
      return ep;
   }

   /**
    * Calcola le misure della qualità di una mossa in base alla valutazione del motore (accuracy / win prima / win dopo).
    *
    * @param scores          la valutazione motore dopo la mossa, dalla prospettiva dell'avversario
    * @param previousScores  la valutazione motore prima della mossa, dalla prospettiva di chi muove
    * @return accuracy e percentuali di vincita prima e dopo la mossa
    */
   static double[] accuracyPair(Integer[] scores, Integer[] previousScores) {
      // Example: +50 cp for the mover before the move and 150 cp for the opponent after it become
      // 50 and -150. That is about 54.6 and 36.5 percent, for accuracy about 43.8, band 4 and NAG
      // 2. A mate without centipawns becomes 1000 or -1000, with the sign flipped for the after
      // value.
      return WinPercent.accuracyTriple(
          // prima della mossa: in caso di matto si usa un valore estremo col segno del matto
          (previousScores[0] != null) ? previousScores[0] : ((previousScores[1] > 0) ? 1000 : -1000),
          // dopo la mossa: il valore è dell'avversario, quindi va cambiato di segno
          (scores[0] != null) ? -scores[0] : ((scores[1] > 0) ? -1000 : 1000)
      );

   }

   /**
    * Determina se l'analisi è necessaria: c'è almeno una mossa e non c'è già una review della versione attuale.
    *
    * @param scoresheet l'albero da controllare
    * @return  {@code true} se la partita va sottoposta a review
    */
   public static boolean needsReview(Scoresheet scoresheet) {
      return (scoresheet.getRootPosition().getNumberOfChildren() > 0) && !hasCurrentVersion(scoresheet);
   }

   /**
    * Verifica se l'albero di partita contiene una review valida per la versione attuale.
    *
    * @param scoresheet  l'albero di cui si vuole conoscere lo stato
    * @return  {@code true} se è presente una review valida
    */
   public static boolean hasValidReview(Scoresheet scoresheet) {
      Validate.notNull(scoresheet);
      return PgnGames.hasReviewForVersion(scoresheet, VERSION);
   }

   /**
    * Verifica se l'albero di partita contiene una review coerente con VERSION.
    *
    * @param scoresheet  l'albero di cui si vuole conoscere lo stato
    * @return  {@code true} se la review presente è della versione attuale
    */
   public static boolean hasCurrentVersion(Scoresheet scoresheet) {
      Validate.notNull(scoresheet);
      return PgnGames.isReviewCurrent(scoresheet, VERSION);
   }

   /**
    * Controlla lo stato della review a partire dai tag letti da una funzione di lettura, senza leggere
    * l'albero della partita.
    *
    * @param tagReader la lettura di un tag da controllare
    * @return {@code true} se i tag esistono e riferiscono la versione della review
    */
   public static boolean hasValidReviewTags(UnaryOperator<String> tagReader) {
      return PgnGames.hasReviewForVersion(tagReader, VERSION);
   }

   /**
    * Estrae il punteggio di ogni ply con mossa reviewata.<br/>
    * Dopo la prima mossa senza valutazione la review è considerata troncata: se seguono altre mosse
    * valutate il risultato non è utilizzabile.
    *
    * @param review l'albero da consultare
    * @return i records per ogni ply della review, null se la review non è valida o i dati sono corrotti
    */
   public static List<MoveReviewRecord> extractRecords(Scoresheet review) {
      // Records follow the main line. A node missing either win tag starts a gap, which is
      // accepted only if no later node is evaluated.
      if (!hasValidReview(review)) {
         return null;
      }
      final List<MoveReviewRecord> records = new ArrayList<>();
      String tag;
      boolean interrupted = false;
      ScoresheetMove move;
      ScoresheetPosition node = review.getRootPosition();
      // fase di gioco iniziale, letta dal root
      Integer phaseIndex = parseGraphPhase(node.getTag(PHASE_TAG));
      while (node.getNumberOfChildren() > 0) {
         // fen is the parent position, so each record's move number and phase belong to the
         // position the move was played from.
         final String fen = node.getFen();
         node = node.getMainChild();
         move = node.getParentMove();
         final Double whitePointsBefore = readTagDouble(node, WHITE_POINTS_BEFORE_TAG);
         final Double whitePointsAfter = readTagDouble(node, WHITE_POINTS_AFTER_TAG);
         if ((whitePointsBefore == null) || (whitePointsAfter == null)) {
            // da questo punto in poi la review è incompleta
            interrupted = true;
            continue;
         }
         final Integer numberFen = parseMoveNumber(fen);
         if (interrupted || (phaseIndex == null) || (numberFen == null)) {
            // mossa valutata dopo un buco, oppure FEN o fase corrotti: dato non utilizzabile
            return null;
         }
         // risk is 2 for NAG 4, 1 for NAG 2 and 0 otherwise; NAG 227 marks a book move.
         int risk = move.hasNag(4) ? 2 : move.hasNag(2) ? 1 : 0;
         final MoveReviewRecord record = new MoveReviewRecord(move.isWhiteMove(), phaseIndex, numberFen, move.getNotation(), risk, move.hasNag(227), whitePointsBefore, whitePointsAfter, fen);
         records.add(record);
         // A phase tag on this node applies from the next move on. This matches reviewGame, which
         // tags the node where the new phase is first seen.
         tag = node.getTag(PHASE_TAG);
         if (tag != null) {
            phaseIndex = parseGraphPhase(tag);
            if (phaseIndex == null) {
               return null;
            }
         }
      }
      return records;
   }

   /**
    * Verifica e converte l'indice della fase di gioco.
    *
    * @param value l'indice della fase nel formato 0=gioco di apertura 1=gioco di centro 2=gioco di finale
    * @return l'indice della fase di gioco, {@code null} se {@code value} è assente o malformato
    */
   private static Integer parseGraphPhase(String value) {
      if (value == null) {
         return null;
      }
      try {
         final int index = Integer.parseInt(value.trim());
         // Values outside 0–2 are rejected like malformed ones: " 1 " gives 1, but "3" gives null.
         return ((index < 0) || (index > 2)) ? null : index;
      } catch (NumberFormatException ex) {
         return null;
      }
   }

   /**
    * Verifica e converte il valore dell'indice della mossa contenuto del FEN della posizione.
    *
    * @param fen il FEN della posizione
    * @return l'indice della mossa
    */
   private static Integer parseMoveNumber(String fen) {
      try {
         // The move number is the last space-separated FEN field, for example 12 from "... b - - 0
         // 12"; a string with no space is parsed whole.
         return Integer.parseInt(fen.substring(fen.lastIndexOf(' ') + 1));
      } catch (NumberFormatException ex) {
         return null;
      }
   }

   /**
    * Legge un tag numerico di una {@link ScoresheetPosition}.
    *
    * @param annotable la posizione da leggere
    * @param tagName   il nome del tag da leggere
    * @return il valore del tag come {@link Double}, {@code null} in caso di assenza o malformazione
    */
   public static Double readTagDouble(ScoresheetPosition annotable, String tagName) {
      String rawValue = annotable.getTag(tagName);
      if (rawValue == null) {
         return null;
      }
      try {
         // A decimal comma is accepted, so "54,59" reads as 54.59; NaN and infinite values count
         // as missing.
         final double value = Double.parseDouble(rawValue.trim().replace(',', '.'));
         return Double.isFinite(value) ? value : null;
      } catch (NumberFormatException ex) {
         return null;
      }
   }

}
