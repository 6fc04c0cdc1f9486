package com.sytania;

/**
 * Marker interface.
 */
interface EngineListener {

}
