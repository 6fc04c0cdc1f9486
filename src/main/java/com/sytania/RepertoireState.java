/*
 * Holds the repertoire panel's model: white and black button selection, color and description, an
 * active flag and the side of the repertoire. Every setter marks all properties changed and leaves
 * firing to the caller. Visibility is derived from the active flag, the color and the repertoire.
 */
package com.sytania;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public final class RepertoireState extends ModelObject {

    private boolean whiteSelected;
    private boolean blackSelected;
    private Integer repertoireColor;
    private String repertoireDescription;

	private boolean active;

	private Side repertoire;

	public RepertoireState() { resetState(); }

	/**
	 * Does not touch active, which stays false from field initialization in the constructor.
	 */
	private void resetState() {
		whiteSelected = false;
		blackSelected = false;
		repertoireColor = null;
		repertoireDescription = null;
		repertoire = null;
	}

    void setButtons(boolean whiteSelected, boolean blackSelected) {
        this.whiteSelected = whiteSelected;
        this.blackSelected = blackSelected;
		markAllChanged();
	}

    void setColorAndDescription(Integer repertoireColor, String repertoireDescription) {
        this.repertoireColor = repertoireColor;
        this.repertoireDescription = repertoireDescription;
		markAllChanged();
	}

    void setActive(boolean active) {
        this.active = active;
		markAllChanged();
	}

	void setRepertoire(Side repertoire) {
		// The equality check skips marking a change when the same repertoire is set again. The
		// other setters always mark a change, even when the value is unchanged.
		if (Objects.equals(this.repertoire, repertoire)) return;
		this.repertoire = repertoire;
		markAllChanged();
	}

	/**
	 * Visible when any one of the three is set, even if no buttons are selected.
	 */
	public boolean isVisible() { return active || repertoireColor != null || repertoire != null; }

	public Side getRepertoire() { return repertoire; }

    public boolean isWhiteSelected() { return whiteSelected; }

    public boolean isBlackSelected() { return blackSelected; }

    public Integer getRepertoireColor() { return repertoireColor; }

    public String getRepertoireDescription() { return repertoireDescription; }

	private static final String[] BUTTON_NAMES =
			{ "WHITE_REPERTOIRE", "BLACK_REPERTOIRE" };

	/**
	 * The report lists buttons, color and description only; active and repertoire are left out.
	 */
	@Override
	protected String describeChange() {
		Map<String, Object> map = new LinkedHashMap<>();
		JsonWriter.putBracketedRow(map, "buttons", BUTTON_NAMES,
				new boolean[] { whiteSelected, blackSelected });
		map.put("repertoireColor", repertoireColor);
		map.put("repertoireDescription", repertoireDescription);
		return JsonWriter.formatTable(map);
	}
}
