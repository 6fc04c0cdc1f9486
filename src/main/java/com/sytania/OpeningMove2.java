/*
 * One candidate-move row of the opening tree. The name, ECO, game statistics, rare flag and depth
 * are fixed at construction. Selection, kind and highlighting are set afterwards by package code.
 */
package com.sytania;

public final class OpeningMove2 {

	private final String name;
	private final String eco;
	/**
	 * Boxed values, so missing statistics can be null.
	 */
	private final Long gameCount;
	private final Double whitePercent, drawPercent, blackPercent, averageRating;
	/**
	 * Independent of OpeningMoveKind.RARE; the constructor does not derive kind from it.
	 */
	private final boolean rare;
	private final int depth;
	private boolean selected;

	/**
	 * Display classification, set through setKind.
	 */
	public enum OpeningMoveKind {
		DEFAULT, REPERTOIRE, REPERTOIRE_OUT, RARE;
	}

	/**
	 * Every move starts as DEFAULT until setKind changes it.
	 */
	private OpeningMoveKind kind = OpeningMoveKind.DEFAULT;
	private boolean highlighted;

	/**
	 * Only package code can build rows; selected and highlighted both start false.
	 */
	OpeningMove2(
		String name,
		String eco,
		Long gameCount,
		Double whitePercent,
		Double drawPercent,
		Double blackPercent,
		Double averageRating,
		boolean rare,
		int depth
	) {
		this.name = name;
		this.eco = eco;
		this.gameCount = gameCount;
		this.whitePercent = whitePercent;
		this.drawPercent = drawPercent;
		this.blackPercent = blackPercent;
		this.averageRating = averageRating;
		this.rare = rare;
		this.depth = depth;
		this.selected = false;
	}

	void setSelected(boolean selected) { this.selected = selected; }

	void setKind(OpeningMoveKind kind) { this.kind = kind; }

	void setHighlighted(boolean highlighted) { this.highlighted = highlighted; }

	public String getName() { return name; }

	public String getEco() { return eco; }

	public Long getGameCount() { return gameCount; }

	public Double getWhitePercent() { return whitePercent; }

	public Double getDrawPercent() { return drawPercent; }

	public Double getBlackPercent() { return blackPercent; }

	public Double getAverageRating() { return averageRating; }

	public boolean isRare() { return rare; }

	public int getDepth() { return depth; }

	public boolean isSelected() { return selected; }

	public OpeningMoveKind getKind() { return kind; }

	public boolean isHighlighted() { return highlighted; }
}
