/*
 * Base class for Operation. The required and silent flags are fixed at construction, while enabled
 * and label are changed through chainable setters. getDescription is final and always null, and
 * enabled starts false until setEnabled is called.
 */
package com.sytania;

/**
 * Base delle operazioni: flag fissati alla costruzione, abilitazione ed
 * etichetta impostabili.
 */
public abstract class AbstractOperation implements Operation {

    /**
     * Named values so that constructor and setter arguments read as words instead of bare
     * booleans.
     */
    public static final boolean DISABLED = false, ENABLED = true;

    public static final boolean REQUIRED = true, NOT_REQUIRED = false;

    private final boolean required, silent;

    /**
     * False until setEnabled(true) is called.
     */
    private boolean enabled;

    private String label;

    /**
     * @param required valore restituito da {@link #isRequired()}
     * @param silent valore restituito da {@link #isSilent()}
     */
    protected AbstractOperation(boolean required, boolean silent) {
        this.required = required;
        this.silent = silent;
    }

    /**
     * Returns this, so calls can be chained after the constructor.
     */
    public AbstractOperation setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public AbstractOperation setLabel(String label) {
        this.label = label;
        return this;
    }

    @Override
    public final String getLabel() {
        return label;
    }

    @Override
    public final boolean isRequired() {
        return required;
    }

    @Override
    public final boolean isSilent() {
        return silent;
    }

    @Override
    public final String getDescription() {
        return null;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }
}
