/*
 * An engine the user is asked about. This first version is only the type that
 * ChessController.request takes; nothing calls that method yet.
 */
package com.sytania;

/**
 * Un motore su cui si chiede conferma.
 */
public final class EngineProcess {
}
