/*
 * Maps human levels 1 to 4 to string ids and back, and builds the name shown to the user from
 * either a human level or an engine name.
 */
package com.sytania;

import java.util.Map;

/**
 * Livelli di gioco <em>umani</em>, identificati da id {@code human-1..human-4}.
 */
public final class HumanLevels {

	private HumanLevels() {
	}

	/**
	 * Prefisso degli id umani.
	 */
	public static final String HUMAN_PREFIX = "human-";

	/**
	 * Numero di livelli umani.
	 */
	public static final int MAX_LEVEL = 4;

	/**
	 * Id del livello.
	 *
	 * @param level livello umano 1-4
	 * @return id {@code human-N}
	 */
	public static String toId(int level) {
		return HUMAN_PREFIX + level;
	}

	/**
	 * Livello di un id umano, 0 se non umano.
	 *
	 * @param nodeName id da classificare
	 * @return livello 1..{@link #MAX_LEVEL} oppure 0
	 */
	public static int levelOf(String nodeName) {
		// A linear scan over the four ids. Null or any other string matches none and gives 0, and
		// so do human-0 and human-5.
		for (int level = 1; level <= MAX_LEVEL; level++) {
			if (toId(level).equals(nodeName)) {
				return level;
			}
		}
		return 0;
	}

	/**
	 * Etichetta del livello.
	 *
	 * @param level livello umano 1-4
	 * @return etichetta nella lingua corrente
	 */
	public static String levelLabel(int level) {
		return Messages.get("GAME_ENGINE_HUMAN_LEVEL_" + level);
	}

	/**
	 * Nome da mostrare all'utente: per un livello umano il nome costruito dalla sua etichetta,
	 * altrimenti il nome completo del motore (o il valore stesso se null o vuoto).
	 *
	 * @param engineName id nella forma umana o motore
	 * @return nome mostrabile
	 */
	public static String displayName(String engineName) {
		int level = levelOf(engineName);
		if (level == 0) {
			// Null or blank names are returned unchanged, so an empty engine name is not wrapped
			// in the full-name message.
			return (engineName == null || engineName.isBlank()) ? engineName
					: Messages.getWithParams("GAME_ENGINE_FULL_NAME", Map.of("ENGINE", engineName));
		}
		// For example, human-2 gives level 2, and the label from GAME_ENGINE_HUMAN_LEVEL_2 fills
		// the LEVEL parameter.
		return Messages.getWithParams("GAME_ENGINE_HUMAN_NAME", Map.of("LEVEL", levelLabel(level)));
	}
}
