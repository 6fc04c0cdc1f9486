/*
 * Checked failure of a review, always carrying the exception that caused it.
 */
package com.sytania;

/**
 * Fallimento del calcolo di una review.
 */
public final class ReviewException
    extends Exception {

   public ReviewException(Exception cause) {
      super(cause);
   }

}
