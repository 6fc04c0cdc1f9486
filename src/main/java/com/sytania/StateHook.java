package com.sytania;

/** Marker interface. */
interface StateHook {
}
