/*
 * Static helpers for the exercise edit form. They provide combo labels and indexes for color and
 * result, and validate position and name into field-tagged conditions that toMessages turns into
 * localized text. lostProgressKey picks a warning key when edits would discard the stored solution
 * or progress, and toDraft converts the form values into a draft. The boolean goal result is
 * stored as code 1 (true) or 2 (false) through toStatusCode, and that conversion is shared by the
 * progress comparison and the draft.
 */
package com.sytania;

import it.chesslab.chessboard.CompletePosition;
import it.chesslab.chessboard.Resolver;
import it.ghero.commons.StringLib;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Validazione e conversioni per la modifica degli esercizi.
 */
public final class ExerciseValidator {
	
	/**
	 * Lunghezza massima del nome dell'esercizio.
	 */
	public static final int MAX_NAME_LENGTH = 50;
	
	/**
	 * Campi a cui si riferiscono gli errori di validazione.
	 */
	public enum ValidationField {
		POSITION,
		NAME
	}
	
	private ExerciseValidator() {
	}
	
	// ---------- etichette localizzate e indici delle combo ------
	
	/** Etichette dei colori (indice 0 = bianco, 1 = nero). */
	public static String[] colorLabels() {
		return new String[]{Messages.get("COLOR_WHITE"), Messages.get("COLOR_BLACK")};
	}
	
	/** Etichette dei risultati (indice 0 = vittoria, 1 = patta). */
	public static String[] resultLabels() {
		return new String[]{Messages.get("DIALOG_EXERCISE_RESULT_WIN"), Messages.get("DIALOG_EXERCISE_RESULT_PAIR")};
	}
	
	/** Indice della combo per il codice di colore: 1 se il codice è 1, altrimenti 0. */
	public static int colorIndexOf(final int playerColor) {
		// Any code other than 1, such as 0 or 2, selects index 0.
		return playerColor == 1 ? 1 : 0;
	}
	
	/** Indice della combo per il colore dell'esercizio (0 se l'esercizio è null). */
	public static int goalColorIndexOf(final Exercise exercise) {
		return exercise != null && exercise.getGoalColor() == 1 ? 1 : 0;
	}
	
	/** Indice della combo per il risultato dell'esercizio (0 se l'esercizio è null). */
	public static int goalResultIndexOf(final Exercise exercise) {
		return exercise != null && exercise.getGoalResult() == 1 ? 1 : 0;
	}
	
	// ---------- validazione --------------------------------------
	
	/**
	 * Valida la posizione e il nome dell'esercizio.
	 *
	 * @return la lista degli errori trovati, vuota se non ce ne sono
	 */
	public static List<FieldCondition<ValidationField>> validate(final CompletePosition position, final String name) {
		final List<FieldCondition<ValidationField>> result = new ArrayList<>();
		// The position checks are chained, so at most one position error is reported: null or
		// invalid first, then equality with a default-constructed CompletePosition, then no legal
		// moves.
		if (position == null || !position.isValid()) {
			result.add(new FieldCondition<>(ValidationField.POSITION, "EXERCISE_EDIT_POSITION_INVALID_ERROR", null));
		}
		else if (position.equals(new CompletePosition())) {
			result.add(new FieldCondition<>(ValidationField.POSITION, "EXERCISE_EDIT_POSITION_INITIAL_ERROR", null));
		}
		else if (Resolver.getMoves(position).length == 0) {
			// nessuna mossa legale: la partita è già finita
			result.add(new FieldCondition<>(ValidationField.POSITION, "EXERCISE_EDIT_POSITION_FINISHED_ERROR", null));
		}
		// The length is measured after trimming, and a blank name is accepted. For example, a
		// 51-character name gives one NAME error with MAX set to "50".
		if (!StringLib.isBlank(name) && name.trim().length() > MAX_NAME_LENGTH) {
			result.add(new FieldCondition<>(ValidationField.NAME, "EXERCISE_EDIT_NAME_LENGTH_ERROR",
					Map.of("MAX", String.valueOf(MAX_NAME_LENGTH))));
		}
		return result;
	}
	
	/**
	 * Converte la lista degli errori in {@code {campo -> messaggio localizzato}}.
	 */
	public static Map<ValidationField, String> toMessages(final List<FieldCondition<ValidationField>> conditions) {
		// Insertion order is kept; a later condition for the same field would replace an earlier
		// one, though validate yields at most one per field.
		final Map<ValidationField, String> result = new LinkedHashMap<>();
		for (final FieldCondition<ValidationField> cond : conditions) {
			// Conditions with parameters go through getWithParams so that placeholders such as MAX
			// are filled.
			result.put(cond.field(), cond.messageParams() == null ? Messages.get(cond.messageKey())
					: Messages.getWithParams(cond.messageKey(), cond.messageParams()));
		}
		return result;
	}
	
	// ---------- avviso di perdita di dati --------------------
	
	/**
	 * Chiave del messaggio di avviso per le modifiche che fanno perdere soluzione o progressi.
	 *
	 * @param exercise   esercizio in modifica
	 * @param anyDirty   true se almeno un campo è stato modificato
	 * @param position   posizione corrente
	 * @param goalColor  colore scelto
	 * @param goalResult risultato scelto
	 * @return chiave del messaggio, o {@code null} se non si perde nulla
	 */
	public static String lostProgressKey(final Exercise exercise, final boolean anyDirty,
										 final CompletePosition position, final int goalColor,
										 final boolean goalResult) {
		if (exercise == null) {
			return null;
		}
		// Progress is lost only when something was edited and the FEN, color or result code
		// differs; editing only the name leaves progressLost false.
		final boolean progressLost = anyDirty && (!exercise.getFen().equals(position.getFen())
				|| exercise.getGoalColor() != goalColor
				|| exercise.getGoalResult() != toStatusCode(goalResult));
		// A lost solution takes precedence and picks between the two solution keys; otherwise only
		// a progress loss yields a key.
		if (hasLostSolution(exercise, position)) {
			return progressLost ? "EXERCISE_EDIT_SOLUTION_PROGRESS_LOST" : "EXERCISE_EDIT_SOLUTION_LOST";
		}
		return progressLost ? "EXERCISE_EDIT_PROGRESS_LOST" : null;
	}
	
	static boolean hasLostSolution(final Exercise exercise, final CompletePosition position) {
		// Only exercises that have variations can lose a solution, and only when the FEN has
		// changed.
		return exercise != null && exercise.hasVariations() && !exercise.getFen().equals(position.getFen());
	}
	
	private static int toStatusCode(final boolean result) {
		// true maps to 1 and false to 2; lostProgressKey and toDraft depend on this same mapping.
		return result ? 1 : 2;
	}
	
	// ---------- creazione della bozza ---------------------------------------------
	
	/**
	 * Crea la bozza dell'esercizio dai valori inseriti; nome e info vuoti diventano null.
	 */
	public static ExerciseCommands.ExerciseResult toDraft(final CompletePosition position, final int goalColor,
														  final boolean goalResult, final String name,
														  final String info) {
		// The goal color is stored as given, the result through toStatusCode.
		return new ExerciseCommands.ExerciseResult(position.getFen(), goalColor,
				toStatusCode(goalResult), trimToNull(name), trimToNull(info));
	}
	
	private static String trimToNull(final String text) {
		// Blank or null text becomes null; anything else is trimmed.
		return StringLib.isBlank(text) ? null : text.trim();
	}
	
}
