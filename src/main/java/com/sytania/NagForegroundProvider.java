/*
 * Picks a NAG-specific foreground style for the main-line moves of reviewed games, and leaves
 * every other token to the inherited styler. Tokens without a move, tokens at depth above 0 and
 * games without a valid review all fall back.
 */
package com.sytania;

import it.chesslab.scoresheet.Scoresheet;

/**
 * Classificatore degli stili che, quando la partita ha una review valida, assegna alle mosse della linea
 * principale con uno dei NAG 2, 4, 6 o 229 uno stile che ne illustra il significato. <p>
 * Se la mossa ha più di uno di questi NAG, applica il primo che compare tra i NAG della mossa.
 *
 */
public final class NagForegroundProvider
    extends DefaultTokenStyler {
   
   private static final int[] FOREGROUND_NAGS = {2, 4, 6, 229};

   @Override
   public String foregroundStyle(Scoresheet scoresheet, ScoresheetToken scoresheetToken, MoveContext moveContext) {
      if (!ScoresheetReviewer.hasValidReview(scoresheet) || (scoresheetToken.getDepth() > 0) || (scoresheetToken.getMove() == null)) {
         return super.foregroundStyle(scoresheet, scoresheetToken, moveContext);
      }
      // cerchiamo il primo NAG della mossa che ha uno stile di foreground
      int foregroundNag = -1;
      final int[] nags = scoresheetToken.getMove().getNags();
      // The move's own NAG order decides: with NAGs {6, 2} the result uses 6, whatever order
      // FOREGROUND_NAGS has.
      search:
      for (int i = 0; i < nags.length; i++) {
         for (int candidate : FOREGROUND_NAGS) {
            if (candidate == nags[i]) {
               foregroundNag = candidate;
               break search;
            }
         }
      }
      if (foregroundNag == -1) {
         return super.foregroundStyle(scoresheet, scoresheetToken, moveContext);
      }
      // The style key is the NAG appended to a fixed prefix; NAG 4 gives
      // SCORESHEET_PANEL_MOVE_FOREGROUND_NAG_4.
      return "SCORESHEET_PANEL_MOVE_FOREGROUND_NAG_" + foregroundNag;
   }

}
