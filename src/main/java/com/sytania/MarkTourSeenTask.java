/*
 * Event that marks one guided tour as viewed through GuidedTourTracker; a failed save is only
 * logged there, so execute does not throw for it.
 */
package com.sytania;

/**
 * Records a guided tour as already viewed.
 */
public final class MarkTourSeenTask extends SimpleEvent<Void> {

    @Inject
    private GuidedTourTracker tourTracker;

    private final String tourId;

    public MarkTourSeenTask(String tourId) {
        this.tourId = tourId;
    }

    public Void doMark() {
        this.tourTracker.markTourSeen(this.tourId);
        return null;
    }

    @Override
    protected String[] getParameters() {
        return new String[]{this.tourId};
    }

    @Override
    public Void execute() {
        return doMark();
    }
}
