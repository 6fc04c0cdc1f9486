/*
 * Holds the library page, game list, updating flag, view names and a version counter. Each setter
 * calls markAllChanged, and the setters are package-private so only same-package code changes
 * them.
 */
package com.sytania;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LibraryState extends ModelObject {

	public enum LibraryPage {
		OWN_GAMES, STATISTICS, COLLECTIONS, DATABASES, SEARCH
	}

	private LibraryPage page = LibraryPage.OWN_GAMES;

	private List<GameRecord2> games = List.of();

	private boolean updating;

	private String ownGamesView = "";

	private String statisticsView = "";

	private int version;

	/**
	 * Bumps version and marks all changed without touching other fields; reload relies on it.
	 */
	void bumpVersion() {
		version++;
		markAllChanged();
	}

	public int getVersion() {
		return version;
	}

	void setPage(LibraryPage page) {
		this.page = page;
		markAllChanged();
	}

	void setGames(List<GameRecord2> games) {
		// List.copyOf keeps an unmodifiable copy and throws on a null list or null elements.
		this.games = List.copyOf(games);
		markAllChanged();
	}

	void setUpdating(boolean updating) {
		this.updating = updating;
		markAllChanged();
	}

	void setOwnGamesView(String ownGamesView) {
		this.ownGamesView = ownGamesView;
		markAllChanged();
	}

	public String getOwnGamesView() {
		return ownGamesView;
	}

	void setStatisticsView(String statisticsView) {
		this.statisticsView = statisticsView;
		markAllChanged();
	}

	public String getStatisticsView() {
		return statisticsView;
	}

	public LibraryPage getPage() {
		return page;
	}

	public List<GameRecord2> getGames() {
		return games;
	}

	public boolean isUpdating() {
		return updating;
	}

	@Override
	protected String describeChange() {
		// Views and version are left out of the description.
		Map<String, Object> properties = new LinkedHashMap<>();
		properties.put("page", page.name());
		properties.put("games", games.size());
		properties.put("updating", updating);
		return JsonWriter.formatTable(properties);
	}
}
