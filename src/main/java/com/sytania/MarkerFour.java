package com.sytania;

interface MarkerFour {

}
