package com.sytania;

/** Marker interface. */
interface LifecycleHook {
}
