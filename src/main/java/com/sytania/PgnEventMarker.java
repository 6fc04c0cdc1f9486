/*
 * Declares an empty package-private marker interface with no members.
 */
package com.sytania;

interface PgnEventMarker {}
