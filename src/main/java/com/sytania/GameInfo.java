/*
 * Describes one game slot and binds its Player to it. The constructor stores every value and, as
 * its last step, calls player.attach(this) so the player can reach the slot later. Only the tag
 * can change after construction. The two predicates classify the player by its runtime type to
 * decide whether an engine is needed.
 */
package com.sytania;

/**
 * Descrittore di una partita: player, colore dell'utente, posizione iniziale, motore e
 * controlli di tempo. Solo {@link #tag} resta modificabile dopo la costruzione.
 */
public final class GameInfo {

	public static final Class<? extends Player>[] ALLOWED_PLAYER_TYPES = new Class[]{
			GameMode.class, ExerciseVariant.class, ExerciseGame.class};

	private final Player player;
	private final int color;
	private final String name;
	private final String description;
	private final String profile;
	private final OpeningWalker.Randomness timeMode;
	private final TimeControl[] timeLimits;
	private final TimeControl[] incrementTimes;
	private String tag;

	public GameInfo(Player player, int color, String name, String description, String profile, OpeningWalker.Randomness timeMode, TimeControl[] timeLimits, TimeControl[] incrementTimes) {
		this.player = player;
		this.color = color;
		this.name = name;
		this.description = description;
		this.profile = profile;
		this.timeMode = timeMode;
		this.timeLimits = timeLimits;
		this.incrementTimes = incrementTimes;
		// This runs after every final field is set, so attach sees a complete slot apart from tag,
		// which is still null. A null player fails here with NullPointerException.
		this.player.attach(this);
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public Player getPlayer() {
		return player;
	}

	public int getColor() {
		return color;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getProfile() {
		return profile;
	}

	public OpeningWalker.Randomness getTimeMode() {
		return timeMode;
	}

	public TimeControl[] getTimeLimits() {
		return timeLimits;
	}

	public TimeControl[] getIncrementTimes() {
		return incrementTimes;
	}

	public String getTag() {
		return tag;
	}

	/**
	 * @return vero se il Player è {@link ExerciseVariant} o {@link ExerciseGame}
	 */
	public boolean isEngineBacked() {
		return player instanceof ExerciseVariant || player instanceof ExerciseGame;
	}

	/**
	 * @return vero se {@link #isEngineBacked()} o se il Player è {@link OpeningVariant}
	 */
	public boolean needsEngine() {
		// GameMode players pass every check and yield false. An OpeningVariant needs an engine but
		// is not engine-backed.
		if (isEngineBacked()) {
			return true;
		}
		if (player instanceof OpeningVariant) {
			return true;
		}
		return false;
	}
}
