/*
 * The model of the study mode. selectNames loads the exercises to study and splits each into its
 * lines, every path from the start position to the end of a variation. A line is studied in steps:
 * a step ends on a move with a note (a comment without [%...] commands) or at the end of the line,
 * so positions hands out the positions up to the end of the next step for StudyActivity to replay.
 * Every change shows the position on the shared board, with the exercise's goal colour at the
 * bottom, and publishes the study state.
 */
package com.sytania;

import it.chesslab.chessboard.CompletePosition;
import it.chesslab.chessboard.IllegalNotationException;
import it.chesslab.chessboard.Move;
import it.chesslab.chessboard.PromotionUndefinedException;
import it.chesslab.chessboard.Resolver;
import it.chesslab.scoresheet.ScoresheetPosition;
import it.ghero.commons.StringLib;

import java.util.ArrayList;
import java.util.List;

/**
 * Modello della modalità studio: gli esercizi, le loro linee e la posizione mostrata.
 */
public final class GameModel {

	/** Comandi racchiusi tra {@code [% ... ]} nei commenti. */
	private static final String COMMENT_TAG_PATTERN = "\\[%[^\\]]*\\]";

	@Inject
	private ExerciseLibrary exercises;

	@Inject
	private StudyState state;

	@Inject
	private PositionBuilder board;

	/** Una linea: l'esercizio e le posizioni dalla iniziale alla fine della variante. */
	private record Line(Exercise exercise, List<ScoresheetPosition> positions) {
	}

	private final List<Line> lines = new ArrayList<>();

	private int lineIndex;

	/** Mosse giocate nella linea corrente fino alla posizione mostrata. */
	private int ply;

	/** Carica gli esercizi da studiare; gli id sconosciuti sono saltati. */
	public void selectNames(List<String> exerciseIds, boolean seriesMode) {
		lines.clear();
		for (String exerciseId : exerciseIds) {
			Exercise exercise = exercises.findExercise(exerciseId);
			if (exercise != null) {
				addLines(exercise, new ArrayList<>(List.of(exercise.getSheet().getRootPosition())));
			}
		}
		state.setSeriesMode(seriesMode);
		state.setRunning(false);
		lineIndex = 0;
		show(0);
	}

	private void addLines(Exercise exercise, List<ScoresheetPosition> path) {
		ScoresheetPosition last = path.getLast();
		if (last.isLeaf()) {
			lines.add(new Line(exercise, List.copyOf(path)));
			return;
		}
		for (ScoresheetPosition child : last.getChildren()) {
			path.add(child);
			addLines(exercise, path);
			path.removeLast();
		}
	}

	/** Le posizioni del passo successivo, vuota alla fine della linea. */
	public List<ScoresheetPosition> positions() {
		if (lines.isEmpty()) {
			return List.of();
		}
		List<ScoresheetPosition> positions = lines.get(lineIndex).positions();
		int end = ply;
		while (end < positions.size() - 1) {
			end++;
			if (note(positions.get(end)) != null) {
				break;
			}
		}
		return List.copyOf(positions.subList(ply + 1, end + 1));
	}

	/** Mostra una posizione della linea corrente, se ne fa parte. */
	public void setPosition(ScoresheetPosition position, List<ScoresheetPosition> positions, boolean last) {
		if (!lines.isEmpty()) {
			int index = lines.get(lineIndex).positions().indexOf(position);
			if (index >= 0) {
				show(index);
			}
		}
	}

	/** Segnala che una riproduzione è in corso. */
	public void setFlag(boolean running) {
		state.setRunning(running);
	}

	/** Passa alla linea indicata, dalla posizione iniziale. */
	public void setIndex(int index) {
		if (index >= 0 && index < lines.size()) {
			lineIndex = index;
			show(0);
		}
	}

	/** Gioca la mossa indicata tra quelle possibili dalla posizione mostrata, passando alla sua linea. */
	public void setSecondaryIndex(int index) {
		if (lines.isEmpty()) {
			return;
		}
		Line current = lines.get(lineIndex);
		ScoresheetPosition[] children = current.positions().get(ply).getChildren();
		if (index < 0 || index >= children.length) {
			return;
		}
		List<ScoresheetPosition> prefix = new ArrayList<>(current.positions().subList(0, ply + 1));
		prefix.add(children[index]);
		for (int count = 0; count < lines.size(); count++) {
			List<ScoresheetPosition> positions = lines.get(count).positions();
			if (positions.size() >= prefix.size() && positions.subList(0, prefix.size()).equals(prefix)) {
				lineIndex = count;
				show(ply + 1);
				return;
			}
		}
	}

	/** Mostra la posizione dopo il numero di mosse indicato della linea corrente. */
	public void selectIndex(int index) {
		if (!lines.isEmpty()) {
			show(Math.max(0, Math.min(index, lines.get(lineIndex).positions().size() - 1)));
		}
	}

	/** Torna alla posizione iniziale della linea. */
	public void refresh() {
		show(0);
	}

	/** Torna alla fine del passo precedente. */
	public void reset() {
		if (lines.isEmpty()) {
			return;
		}
		List<ScoresheetPosition> positions = lines.get(lineIndex).positions();
		int target = Math.max(0, ply - 1);
		while (target > 0 && note(positions.get(target)) == null) {
			target--;
		}
		show(target);
	}

	/** Va alla fine della linea. */
	public void performAction() {
		if (!lines.isEmpty()) {
			show(lines.get(lineIndex).positions().size() - 1);
		}
	}

	private void show(int newPly) {
		ply = newPly;
		if (lines.isEmpty()) {
			state.setLine(null, List.of(), 0, List.of(), 0, 0, 0, null, List.of());
			return;
		}
		Line line = lines.get(lineIndex);
		List<ScoresheetPosition> positions = line.positions();
		ScoresheetPosition position = positions.get(ply);
		List<String> moves = new ArrayList<>();
		int stepIndex = 0;
		int total = 0;
		for (int count = 1; count < positions.size(); count++) {
			moves.add(moveLabel(positions.get(count), count == 1));
			if (note(positions.get(count)) != null || count == positions.size() - 1) {
				total++;
				if (count <= ply) {
					stepIndex++;
				}
			}
		}
		List<String> alternatives = new ArrayList<>();
		if (position.getNumberOfChildren() > 1) {
			for (ScoresheetPosition child : position.getChildren()) {
				alternatives.add(moveLabel(child, true));
			}
		}
		List<String> labels = new ArrayList<>();
		for (Line each : lines) {
			labels.add(lineLabel(each));
		}
		Move move = ply == 0 ? null : moveOf(position);
		board.setGameState(new CompletePosition(position.getFen()),
				move == null ? null : new int[] {move.getFromSquare(), move.getToSquare()}, move, null, null, null);
		board.setOrientation(line.exercise().getGoalColor());
		state.setLine(line.exercise(), labels, lineIndex, moves, ply, stepIndex, total, note(position),
				alternatives);
	}

	private static String lineLabel(Line line) {
		Exercise exercise = line.exercise();
		StringBuilder label = new StringBuilder(exercise.getDisplayName() != null
				? exercise.getDisplayName() : exercise.getTitle());
		for (int count = 1; count < line.positions().size(); count++) {
			label.append(' ').append(moveLabel(line.positions().get(count), count == 1));
		}
		return label.toString();
	}

	/** La mossa che porta alla posizione, col numero davanti alle mosse del bianco e alla prima. */
	private static String moveLabel(ScoresheetPosition position, boolean first) {
		CompletePosition before = new CompletePosition(position.getParentPosition().getFen());
		boolean white = before.getActiveColor() == 0;
		String number = white || first ? FenUtils.formatMoveNumber(before.getMoveNumber(), white) : "";
		return number + position.getParentMove().getNotation();
	}

	private static Move moveOf(ScoresheetPosition position) {
		try {
			return Resolver.getMoveFromShortNotation(new CompletePosition(position.getParentPosition().getFen()),
					position.getParentMove().getShortNotation());
		} catch (IllegalNotationException | PromotionUndefinedException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String note(ScoresheetPosition position) {
		String note = StringLib.safe(position.getComment()).replaceAll(COMMENT_TAG_PATTERN, "").trim();
		return note.isEmpty() ? null : note;
	}
}
