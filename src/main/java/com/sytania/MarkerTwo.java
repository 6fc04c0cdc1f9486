/*
 * Empty marker interface with no members, used only as a type tag.
 */
package com.sytania;

interface MarkerTwo {
}
