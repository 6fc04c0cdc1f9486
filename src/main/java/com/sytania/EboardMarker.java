package com.sytania;

/**
 * Interfaccia marcatore, senza metodi.
 */
interface EboardMarker
{
}
