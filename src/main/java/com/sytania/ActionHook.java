package com.sytania;

/** Marker interface. */
interface ActionHook {
}
