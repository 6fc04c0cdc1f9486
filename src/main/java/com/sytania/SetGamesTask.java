/*
 * An event carrying a game list to LibraryController.setGames; updateIndex dispatches it after
 * loading or rebuilding the index.
 */
package com.sytania;

import java.util.List;

public final class SetGamesTask extends SimpleEvent {

    @Inject
    private LibraryController library;

    private final List<GameRecord> games;

    public SetGamesTask(List<GameRecord> games) {
        this.games = games;
    }

    public Void perform() {
        library.setGames(games);
        return null;
    }

    @Override
    protected String[] getParameters() {
        // Only the list size is reported, not the games themselves.
        return new String[] { String.valueOf(games.size()) };
    }

    @Override
    public Object execute() throws Exception {
        return perform();
    }
}
