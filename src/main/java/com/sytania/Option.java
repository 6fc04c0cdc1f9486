/*
 * A line of the repertoire practice. This first version is only the type that
 * ChessController.buildTree takes; its data comes with the repertoire.
 */
package com.sytania;

/**
 * Una linea da esercitare del repertorio.
 */
public final class Option {
}
