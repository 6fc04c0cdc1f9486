/*
 * Declares a package-private interface that has no members.
 */
package com.sytania;

interface Flag {

}
