/*
 * An engine evaluation of a repertoire move as EvalStore keeps it: centipawns, or moves to mate.
 */
package com.sytania;

/**
 * Valutazione del motore: centesimi di pedone oppure mosse al matto.
 */
record EvalScore(Integer centipawns, Integer mate) {
}
