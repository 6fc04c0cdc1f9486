/*
 * Package-private interface that declares no members, so implementing it adds only the type.
 */
package com.sytania;

interface Marker {
}
