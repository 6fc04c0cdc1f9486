/*
 * Empty package-private marker interface with no members.
 */
package com.sytania;

interface OpeningTreeListener {
    
}
