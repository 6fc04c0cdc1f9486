/*
 * An event carrying a game list to LibraryController.setGames; updateIndex dispatches it after
 * loading or rebuilding the index.
 */
package com.sytania;

import java.util.List;

public final class SetGamesTask extends SimpleEvent<Void> {

    @Inject
    private LibraryController library;

    private final List<GameRecord2> games;

    public SetGamesTask(List<GameRecord2> games) {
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
    public Void execute() {
        return perform();
    }
}
