/*
 * Event whose execution stops the engine search of the injected Connector and returns null.
 */
package com.sytania;

/**
 * Evento che ferma la ricerca del motore del {@link Connector}.
 */
public final class FlushTask extends SimpleEvent<Void> {

    @Inject
    private Connector repository;

    public Void flush() {
        repository.stopSearch();
        return null;
    }

    @Override
    public Void execute() {
        return flush();
    }
}
