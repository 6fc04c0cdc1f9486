/*
 * A line of the repertoire practice, as the often-wrong lines list offers it. The practice
 * (issue 19) adds what the list shows of it.
 */
package com.sytania;

import java.util.List;

/**
 * Una linea da esercitare del repertorio.
 */
public final class Option {

    private final List<String> line;

    public Option(List<String> line) {
        this.line = List.copyOf(line);
    }

    /** Le mosse (SAN) dalla radice. */
    public List<String> getLine() {
        return line;
    }
}
