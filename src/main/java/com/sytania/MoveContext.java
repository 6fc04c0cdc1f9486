/*
 * What a token styler knows of a token besides the token itself: whether it stands at the cursor.
 */
package com.sytania;

/** Contesto di una voce del formulario. */
public record MoveContext(boolean isCurrent) {
}
