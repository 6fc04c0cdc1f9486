package com.sytania;

/**
 * Marker interface.
 */
interface DatabaseListener {

}
