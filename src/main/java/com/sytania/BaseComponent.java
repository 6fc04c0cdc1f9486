/*
 * Base for named components with an activity flag, a one-time configuration step and error
 * reporting. Each instance subscribes in its constructor to the dispatcher's UNEXPECTED_ERROR
 * event and forwards the event's throwables to reportErrors only while active, so setActive
 * decides which components react. init runs configure and then records that it finished.
 * Subclasses override the empty hooks and defaults to take part.
 */
package com.sytania;

import java.util.List;
import java.util.Map;

public abstract class BaseComponent {

    private final String name;

    private boolean initialized = false;

    /**
     * Whether this component is currently active; unexpected errors are reported only while active.
     */
    private volatile boolean active = false;

    protected BaseComponent(String name) {
        this.name = name;

        // if this component has been made inactive it will not process generic errors
        EventDispatcher.getInstance().addListener("UNEXPECTED_ERROR", evt -> {
            // The flag is volatile, so a change made by setActive on one thread is seen when the
            // event is delivered on another.
            if (active) {
                reportErrors((List<Throwable>) evt.getNewValue());
            }
        });
    }

    /**
     * Sets the activity state and notifies {@link #onActiveChanged(boolean)}.
     *
     * @param active If active or not
     */
    final void setActive(boolean active) {
        // The flag is written before the hook runs, so onActiveChanged already sees the new value
        // through isActive.
        this.active = active;
        onActiveChanged(active);
    }

    /**
     * Hook called after the activity state changes.
     *
     * @param active The activity state after the change
     */
    protected void onActiveChanged(boolean active) {
    }

    /**
     * @return whether this component is currently active
     */
    protected final boolean isActive() {
        return active;
    }

    /**
     * <p>Gets the name of this component.</p>
     *
     * @return Returns the name of this component.
     */
    public final String getName() {
        return name;
    }

    final void init(Map<String, Object> rawArguments) {
        // If configure throws, initialized stays false.
        configure(rawArguments);
        initialized = true;
    }

    /**
     * Hook called when the component is shown.
     */
    protected void onShow() {
    }

    /**
     * Configures the component from its arguments.
     *
     * @param rawArguments set of objects given to the component
     */
    public abstract void configure(Map<String, Object> rawArguments);

    /**
     * @return whether {@link #init(Map)} has completed
     */
    final boolean isInitialized() {
        return initialized;
    }

    /**
     * @return Returns true if there are tasks to be completed or false if not
     */
    protected boolean hasPendingWork() {
        return false;
    }

    public boolean isEnabled() {
        return true;
    }

    /**
     * @return by default the same as {@link #isEnabled()}
     */
    public boolean isAvailable() {
        // Overriding isEnabled also changes this result unless isAvailable is overridden too.
        return isEnabled();
    }

    public void onRefresh() {
    }

    /**
     * Logs the given exceptions and hands them to the UI handler.
     */
    protected void reportErrors(final List<? extends Throwable> exceptions) {
        // Logging depends on the error level, but the list always reaches the UI handler.
        if (Log.isErrorEnabled()) {
            for (Throwable exception: exceptions) {
                Log.errorThrowable(exception);
            }
        }

        UiHandler.getInstance().logErrors(exceptions);
    }
}
