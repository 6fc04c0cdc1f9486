/*
 * What the study panel shows: the exercise being studied, its lines, the current line's moves
 * with the one on show, the step reached, the note of the position, the other moves played from
 * it, whether a replay is running and whether the study came from a training series. GameModel
 * sets it; each setter marks the whole object changed.
 */
package com.sytania;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lo stato della modalità studio.
 */
public final class StudyState extends ModelObject {

	private Exercise exercise;

	private List<String> lines = List.of();

	private int lineIndex;

	private List<String> moves = List.of();

	private int ply;

	private int stepIndex;

	private int total;

	private String note;

	private List<String> alternatives = List.of();

	private boolean running;

	private boolean seriesMode;

	void setLine(Exercise exercise, List<String> lines, int lineIndex, List<String> moves, int ply,
			int stepIndex, int total, String note, List<String> alternatives) {
		this.exercise = exercise;
		this.lines = List.copyOf(lines);
		this.lineIndex = lineIndex;
		this.moves = List.copyOf(moves);
		this.ply = ply;
		this.stepIndex = stepIndex;
		this.total = total;
		this.note = note;
		this.alternatives = List.copyOf(alternatives);
		markAllChanged();
	}

	void setRunning(boolean running) {
		this.running = running;
		markAllChanged();
	}

	void setSeriesMode(boolean seriesMode) {
		this.seriesMode = seriesMode;
		markAllChanged();
	}

	/** L'esercizio studiato, null se non ce n'è. */
	public Exercise getExercise() {
		return exercise;
	}

	/** Le linee degli esercizi studiati. */
	public List<String> getLines() {
		return lines;
	}

	public int getLineIndex() {
		return lineIndex;
	}

	/** Le mosse della linea corrente. */
	public List<String> getMoves() {
		return moves;
	}

	/** Le mosse giocate fino alla posizione mostrata (0 = posizione iniziale). */
	public int getPly() {
		return ply;
	}

	public int getStepIndex() {
		return stepIndex;
	}

	public int getTotal() {
		return total;
	}

	/** Il commento della posizione mostrata, null se non c'è. */
	public String getNote() {
		return note;
	}

	/** Le mosse che si possono giocare dalla posizione mostrata, se sono più di una. */
	public List<String> getAlternatives() {
		return alternatives;
	}

	public boolean isRunning() {
		return running;
	}

	public boolean isSeriesMode() {
		return seriesMode;
	}

	@Override
	protected String describeChange() {
		Map<String, Object> summary = new LinkedHashMap<>();
		summary.put("exercise", exercise == null ? null : exercise.getTitle());
		summary.put("line", lineIndex);
		summary.put("ply", ply);
		summary.put("step", stepIndex + "/" + total);
		summary.put("running", running);
		summary.put("seriesMode", seriesMode);
		return JsonWriter.formatTable(summary);
	}
}
