package com.sytania;

// Marker interface with no members.
interface SearchListener {

}
