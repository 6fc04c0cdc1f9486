package com.sytania;

/**
 * Marker interface.
 */
interface EngineUpdateListener {

}
