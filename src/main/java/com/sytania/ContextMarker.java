package com.sytania;

/**
 * Marker interface.
 */
interface ContextMarker {

}
