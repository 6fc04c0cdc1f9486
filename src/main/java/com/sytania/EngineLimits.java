/*
 * Static thresholds and predicates for engine slots, levels, move scores and thinking time.
 * Nothing is stored per instance, and the private constructor keeps the class from being
 * instantiated.
 */
package com.sytania;

/**
 * Costanti e predicati per il motore: livello minimo, soglie del giudizio mossa e
 * tempo di pensata.
 */
public final class EngineLimits {

	private EngineLimits() {
		// utility class
	}

	/**
	 * Livello minimo considerato da {@link #isHumanLevel(int)}.
	 */
	public static final int MIN_LEVEL = 30;

	/**
	 * Soglia superiore del giudizio mossa.
	 */
	static final int HIGH_SCORE = 800;
	/**
	 * Soglia inferiore del giudizio mossa.
	 */
	static final int LOW_SCORE = 100;

	/**
	 * Divisore del tempo residuo per calcolare il tempo di pensata.
	 */
	static final int TIME_DIVISOR = 30;
	/**
	 * Pavimento del tempo di pensata in millisecondi.
	 */
	static final int MIN_MOVE_TIME = 200;
	/**
	 * Tetto del tempo di pensata in millisecondi.
	 */
	static final int MAX_MOVE_TIME = 3000;

	/**
	 * Vero se il player dello slot è un {@link GameMode}.
	 *
	 * @param node slot da controllare, può essere null
	 * @return vero se il player è un {@link GameMode}, falso altrimenti
	 */
	public static boolean isEngineSlot(GameInfo node) {
		// The null check runs first, so a null slot yields false without calling getPlayer.
		return node != null && node.getPlayer() instanceof GameMode;
	}

	/**
	 * Vero se il livello raggiunge {@link #MIN_LEVEL}.
	 *
	 * @param level livello da controllare
	 * @return vero se ≥ {@link #MIN_LEVEL}
	 */
	public static boolean isHumanLevel(int level) {
		return level >= MIN_LEVEL;
	}

	/**
	 * Vero se il punteggio supera la soglia superiore o resta sotto quella inferiore.
	 *
	 * @param score valutazione della mossa
	 * @return vero se il punteggio è decisivo, falso se score è null
	 */
	public static boolean isDecisive(TacticsJudge.Score score) {
		if (score == null) {
			return false;
		}
		// Either bound alone is enough: an upper score of 800 or more is decisive, and so is a
		// lower score below 100 (99 counts, 100 does not).
		return score.getUpperScore() >= HIGH_SCORE || score.getLowerScore() < LOW_SCORE;
	}

	/**
	 * Tempo di pensata (ms) dal tempo residuo: residuo/{@link #TIME_DIVISOR}, clampato a
	 * [{@link #MIN_MOVE_TIME}, {@link #MAX_MOVE_TIME}].
	 *
	 * @param timeLeftMs tempo residuo in ms; se ≤0 restituisce {@link #MAX_MOVE_TIME}
	 * @return tempo di pensata in ms
	 */
	static int computeMoveTime(int timeLeftMs) {
		// Zero or negative time left falls back to the ceiling, not the floor.
		if (timeLeftMs <= 0) {
			return MAX_MOVE_TIME;
		}
		// The time is divided as integers and then clamped. For example, 60000 ms left gives 2000;
		// 3000 ms gives 100, raised to 200; 120000 ms gives 4000, cut to 3000.
		return Math.clamp(timeLeftMs / TIME_DIVISOR, MIN_MOVE_TIME, MAX_MOVE_TIME);
	}

	/**
	 * Thread massimi proponibili a un motore: i processori della macchina.
	 */
	public static int maxThreads() {
		return Runtime.getRuntime().availableProcessors();
	}

	/**
	 * Hash massima (MB) proponibile a un motore: metà della memoria della macchina.
	 */
	public static int maxHash() {
		long bytes = ((com.sun.management.OperatingSystemMXBean) java.lang.management.ManagementFactory.getOperatingSystemMXBean()).getTotalMemorySize();
		return (int) (bytes / 2 / (1024 * 1024));
	}
}
