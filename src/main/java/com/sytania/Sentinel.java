package com.sytania;

interface Sentinel {

}
