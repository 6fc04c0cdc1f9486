/*
 * Site entry for lichess.org: it reports the host as its source and creates a new LichessProvider
 * on each call.
 */
package com.sytania;

final class LichessSite extends AbstractSite {
    static final String LICHESS_HOST = "lichess.org";

    @Override
    public String getSource() {
        return LICHESS_HOST;
    }

    @Override
    public GameProvider createProvider() {
        return new LichessProvider();
    }
}
