package com.sytania;

/**
 * Marker interface.
 */
interface GuidedTourObserver {

}
