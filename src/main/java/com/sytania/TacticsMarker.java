/*
 * Declares an empty package-private interface that has no members at all.
 */
package com.sytania;

interface TacticsMarker {}
