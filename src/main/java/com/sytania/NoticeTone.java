/*
 * The tone of a board notice or of a result band: the icon of its badge, the kind of verdict that
 * colours it, the score mark shown instead of the icon when there is one, and whether it is
 * plain. ResultBand.applyTone styles a view from it.
 */
package com.sytania;

/** Tono di un avviso sulla scacchiera o di un esito. */
public record NoticeTone(Icon icon, TacticsState.VerdictKind verdict, String badge, boolean isPlain) {

    /** L'icona del distintivo. */
    public enum Icon {
        TROPHY, FLAG, HALF, CHECK, CROSS, BOOK
    }
}
