package com.sytania;

/** Marker interface. */
interface ViewHook {
}
