package com.sytania;

/**
 * Interfaccia marcatore.
 */
interface EngineMarker2 {
}
