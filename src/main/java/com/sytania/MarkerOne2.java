package com.sytania;

/**
 * Declares an empty package-private interface with no methods or constants.
 */
interface MarkerOne2 {

}
