/*
 * Event whose execution flushes the injected Connector and returns null.
 */
package com.sytania;

/**
 * Evento che invoca il flush del {@link Connector}.
 */
public final class FlushTask extends SimpleEvent<Void> {

    @Inject
    private Connector repository;

    public Void flush() {
        repository.flush();
        return null;
    }

    @Override
    public Void execute() {
        return flush();
    }
}
