/*
 * The panel of the LIBRARY mode: it shows the page that LibraryState names and follows its
 * changes. Each change (a page switch, or a reload from LibraryMode.onShow) refreshes the page in
 * view. Search on a database or collection row switches to the SEARCH page with that source
 * selected. The own-games and statistics pages get the games of the index as they change; the
 * statistics' games button opens the own-games page with the same filters.
 */
package com.sytania;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.layout.StackPane;

/** Pannello della modalità libreria, con la pagina indicata da {@link LibraryState}. */
final class LibraryView extends StackPane {

    private final LibraryState state;
    private final GameDatabasesPage databasesPage;
    private final CollectionsPage collectionsPage;
    private final SearchGamesPane searchPane = new SearchGamesPane();
    private final OwnGamesPage ownGamesPage = new OwnGamesPage();
    private final OwnGamesStatisticsPane statisticsPane = new OwnGamesStatisticsPane(this::showOwnGames);
    private final Map<LibraryState.LibraryPage, Node> pages = new EnumMap<>(LibraryState.LibraryPage.class);

    LibraryView(LibraryState state) {
        this.state = state;
        databasesPage = new GameDatabasesPage(this::searchIn);
        collectionsPage = new CollectionsPage(this::searchIn);
        pages.put(LibraryState.LibraryPage.DATABASES, databasesPage);
        pages.put(LibraryState.LibraryPage.COLLECTIONS, collectionsPage);
        pages.put(LibraryState.LibraryPage.SEARCH, searchPane);
        pages.put(LibraryState.LibraryPage.OWN_GAMES, ownGamesPage);
        pages.put(LibraryState.LibraryPage.STATISTICS, statisticsPane);
        getStyleClass().add("library-view");
        // Model events may come from the dispatcher's thread.
        state.addListener(event -> Platform.runLater(this::showPage));
        showPage();
    }

    /** Cerca nella fonte scelta sulla pagina dei database o delle raccolte. */
    private void searchIn(GameDatabase source) {
        EventDispatcher.getInstance().dispatch(new SetPageTask(LibraryState.LibraryPage.SEARCH));
        searchPane.selectGame(source);
    }

    /** Mostra le partite proprie con i filtri della pagina Statistiche. */
    private void showOwnGames(StatisticsCalc.Selection selection) {
        EventDispatcher.getInstance().dispatch(new SetPageTask(LibraryState.LibraryPage.OWN_GAMES));
        ownGamesPage.selectGames(selection);
    }

    /** Mostra la pagina corrente, aggiornata. */
    private void showPage() {
        Node page = pages.get(state.getPage());
        getChildren().setAll(page == null ? List.of() : List.of(page));
        if (page == databasesPage) {
            databasesPage.refresh();
        } else if (page == collectionsPage) {
            collectionsPage.refresh();
        } else if (page == searchPane) {
            searchPane.refreshResults();
        } else if (page == ownGamesPage) {
            ownGamesPage.restoreView(state.getOwnGamesView());
            ownGamesPage.refreshGames(state.getGames(), state.isUpdating());
        } else if (page == statisticsPane) {
            statisticsPane.searchGames(state.getStatisticsView());
            if (statisticsPane.refreshGames(state.getGames(), state.isUpdating())) {
                statisticsPane.reloadGames();
            }
        }
    }
}
