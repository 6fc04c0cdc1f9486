/*
 * Command carrying one int value: perform passes it to the injected TaskTarget and returns null,
 * execute only delegates to perform, and getParameters exposes the value as its single decimal
 * string.
 */
package com.sytania;

/** Command that hands an {@code int} value to the injected target. */
public final class IntTask extends SimpleEvent<Void> {

    @Inject
    private TaskTarget target;
    private final int value;

    public IntTask(int value) {
        this.value = value;
    }

    public Void perform() {
        target.apply(value);
        return null;
    }

    @Override
    protected String[] getParameters() {
        return new String[]{String.valueOf(value)};
    }

    /** {@inheritDoc} */
    @Override
    public Void execute() {
        return perform();
    }
}
