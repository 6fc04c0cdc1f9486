/*
 * Restores saved library settings at start-up and keeps the game index current on a background
 * executor. Results return as dispatched tasks that call setGames and setUpdating. visit queues
 * index cleanup and then a refresh, and reload and refreshIndex queue further refreshes.
 */
package com.sytania;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;

public final class LibraryController implements Visitor {

	/**
	 * Shared by all instances. gameIndex is touched only by the updateIndex runs queued here.
	 */
	private static final ExecutorService executor =
			ConcurrencyUtil.newSingleThreadExecutor(LibraryController.class.getSimpleName());

	private static final String LIBRARY_PAGE_KEY = "LIBRARY_PAGE";
	public static final String OWN_GAMES_VIEW_KEY = "OWN_GAMES_VIEW";
	public static final String STATISTICS_VIEW_KEY = "STATISTICS_VIEW";

	@Inject
	private LibraryState state;

	@Inject
	private ExternalSettings store;

	private GameIndexer.Index gameIndex;

	@Override
	public void visit(BeanInitReport report) {
		String page = store.getSetting(LIBRARY_PAGE_KEY);
		// A missing or unknown saved name leaves the current page in place.
		for (LibraryState.LibraryPage value : LibraryState.LibraryPage.values()) {
			if (value.name().equals(page)) {
				state.setPage(value);
			}
		}

		String ownGamesView = store.getSetting(OWN_GAMES_VIEW_KEY);
		state.setOwnGamesView(ownGamesView == null ? "" : ownGamesView);

		String statisticsView = store.getSetting(STATISTICS_VIEW_KEY);
		state.setStatisticsView(statisticsView == null ? "" : statisticsView);

		// Cleanup is queued ahead of the first index update.
		executor.execute(LibraryController::clearIndexes);
		refreshIndex();
	}

	private static void clearIndexes() {
		try {
			CollectionIndexes.clean();
		} catch (IOException ex) {
			if (Log.isWarnEnabled()) {
				Log.warn("Indici delle raccolte non puliti: " + ex);
			}
		}
	}

	@Override
	public void finish() {}

	public void setPage(LibraryState.LibraryPage page) {
		// State changes before the save, so a failed save only logs a warning.
		state.setPage(page);
		try {
			store.setSetting(LIBRARY_PAGE_KEY, page.name());
		} catch (IOException ex) {
			if (Log.isWarnEnabled()) {
				Log.warn("Pagina della modalita' Partite non ricordata: " + ex);
			}
		}
	}

	public void setGames(List<GameRecord2> games) {
		state.setGames(games);
	}

	public void setUpdating(boolean updating) {
		state.setUpdating(updating);
	}

	public void reload() {
		state.bumpVersion();
		refreshIndex();
	}

	public void refreshIndex() {
		executor.execute(this::updateIndex);
	}

	/**
	 * The first run loads a stored index and publishes its games at once. A rebuild happens only
	 * when nothing was stored or the stamp differs from the records directory's current one.
	 */
	private void updateIndex() {
		File recordsDirectory = PgnGames.getGamesDirectory();
		File indexDirectory = GameIndexer.getIndexDirectory();

		if (gameIndex == null) {
			gameIndex = GameIndexer.load(indexDirectory);
			if (gameIndex != null) {
				EventDispatcher.getInstance().dispatch(new SetGamesTask(gameIndex.getGames()));
			}
		}
		if (gameIndex != null) {
			if (gameIndex.getStamp() == GameIndexer.computeStamp(recordsDirectory)) {
				return;
			}
		}

		EventDispatcher.getInstance().dispatch(new SetUpdatingTask(true));
		try {
			// If the build throws, the previous gameIndex stays, and finally still clears the
			// updating flag.
			gameIndex = GameIndexer.build(recordsDirectory, indexDirectory);
			EventDispatcher.getInstance().dispatch(new SetGamesTask(gameIndex.getGames()));

		} catch (IOException ex) {
			if (Log.isWarnEnabled()) {
				Log.warn("Indice delle partite non aggiornato: " + ex);
			}

		} finally {
			EventDispatcher.getInstance().dispatch(new SetUpdatingTask(false));
		}
	}
}
