/*
 * Declares the empty package-private interface ReviewObserver, which has no members.
 */
package com.sytania;

interface ReviewObserver {

}
