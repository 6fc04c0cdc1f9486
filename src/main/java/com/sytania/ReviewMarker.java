/*
 * Declares the empty package-private interface ReviewMarker, which has no members.
 */
package com.sytania;

interface ReviewMarker {

}
