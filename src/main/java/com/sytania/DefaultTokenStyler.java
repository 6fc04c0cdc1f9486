/*
 * The token styler of a plain scoresheet: every token keeps the style of its line.
 */
package com.sytania;

import it.chesslab.scoresheet.Scoresheet;

/** Stile predefinito delle voci del formulario: nessuno stile proprio. */
public class DefaultTokenStyler implements TokenStyler {

    @Override
    public String foregroundStyle(Scoresheet scoresheet, ScoresheetToken token, MoveContext context) {
        return null;
    }

    @Override
    public String backgroundStyle(Scoresheet scoresheet, ScoresheetToken token, MoveContext context) {
        return null;
    }
}
