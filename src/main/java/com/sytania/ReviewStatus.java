/*
 * The three review states an exercise can be in.
 */
package com.sytania;

/**
 * Lo stato di ripasso di un esercizio.
 */
public enum ReviewStatus {
    OVERDUE,
    NEW,
    NOT_DUE
}
