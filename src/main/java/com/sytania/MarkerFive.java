package com.sytania;

interface MarkerFive {

}
