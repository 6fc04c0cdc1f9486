/*
 * What importing PGN files into a repertoire did: the games read and the moves they added.
 */
package com.sytania;

/**
 * Esito dell'importazione di file PGN nel repertorio.
 *
 * @param games le partite lette
 * @param moves le mosse aggiunte o riprese
 */
public record ImportResult(int games, int moves) {
}
