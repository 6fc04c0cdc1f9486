/*
 * Stores the player's name and the slot set by attach. getSlot returns null until a GameInfo
 * constructor attaches this player.
 */
package com.sytania;

/**
 * Base comune dei Player: porta il nome e lo slot agganciato.
 */
public abstract class AbstractPlayer implements Player {

	private final String name;
	private GameInfo slot;

	protected AbstractPlayer(String name) {
		this.name = name;
	}

	@Override
	public final String getName() {
		return name;
	}

	@Override
	public final void attach(GameInfo info) {
		this.slot = info;
	}

	protected final GameInfo getSlot() {
		return slot;
	}
}
