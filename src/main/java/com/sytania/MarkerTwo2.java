package com.sytania;

/**
 * Declares an empty package-private interface that defines no members at all.
 */
interface MarkerTwo2 {

}
