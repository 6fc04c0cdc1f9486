package com.sytania;

/** Marker interface without members. */
interface Marker3 {
}
