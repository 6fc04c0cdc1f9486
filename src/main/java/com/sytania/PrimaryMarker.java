package com.sytania;

/** Marker interface. */
interface PrimaryMarker {

}
