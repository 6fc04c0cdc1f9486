/*
 * Holds the engine panel's model: selected engine and engine list, the on/off/error state, the
 * latest analysis, the line count, the enabled state of the play, stop, add-line and remove-line
 * buttons, and the arrow and threat display toggles. Mutators record changes with markChanged.
 * Some of them, such as startAnalysis, engineFailed, storeAnalysis and updateThreat, fire at once
 * with firePendingChanges. Others, such as configure, stopEngine and the toggle setters, leave the
 * changes pending for the caller to fire. Getters derive display data from the stored state: the
 * win percent from the first engine line, the arrows from each line's first move, and the threat
 * only while the engine is on.
 */
package com.sytania;

import it.chesslab.chessboard.Move;
import it.chesslab.uci.EngineAnalysisState;
import it.ghero.commons.ArrayLib;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class EngineStatus extends ModelObject {

	/**
	 * Property names passed to markChanged: MAIN covers state, analysis and display changes, and
	 * ENGINE_NAME covers the selected name and the name list. The two error keys are also stored
	 * in messageKey as the panel message.
	 */
	public static final String
		MAIN_PROPERTY_NAME = "MAIN_PROPERTY",
		ENGINE_NAME_PROPERTY = "ENGINE_NAME",
		ENGINE_ERROR_START_PROPERTY = "ENGINE_PANEL_ERROR_START",
		ENGINE_ERROR_STOPPED_PROPERTY = "ENGINE_PANEL_ERROR_STOPPED";

	/**
	 * Chooses which buttons updateFlags enables; it is set only through reset, configureError and
	 * setState.
	 */
	public enum EngineState { ENGINE_ERROR, ENGINE_OFF, ENGINE_ON }

	private String engineName;
	private String[] engineNames;
	private EngineState state;
	private String messageKey;
	private EngineAnalysisState analysis;
	/**
	 * The volatile fields can be written on one thread and read on another; updateThreat in
	 * particular is called from ThreatEvaluator's executor thread.
	 */
	private volatile boolean analyzing;
	private volatile String analyzedPositionKey;
	private volatile boolean engineArrowsShown = true;
	private volatile boolean threatsShown = true;
	private volatile ThreatFinder.Threat threat;
	private boolean multipvEnabled;
	/**
	 * Upper bound used by updateFlags for adding lines; reset puts it back to 1.
	 */
	private int maxLines;
	private int numberOfLines;
	private boolean playEnabled, stopEnabled, addLineEnabled, removeLineEnabled;
	/**
	 * Caps the number of arrows getBestLines returns, whatever maxLines is.
	 */
	public static final int MULTIPV_MAX_LINES = 3;

	public EngineStatus() { reset(); }

	/**
	 * reset clears the analysis and sets numberOfLines to 0 and the state to ENGINE_OFF, so play
	 * ends up enabled only when engineName is non-null. The marked changes are not fired here.
	 */
	void configure(String engineName, String[] engineNames, boolean multipvEnabled, int maxLines) {
		reset();
		this.engineName = engineName;
		this.engineNames = engineNames;
		this.multipvEnabled = multipvEnabled;
		this.maxLines = maxLines;
		updateFlags();
		markChanged(ENGINE_NAME_PROPERTY);
		markChanged(MAIN_PROPERTY_NAME);
	}

	/**
	 * Error state with the start-failure message; updateFlags then disables both play and stop.
	 */
	void configureError(String engineName, String[] engineNames) {
		reset();
		this.engineName = engineName;
		this.engineNames = engineNames;
		this.state = EngineState.ENGINE_ERROR;
		this.messageKey = ENGINE_ERROR_START_PROPERTY;
		updateFlags();
		markChanged(ENGINE_NAME_PROPERTY);
		markChanged(MAIN_PROPERTY_NAME);
	}
	
	/**
	 * Only the name property is marked; state and flags are left as they are.
	 */
	void setEngineNames(String[] engineNames) {
		this.engineNames = engineNames;
		markChanged(ENGINE_NAME_PROPERTY);
	}

	/**
	 * Leaves engineArrowsShown, threatsShown, threat, analyzing and analyzedPositionKey untouched,
	 * so the display toggles survive a reconfigure.
	 */
	private void reset() {
		engineName = null;
		engineNames = new String[0];
		state = EngineState.ENGINE_OFF;
		messageKey = null;
		analysis = null;
		multipvEnabled = false;
		maxLines = 1;
		numberOfLines = 0;
		playEnabled = false;
		stopEnabled = false;
		addLineEnabled = false;
		removeLineEnabled = false;
	}

	/**
	 * Must run after any change to state, engineName, multipvEnabled, maxLines or numberOfLines.
	 * Example with multipv on, ENGINE_ON and maxLines 3: numberOfLines 1 gives add true and remove
	 * false, and numberOfLines 3 gives add false and remove true.
	 */
	private void updateFlags() {
		if (state == EngineState.ENGINE_ERROR) {
			playEnabled = false;
			stopEnabled = false;
		} else if (state == EngineState.ENGINE_ON) {
			playEnabled = false;
			stopEnabled = true;
		} else if (state == EngineState.ENGINE_OFF) {
			playEnabled = engineName != null;
			stopEnabled = false;
		}
		if (multipvEnabled && state == EngineState.ENGINE_ON) {
			addLineEnabled = numberOfLines < maxLines;
			removeLineEnabled = numberOfLines > 1;
		} else {
			addLineEnabled = false;
			removeLineEnabled = false;
		}
	}

	void startAnalysis(int numberOfLines, String positionKey) {
		setState(EngineState.ENGINE_ON, numberOfLines);
		// Set after setState because setState nulls analyzedPositionKey.
		analyzedPositionKey = FenUtils.truncateToFourWords(positionKey);
		firePendingChanges();
	}

	void engineFailed() {
		setState(EngineState.ENGINE_ERROR, 0);
		// Set after setState, which clears messageKey.
		messageKey = ENGINE_ERROR_STOPPED_PROPERTY;
		firePendingChanges();
	}

	void stopEngine(int numberOfLines) {
		// Marks the change without firing it.
		setState(EngineState.ENGINE_OFF, numberOfLines);
	}
	
	/**
	 * Drops the previous analysis and position key on every state change, so lines from an earlier
	 * run are never shown under the new state.
	 */
	private void setState(EngineState state, int numberOfLines) {
		this.state = state;
		messageKey = null;
		this.numberOfLines = numberOfLines;
		analyzedPositionKey = null;
		analysis = null;
		updateFlags();
		markChanged(MAIN_PROPERTY_NAME);
	}
	
	void setAnalysis(EngineAnalysisState analysis) {
		// Null is always accepted as a clear. A non-null analysis is stored only while ENGINE_ON,
		// so output arriving after a stop or failure is dropped.
		if (analysis == null) {
			storeAnalysis((EngineAnalysisState) null);
		} else if (state == EngineState.ENGINE_ON) {
			storeAnalysis(analysis);
		}
	}

	void clearAnalysis() {
		storeAnalysis((EngineAnalysisState) null);
	}

	private void storeAnalysis(EngineAnalysisState analysis) {
		this.analysis = analysis;
		markChanged(MAIN_PROPERTY_NAME);
		firePendingChanges();
	}

	// White's winning chance in percent, taken from the first engine line.
	public Double getWinPercent() {
		if (state == EngineState.ENGINE_ON && analysis != null) {
			EngineAnalysisState.EngineLine[] lines = analysis.getLines();
			if (lines != null && lines.length != 0 && lines[0] != null) {
				// An active color of 0 is taken as white to move; the score and the mate count
				// come from the side to move's point of view.
				boolean whiteToMove = analysis.getActiveColor() == 0;
				Integer mateInMoves = lines[0].getMateInMoves();
				if (mateInMoves != null) {
					boolean mateForPlayerToMove = mateInMoves > 0;
					// A positive mate count means the side to move mates. Example: mate -2 with
					// white to move gives 0.0.
					return mateForPlayerToMove == whiteToMove ? 100.0 : 0.0;
				}
				Integer score = lines[0].getScore();
				if (score == null) return null;
				// Example: a score of 50 with black to move becomes -50 for white before the
				// WinPercent conversion. The method returns null when neither a mate count nor a
				// score is present.
				int whiteCentipawns = whiteToMove ? score : -score;
				return WinPercent.winPercent(whiteCentipawns);
			}
		}
		return null;
	}

	public String getEngineName() { return engineName; }
	
	public String[] getEngineNames() { return engineNames; }
	
	public EngineState getState() { return state; }
	
	public String getMessageKey() { return messageKey; }
	
	public int getNumberOfLines() { return numberOfLines; }

	void setAnalyzing(boolean analyzing) { this.analyzing = analyzing; }

	public boolean isAnalyzing() { return analyzing; }

	public EngineAnalysisState getAnalysis() { return analysis; }

	void setEngineArrowsShown(boolean shown) {
		this.engineArrowsShown = shown;
		markChanged(MAIN_PROPERTY_NAME);
	}

	public boolean isEngineArrowsShown() { return engineArrowsShown; }

	void setThreatsShown(boolean shown) {
		this.threatsShown = shown;
		markChanged(MAIN_PROPERTY_NAME);
	}

	public boolean isThreatsShown() { return threatsShown; }

	void setThreat(ThreatFinder.Threat threat) {
		this.threat = threat;
		markChanged(MAIN_PROPERTY_NAME);
	}

	void updateThreat(ThreatFinder.Threat threat) {
		setThreat(threat);
		firePendingChanges();
	}

	public ThreatFinder.Threat getThreat() {
		// The stored threat is kept when hidden or off; only this getter's result is suppressed.
		return threatsShown && state == EngineState.ENGINE_ON ? threat : null;
	}

	public String getAnalyzedPositionKey() { return analyzedPositionKey; }

	/**
	 * Each entry is {from, to, rank}, where rank counts only the arrows already collected.
	 * Example: if lines[0] has no move and lines[1] does, lines[1] gets rank 0. Returns null
	 * rather than an empty array when there is nothing to draw.
	 */
	public int[][] getBestLines() {
		if (!engineArrowsShown || state != EngineState.ENGINE_ON || analysis == null) return null;
		EngineAnalysisState.EngineLine[] lines = analysis.getLines();
		if (lines == null) return null;
		List<int[]> arrows = new ArrayList<>();
		for (EngineAnalysisState.EngineLine line : lines) {
			if (arrows.size() >= MULTIPV_MAX_LINES) break;
			EngineAnalysisState.EngineMove[] moves = line == null ? null : line.getMoves();
			if (moves == null || moves.length == 0 || moves[0] == null || moves[0].getMove() == null) continue;
			Move move = moves[0].getMove();
			arrows.add(new int[] {move.getFromSquare(), move.getToSquare(), arrows.size()});
		}
		return arrows.isEmpty() ? null : arrows.toArray(new int[0][]);
	}

	public boolean isPlayEnabled() { return playEnabled; }

	public boolean isStopEnabled() { return stopEnabled; }

	public boolean isAddLineEnabled() { return addLineEnabled; }

	public boolean isRemoveLineEnabled() { return removeLineEnabled; }

	/**
	 * Order must match the boolean array built in describeChange.
	 */
	private static final String[] BUTTON_NAMES = { "PLAY", "STOP", "+", "-" };

	@Override
	protected String describeChange() {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("selectedEngineName", engineName);
		map.put("engineNames", ArrayLib.toString(engineNames, "[", "]", ", ", "[]", null));
		map.put("state", state.name());
		if (analysis != null) {
			EngineAnalysisState.EngineLine[] lines = analysis.getLines();
			if (lines != null) {
				for (int i = 0; i < lines.length; i++) {
					// Keys are numbered from 1, so the first line's score is stored under
					// "score-1".
					String prefix = "-" + (i + 1);
					map.put("score" + prefix, lines[i].getScore());
					map.put("mateInMoves" + prefix, lines[i].getMateInMoves());
					map.put("bestLine" + prefix, ArrayLib.toString(lines[i].getMoves()));
				}
			}
			map.put("depth", analysis.getDepth());
		}
		map.put("multipvEnabled", multipvEnabled ? "ENABLED (max=" + maxLines + ")" : "DISABLED");
		map.put("numberOfLines", numberOfLines);
		map.put("engineArrowsShown", engineArrowsShown);
		map.put("threatsShown", threatsShown);
		map.put("threat", threat);
		map.put("analyzedPositionKey", analyzedPositionKey);
		JsonWriter.putBracketedRow(
			map,
			"buttons",
			BUTTON_NAMES,
			new boolean[] { playEnabled, stopEnabled, addLineEnabled, removeLineEnabled }
		);
		return JsonWriter.formatTable(map);
	}
}
