/*
 * Gives the style key of a token of the scoresheet, for its text and for its background. A null
 * key leaves the token with the plain style of its line.
 */
package com.sytania;

import it.chesslab.scoresheet.Scoresheet;

/** Stili delle voci del formulario. */
public interface TokenStyler {

    String foregroundStyle(Scoresheet scoresheet, ScoresheetToken token, MoveContext context);

    String backgroundStyle(Scoresheet scoresheet, ScoresheetToken token, MoveContext context);
}
