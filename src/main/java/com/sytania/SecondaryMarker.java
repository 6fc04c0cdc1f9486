package com.sytania;

/** Marker interface. */
interface SecondaryMarker {

}
