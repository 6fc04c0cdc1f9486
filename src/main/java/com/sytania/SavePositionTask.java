/*
 * Saves one entry into the injected OpeningPositionStore as an ErrorAwareEvent. execute returns
 * the index that store.savePosition reports after sorting, for the index and entry given at
 * construction.
 */
package com.sytania;

import java.io.IOException;

/**
 * Task che salva una posizione nell'archivio delle posizioni di apertura e ne riscrive
 * il file.
 */
public final class SavePositionTask extends ErrorAwareEvent<Integer, IOException> {

    @Inject
    private OpeningPositionStore store;

    private final int index;

    private final OpeningEntry position;

    /**
     * Costruttore.
     *
     * @param index indice, nell'elenco ordinato, della posizione da aggiornare o -1 per aggiungere
     * @param position la posizione da salvare
     */
    public SavePositionTask( int index, OpeningEntry position ) {
        this.index = index;
        this.position = position;
    }

    public Integer savePosition() throws IOException {
        return store.savePosition( index, position );
    }

    @Override
    protected String[] getParameters() {
        // Reports the index and the entry key; because getKey is called here, a null position
        // throws in this method too, not only in the store's validation.
        return new String[]{ String.valueOf( index ), position.getKey() };
    }

    @Override
    public Integer execute() throws IOException {
        return savePosition();
    }

}
