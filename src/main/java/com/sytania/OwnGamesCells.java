/*
 * Table cells of the own games: the result, styled won, drawn or lost from the user's side
 * (FilterOptions.resultKey), and the user's colour with a marker of that colour.
 */
package com.sytania;

import javafx.scene.control.TableCell;
import javafx.scene.layout.Region;

/**
 * Celle delle tabelle delle partite proprie.
 */
final class OwnGamesCells {

    private OwnGamesCells() {
    }

    /** Il risultato, con la classe di stile dell'esito. */
    static final class ResultCell extends TableCell<GameRecord2, String> {

        @Override
        protected void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            setText(empty ? null : item);
            getStyleClass().removeAll("own-games-won", "own-games-drawn", "own-games-lost");
            GameRecord2 game = empty || getTableRow() == null ? null : getTableRow().getItem();
            String key = game == null ? null : FilterOptions.resultKey(game);
            if (key != null) {
                getStyleClass().add("own-games-" + key.substring("OWN_GAMES_RESULT_".length()).toLowerCase());
            }
        }
    }

    /** Il colore del giocatore, con un segno del colore. */
    static final class ColorCell extends TableCell<GameRecord2, String> {

        @Override
        protected void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            setText(empty ? null : item);
            GameRecord2 game = empty || getTableRow() == null ? null : getTableRow().getItem();
            if (game == null || game.getColor() == null) {
                setGraphic(null);
                return;
            }
            Region marker = new Region();
            marker.getStyleClass().addAll("own-games-color", game.getColor() == 0 ? "own-games-white" : "own-games-black");
            marker.setMinSize(10, 10);
            setGraphic(marker);
        }
    }
}
