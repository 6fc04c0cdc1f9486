/*
 * A move of the repertoire practice answered wrong, as the often-wrong list offers it: the line up
 * to the move, the errors made on it and the day of the last one.
 */
package com.sytania;

import java.time.LocalDate;
import java.util.List;

/**
 * Una linea da esercitare del repertorio.
 */
public final class Option implements MistakeFields {

    private final List<String> line;
    private final int errors;
    private final LocalDate lastError;

    public Option(List<String> line, int errors, LocalDate lastError) {
        this.line = List.copyOf(line);
        this.errors = errors;
        this.lastError = lastError;
    }

    /** Le mosse (SAN) dalla radice. */
    @Override
    public List<String> getLine() {
        return line;
    }

    @Override
    public int getErrors() {
        return errors;
    }

    @Override
    public LocalDate getLastError() {
        return lastError;
    }
}
