/*
 * Declares a package-private interface with no members.
 */
package com.sytania;

interface GameListener2 {
}
