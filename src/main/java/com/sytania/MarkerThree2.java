package com.sytania;

interface MarkerThree2 {

}
