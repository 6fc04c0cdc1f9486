/*
 * Static formulas that turn engine centipawn values into a win percentage, compare two percentages
 * into an accuracy score, and sort that score into one of six bands.
 */
package com.sytania;

/**
 * Calcoli sulla percentuale di vincita derivata dal valore di valutazione della posizione.
 */
public final class WinPercent {

   // Costruttore per evitare l'istruzione autogenerata dal compilatore
   private WinPercent() {
      // intentionally nothing
   }

   /**
    * Calcola la percentuale di vincita e l'accuracy di una mossa avendo prima e dopo la mossa
    * il valore di valutazione misurato dal motore.
    *
    * Il valore di ritorno è un array di tre valori double:
    *   <li> 0=accuracy e va da 0,0 a 100,0
    *   <li> 1=win prima della mossa
    *   <li> 2=win dopo la mossa
    *
    * @param cpBeforeForWhite il valore prima della mossa dalla prospettiva del giocatore che muove
    * @param cpAfterForWhite il valore dopo della mossa dalla prospettiva del giocatore che muove
    * @return l'accuratezza e le percentuali di vincita prima e dopo la mossa
    */
   public static double[] accuracyTriple(int cpBeforeForWhite, int cpAfterForWhite) {
      // ScoresheetReviewer reads this array by position: index 0 becomes the accuracy tag, and
      // indexes 1 and 2 become the before and after tags.
      double winBefore = winPercent(cpBeforeForWhite);
      double winAfter = winPercent(cpAfterForWhite);
      double accuracy = accuracyFromWinDrop(winBefore, winAfter);
      return new double[] { accuracy, winBefore, winAfter };
   }

   /**
    * Restituisce la misura di accuracy dal calo della percentuale di vincita.
    *
    * @param winBefore la percentuale di vincita prima della mossa
    * @param winAfter  la percentuale di vincita dopo la mossa
    * @return la misura dell'accuratezza, al massimo 100
    */
   public static double accuracyFromWinDrop(double winBefore, double winAfter) {
      // Example: a drop from 54.59 to 36.53 gives 103.1668 × e^(-0.786) − 3.1669 ≈ 43.8. No drop
      // gives 99.9999. A rise makes the exponential exceed 1, and the clamp caps the result at
      // 100.
      double accuracy = 103.1668 * Math.exp(-0.04354 * (winBefore - winAfter)) - 3.1669;
      if(accuracy > 100d) {
         accuracy = 100d;
      }
      return accuracy;
   }

   /**
    * Restituisce la formula per calcolare il valore di win in percentuale dalla misura centipawn
    *
    * @param cp la misora del valore di centipawn
    * @return la percentuale di vincita della posizione
    */
   public static double winPercent(int cp) {
      // Logistic curve centred on 50: cp 0 gives 50, cp 100 gives about 59.1 and cp 1000 about
      // 97.5; negative values mirror these below 50.
      return 50d + 50d * ((2d / (1d + Math.exp(-0.00368208 * cp))) - 1d);
   }
   
   // bande dell'accuratezza al decrescere
   private static final double[] thresholds = new double[] { 99d, 94.5d, 84d, 70d, 42d, -Double.MAX_VALUE };
   
   // restituisce la banda col valore di indice partendo da 0
   public static int accuracyBand(double win) {
      // Thresholds fall from 99 to 42, and the first one reached is the band, so 43.8 lands in
      // band 4. The final -Double.MAX_VALUE catches every other number, leaving only NaN to reach
      // the exception.
      for (int i = 0; i < thresholds.length; i++) {
         if (win >= thresholds[i]) {
            return i;
         }
      }
      throw new IllegalStateException();
   }

}
