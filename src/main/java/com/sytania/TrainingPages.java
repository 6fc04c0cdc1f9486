/*
 * The TRAINING screen's pages: a stack holding one node per SessionState.Page, showing the one
 * SessionState names. While a session is open (an exercise or a puzzle being played) the screen
 * shows the board with the TRAINING panel instead, and the pages again once it closes. A page can
 * come with an action run each time it is shown, to reload what it lists.
 */
package com.sytania;

import java.util.EnumMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.layout.StackPane;

/** Le pagine della schermata di allenamento. */
final class TrainingPages extends StackPane {

    private final AppIcons window;
    private final SessionState session;
    private final Map<SessionState.Page, Node> pages = new EnumMap<>(SessionState.Page.class);
    private final Map<SessionState.Page, Runnable> onShow = new EnumMap<>(SessionState.Page.class);

    TrainingPages(AppIcons window, SessionState session) {
        this.window = window;
        this.session = session;
        getStyleClass().add("training-pages");
        session.addListener(event -> Platform.runLater(this::update));
    }

    /** La pagina mostrata quando SessionState indica {@code page}; {@code shown} può essere null. */
    void addPage(SessionState.Page page, Node node, Runnable shown) {
        pages.put(page, node);
        if (shown != null) {
            onShow.put(page, shown);
        }
        update();
    }

    private void update() {
        window.setPage("TRAINING", session.getSessionOpen() ? null : this);
        Node page = pages.get(session.getPage());
        if (page == null) {
            getChildren().clear();
            return;
        }
        getChildren().setAll(page);
        Runnable shown = onShow.get(session.getPage());
        if (shown != null && !session.getSessionOpen()) {
            shown.run();
        }
    }
}
