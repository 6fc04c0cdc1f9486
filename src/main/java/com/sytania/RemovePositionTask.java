/*
 * Removes one entry from the injected OpeningPositionStore as an ErrorAwareEvent. execute calls
 * store.removePosition with the index fixed at construction and returns null, and getParameters
 * reports that index as text.
 */
package com.sytania;

import java.io.IOException;

/**
 * Task che rimuove una posizione dall'archivio delle posizioni di apertura e ne riscrive
 * il file.
 */
public final class RemovePositionTask extends ErrorAwareEvent<Void, IOException> {

    @Inject
    private OpeningPositionStore store;

    private final int index;

    /**
     * Costruttore.
     *
     * @param index indice, nell'elenco ordinato, della posizione da rimuovere
     */
    public RemovePositionTask( int index ) {
        this.index = index;
    }

    public Void removePosition() throws IOException {
        // An IOException from the store, including a failed rewrite that was rolled back, passes
        // out of execute unchanged.
        store.removePosition( index );
        return null;
    }

    @Override
    protected String[] getParameters() {
        return new String[]{ String.valueOf( index ) };
    }

    @Override
    public Void execute() throws IOException {
        return removePosition();
    }

}
