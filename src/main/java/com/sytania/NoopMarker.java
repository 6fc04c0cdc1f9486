/*
 * Package-private marker interface with no methods.
 */
package com.sytania;

interface NoopMarker {

}
