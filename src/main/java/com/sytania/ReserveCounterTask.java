/*
 * Asks the Connector to reserve more puzzles and returns whether it succeeded. When an exercise
 * game is active, its session count is raised first and lowered again if the reservation fails, so
 * the count matches the reservation.
 */
package com.sytania;

/**
 * Prenotazione di altri problemi: durante un allenamento il contatore della sessione viene alzato prima della
 * prenotazione e riabbassato se questa fallisce.
 */
public final class ReserveCounterTask extends SimpleEvent<Boolean> {

    @Inject
    private Connector connector;

    @Inject
    private EboardService session;

    private final int count;

    public ReserveCounterTask(int amount) {
        this.count= amount;
    }

    public Boolean reserveAmount() {
        TrainingSession trainingSession= null;
        // With a count of zero or less, or no active exercise game, only tryReserve is called.
        if (count > 0 && session.getCurrentGame() != null
                && session.getCurrentGame().getPlayer() instanceof ExerciseGame game) {
            trainingSession= game.getSession();
            trainingSession.increaseRemaining(count);
        }
        boolean reserved= connector.tryReserve();
        if (!reserved && trainingSession != null) {
            // reduceRemaining accepts this: remaining was at least 1 before the increase, so it is
            // now greater than count.
            trainingSession.reduceRemaining(count);
        }
        return reserved;
    }

    @Override
    protected String[] getParameters() {
        return new String[] { String.valueOf(count) };
    }

    @Override
    public Boolean execute() {
        return reserveAmount();
    }
}
