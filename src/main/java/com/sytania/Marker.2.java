package com.sytania;

/** Interfaccia marcatore. */
interface Marker {}
