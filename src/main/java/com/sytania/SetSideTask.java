/*
 * Event that stores a side number into the shared PositionBuilder cursor without firing a change
 * notification, and reports the side as a label.
 */
package com.sytania;

public final class SetSideTask extends SimpleEvent {

    @Inject
    private PositionBuilder game;

    private final int side;

    public SetSideTask(int side) {
        this.side = side;
    }

    public Void apply() {
        this.game.setOrientationQuietly(this.side);
        return null;
    }

    @Override
    protected String[] getParameters() {
        // Only 0 gets the first label; any other value, not just 1, gets the second.
        return new String[]{0 == this.side ? "Bianco" : "Nero"};
    }

    @Override
    public Object execute() throws Exception {
        return apply();
    }
}
