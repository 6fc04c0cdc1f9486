package com.sytania;

/**
 * Interfaccia marcatore.
 */
interface JobMarker {
}
