/*
 * Site entry whose source string equals NAME; createProvider builds a fresh ChessComProvider2 on
 * every call.
 */
package com.sytania;

final class ChessComProvider extends AbstractSite {

    static final String NAME = "chess.com";

    @Override
    public String getSource() {
        return "chess.com";
    }

    @Override
    public GameProvider createProvider() {
        return new ChessComProvider2();
    }
}
