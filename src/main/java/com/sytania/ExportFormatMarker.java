/*
 * Empty interface: it declares no members and only marks implementing types.
 */
package com.sytania;

interface ExportFormatMarker {
}
