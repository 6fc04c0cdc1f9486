/*
 * The Lichess account of the token: its user name and its rapid and classical ratings (null when it
 * has none).
 */
package com.sytania;

/** L'account di Lichess del token. */
public final class Account {

    private final String name;
    private final Integer rapid;
    private final Integer classical;

    public Account(String name, Integer rapid, Integer classical) {
        this.name = name;
        this.rapid = rapid;
        this.classical = classical;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name + " (" + rapid + "/" + classical + ")";
    }
}
