/*
 * Holds an optional TimeControl2 target and an active flag. setTargetIfAbsent fills only an empty
 * slot and leaves the flag unchanged, while isAvailable needs both a target and the caller's flag.
 */
package com.sytania;

public final class TargetHolder {

	private TimeControl2 target;

	private boolean active;

	public void setTarget(TimeControl2 target, boolean active) {
		this.target = target;
		this.active = active;
	}

	public void setTargetIfAbsent(TimeControl2 target) {
		if (target != null && this.target == null) {
			this.target = target;
		}
	}

	public TimeControl2 getTarget() {
		return target;
	}

	public boolean isActive() {
		return active;
	}

	public boolean isAvailable(boolean patternContained) {
		return patternContained && target != null;
	}
}
