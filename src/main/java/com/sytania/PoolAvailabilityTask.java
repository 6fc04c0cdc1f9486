/*
 * Reports through get whether the injected PoolRepository says the puzzle pool is available,
 * returned as a boxed Boolean.
 */
package com.sytania;

/**
 * Disponibilita' del pool dei problemi.
 */
public final class PoolAvailabilityTask extends DescribedObject<Boolean> {

    @Inject
    private PuzzleCatalog poolRepository;

    public Boolean isPoolAvailable() {
        return poolRepository.isAvailable();
    }

    @Override
    public Boolean get() {
        return isPoolAvailable();
    }
}
