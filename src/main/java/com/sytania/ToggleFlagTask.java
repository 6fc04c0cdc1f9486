/*
 * Event that passes a boolean to the injected Connector's toggle and returns null, unlike
 * SetFlagTask2, which returns the Connector's result.
 */
package com.sytania;

/**
 * Passa una bandiera al {@link Connector} senza restituire nulla.
 */
public final class ToggleFlagTask extends SimpleEvent<Void> {

    @Inject
    private Connector repository;

    private final boolean flag;

    public ToggleFlagTask(boolean flag) {
        this.flag= flag;
    }

    public Void toggleFlag() {
        repository.toggle(flag);
        return null;
    }

    @Override
    protected String[] getParameters() {
        // The flag is the only parameter.
        return new String[] { String.valueOf(flag) };
    }

    @Override
    public Void execute() {
        return toggleFlag();
    }
}
