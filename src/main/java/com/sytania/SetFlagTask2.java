/*
 * Event that passes a boolean to the injected Connector's dismissWrongMove and returns its Boolean result
 * from execute.
 */
package com.sytania;

/**
 * Lascia la mossa errata di un esercizio tramite il {@link Connector} e ne restituisce l'esito.
 */
public final class SetFlagTask2 extends SimpleEvent<Boolean> {

    @Inject
    private Connector repository;

    private final boolean flag;

    public SetFlagTask2(boolean flag) {
        this.flag= flag;
    }

    public Boolean applyFlag() {
        return repository.dismissWrongMove(flag);
    }

    @Override
    protected String[] getParameters() {
        // The flag is the only parameter.
        return new String[] { String.valueOf(flag) };
    }

    @Override
    public Boolean execute() {
        return applyFlag();
    }
}
