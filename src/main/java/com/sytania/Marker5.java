package com.sytania;

/** A marker interface without members. */
interface Marker5 {
}
