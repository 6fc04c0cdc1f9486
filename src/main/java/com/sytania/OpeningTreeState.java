/*
 * Holds the opening-tree panel's model. The tree names, the selected tree and the explorer filter
 * are marked under TREE_NAME_PROPERTY. The mode, message key, opening name, ECO and candidate
 * moves are marked under MAIN_PROPERTY_NAME. Setters only mark changes and leave firing to the
 * caller. getErrorKey turns the mode and the message key into the key the panel displays.
 */
package com.sytania;

import java.util.LinkedHashMap;
import java.util.Map;

public final class OpeningTreeState extends ModelObject {

	public static final String
		MAIN_PROPERTY_NAME = "MAIN_PROPERTY",
		TREE_NAME_PROPERTY = "TREE_NAME_PROPERTY";

	public enum OpeningTreeMode {

		TREE_ERROR, TREE_OFF, TREE_ON, TREE_LOADING, TREE_UNAVAILABLE;
	}

	private String[] treeNames;
	private String treeName;
	private AnalysisOptions lichessFilter;
	private String messageKey;
	private OpeningTreeMode state;
	private String openingName;
	private String eco;
	private OpeningMove2[] openingMoves;

	public OpeningTreeState() { reset(); }

	private void reset() {
		treeNames = new String[0];
		treeName = null;
		lichessFilter = null;
		messageKey = null;
		state = OpeningTreeMode.TREE_OFF;
		openingName = null;
		eco = null;
		openingMoves = null;
	}

	/**
	 * Changes only which tree is selected and its filter; the mode and the moves are untouched.
	 */
	void setTreeInfo(String[] treeNames, String treeName, AnalysisOptions lichessFilter) {
		this.treeNames = treeNames;
		this.treeName = treeName;
		this.lichessFilter = lichessFilter;
		markChanged(TREE_NAME_PROPERTY);
	}

	/**
	 * Replaces all five fields together, so a null argument clears its field.
	 */
	void setState(
		OpeningTreeMode state,
		String messageKey,
		String openingName,
		String eco,
		OpeningMove2[] openingMoves
	) {
		this.state = state;
		this.messageKey = messageKey;
		this.openingName = openingName;
		this.eco = eco;
		this.openingMoves = openingMoves;
		markChanged(MAIN_PROPERTY_NAME);
	}

	public String[] getTreeNames() { return treeNames; }

	public AnalysisOptions getLichessFilter() { return lichessFilter; }

	public String getErrorKey() {
		// TREE_ERROR always yields a fixed key and TREE_UNAVAILABLE yields the stored messageKey.
		// Any other mode yields null, even when messageKey is set, for example TREE_ON with a key.
		return
			state == OpeningTreeMode.TREE_ERROR ? "OPENING_TREE_PANEL_ERROR" :
				state == OpeningTreeMode.TREE_UNAVAILABLE
				? messageKey
				: null;
	}

	String getMessageKey() { return messageKey; }

	public String getTreeName() { return treeName; }

	public OpeningTreeMode getState() { return state; }

	public String getOpeningName() { return openingName; }

	public String getEco() { return eco; }

	public OpeningMove2[] getOpeningMoves() { return openingMoves; }

	/**
	 * Reports the number of moves rather than the moves; openingName and treeNames are not
	 * reported.
	 */
	@Override
	protected String describeChange() {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("treeName", treeName);
		map.put("lichessFilter", lichessFilter);
		map.put("state", state.name());
		map.put("messageKey", messageKey);
		map.put("eco", eco);
		map.put("openingMoves", openingMoves != null ? openingMoves.length : null);
		return JsonWriter.formatTable(map);
	}
}
