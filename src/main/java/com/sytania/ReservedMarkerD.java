package com.sytania;

/** Empty marker interface. */
interface ReservedMarkerD {
}
