/*
 * The LICHESS mode. The code opens a mode of that name (the View menu, Lichess > Search, the game
 * sources that analysis returns to) and registers a ReviewMode where no other mode takes that
 * name. This first version has nothing to configure: the online game on this screen comes with
 * its own work.
 */
package com.sytania;

import java.util.Map;

/**
 * La modalità delle partite su Lichess.
 */
public final class ReviewMode extends BaseComponent {

    public static final String LICHESS_MODE = "LICHESS";

    public ReviewMode() {
        super(LICHESS_MODE);
    }

    @Override
    public void configure(Map<String, Object> rawArguments) {
    }
}
