/*
 * Declares an empty package-private interface that has no members.
 */
package com.sytania;

interface MarkerZero {
	
}
