/*
 * Five plain constants naming the outcome of a dialog step, with no behaviour.
 */
package com.sytania;

public enum DialogOutcome
{
    DONE,
    BACK,
    NOTHING,
    INVALID,
    WAIT;
}
