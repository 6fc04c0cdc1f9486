/*
 * Declares an empty package-private interface with no members.
 */
package com.sytania;

interface DialogMarker {}
