/*
 * Declares an empty package-private listener interface with no methods.
 */
package com.sytania;

interface PgnEventListener {}
