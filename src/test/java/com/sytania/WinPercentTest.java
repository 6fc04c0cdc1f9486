package com.sytania;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class WinPercentTest {

    @Test
    void winPercentIsCentredAndAccuracyFallsIntoBands() {
        assertEquals(50d, WinPercent.winPercent(0), 1e-9);
        assertEquals(100d - WinPercent.winPercent(300), WinPercent.winPercent(-300), 1e-9);
        double[] triple = WinPercent.accuracyTriple(0, 0);
        assertEquals(0, WinPercent.accuracyBand(triple[0]));
        assertEquals(100d, WinPercent.accuracyFromWinDrop(40, 60), 1e-9);
        assertEquals(4, WinPercent.accuracyBand(WinPercent.accuracyFromWinDrop(54.59, 36.53)));
    }
}
