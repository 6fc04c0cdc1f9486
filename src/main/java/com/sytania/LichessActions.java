/*
 * The Lichess menu's game actions (resign, abort, draw offer) and the connection they go through:
 * the token of the settings (LICHESS_ORG_TOKEN), checked when the LICHESS screen opens, then the
 * account's event stream, the seek and the stream of the game in play, each on a thread of its
 * own. What arrives reaches LichessGameController inside a dispatched action, so that the session,
 * the clock and the board notify their views. The user's moves come from the main board: on the
 * user's turn they are played at once and sent, otherwise they are kept as the premove, which is
 * played as soon as the opponent's move arrives.
 */
package com.sytania;

import it.chesslab.chessboard.CompletePosition;
import it.chesslab.chessboard.Move;
import it.chesslab.chessboard.Resolver;

import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;
import java.util.function.Function;

/** Le azioni della partita su Lichess e il collegamento con cui passano. */
public final class LichessActions {

    /** Chiave dell'impostazione con il nome del proprio account su Lichess. */
    static final String USER_KEY = "LICHESS_ORG_USER";

    private static final ExecutorService executor = ConcurrencyUtil.newFixedThreadPool(4, "Lichess");

    /** Una richiesta sulla partita in corso. */
    private interface GameRequest {
        void send(LichessClient client, String gameId) throws LichessException;
    }

    @Inject
    private GameSession session;

    /** Il client del token verificato; {@code null} prima della verifica. */
    private volatile LichessClient client;

    /** Se il flusso degli eventi dell'account e' aperto o si sta aprendo. */
    private boolean connected;

    private HttpUtils.Cancellation seek = new HttpUtils.Cancellation();

    private HttpUtils.Cancellation gameStream = new HttpUtils.Cancellation();

    /** La partita seguita dal flusso aperto. */
    private String followedGame;

    /**
     * Applica le scelte registrate e, se il flusso degli eventi non e' aperto, verifica il token
     * delle impostazioni (permesso board:play e account) e apre il flusso.
     */
    public synchronized void connect() {
        update(LichessGameController::applySettings);
        if (connected) {
            return;
        }
        connected = true;
        LichessClient checked = new LichessClient(Settings.getSetting(ExplorerSource.TOKEN_VARIABLE));
        String name = Settings.getSetting(USER_KEY);
        executor.execute(() -> {
            boolean verified = false;
            try {
                if (!checked.fetchTokenScopes().contains(LichessClient.BOARD_PLAY_SCOPE)) {
                    throw new LichessException(LichessException.ErrorKind.MISSING_SCOPE,
                            "Il token non ha il permesso " + LichessClient.BOARD_PLAY_SCOPE, null);
                }
                Account account = checked.fetchAccount();
                client = checked;
                verified = true;
                update(c -> c.setOpponent(account, null, name));
                checked.streamEvents(new HttpUtils.Cancellation(), new LichessClient.GameEventListener() {
                    @Override
                    public void onGameStart(OngoingGame game) {
                        if (game.isBoard()) {
                            follow(game.getGameId());
                        }
                    }

                    @Override
                    public void onGameFinish(String gameId) {
                        // la fine arriva anche dal flusso della partita
                    }
                });
            } catch (LichessException e) {
                if (!verified) {
                    update(c -> c.setOpponent(null, e.getKind(), name));
                } else {
                    update(c -> c.setPlayerColor(e.getKind()));
                }
            }
            synchronized (this) {
                connected = false;
            }
        });
    }

    /** Cerca un avversario con il tempo indicato. */
    public void search(TimeControl2 timeControl) {
        update(c -> {
            c.resetGame();
            c.searchWithTimeControl(timeControl, false);
        });
        HttpUtils.Cancellation cancellation = new HttpUtils.Cancellation();
        seek = cancellation;
        boolean rated = session.isRated();
        executor.execute(() -> {
            try {
                client.createSeek(timeControl, rated, cancellation);
                // Chiuso dall'annullamento: la ricerca finisce senza errore. Altrimenti e' finita
                // perche' la partita comincia, e la porta il flusso degli eventi.
                if (cancellation.isCancelled()) {
                    update(c -> c.finishSearch(null));
                }
            } catch (LichessException e) {
                update(c -> c.finishSearch(e.getKind()));
            }
        });
    }

    /** Annulla la ricerca in corso. */
    public void cancelSearch() {
        update(LichessGameController::cancelSearch);
        seek.cancel();
    }

    /** Segue la partita indicata: la apre e ne applica gli stati finche' il flusso resta aperto. */
    private synchronized void follow(String gameId) {
        if (gameId.equals(followedGame)) {
            return;
        }
        followedGame = gameId;
        gameStream.cancel();
        HttpUtils.Cancellation cancellation = new HttpUtils.Cancellation();
        gameStream = cancellation;
        executor.execute(() -> {
            try {
                client.streamGame(gameId, cancellation, new LichessClient.GameStreamListener() {
                    @Override
                    public void onGameFull(GameFull game) {
                        update(c -> c.onGameStarted(game));
                        SoundPlayer.playGameStart();
                        afterState(game.getInitialState(), null);
                    }

                    @Override
                    public void onGameState(GameOutcome state) {
                        GameOutcome previous = session.getMoveHistory();
                        update(c -> c.onGameRecordUpdated(state));
                        afterState(state, previous);
                    }

                    @Override
                    public void onOpponentGone(boolean gone, Integer claimWinInSeconds) {
                        // la vittoria per abbandono si reclama dal sito
                    }
                });
            } catch (LichessException e) {
                update(c -> c.endGame(e.getKind()));
            }
            synchronized (this) {
                if (gameId.equals(followedGame)) {
                    followedGame = null;
                }
            }
        });
    }

    /** Suoni della fine e della patta proposta, e la mossa anticipata quando tocca all'utente. */
    private void afterState(GameOutcome state, GameOutcome previous) {
        int color = session.getPlayerColor();
        if (state.isFinished()) {
            if (state.isAborted()) {
                return;
            }
            if (state.getWinner() == null) {
                SoundPlayer.playDraw();
            } else if (state.getWinner().equals(color == 0 ? "white" : "black")) {
                SoundPlayer.playVictory();
            } else {
                SoundPlayer.playDefeat();
            }
            return;
        }
        if (state.hasDrawOffer(1 - color) && (previous == null || !previous.hasDrawOffer(1 - color))) {
            SoundPlayer.playDrawOffer();
        }
        int[] premove = ask(LichessGameController::takePendingMove);
        if (premove != null) {
            play(premove[0], premove[1]);
        }
    }

    /**
     * La mossa dell'utente sulla scacchiera: nel suo turno la gioca, altrimenti la tiene come mossa
     * anticipata. Restituisce la mossa giocata, {@code null} se non ne gioca una.
     */
    public Move moveOnBoard(int from, int to) {
        if (!session.isBoardEnabled()) {
            ask(c -> c.tryPremove(from, to));
            return null;
        }
        return play(from, to);
    }

    /** Gioca la mossa dell'utente sull'ultima posizione della partita e la manda a Lichess. */
    private Move play(int from, int to) {
        GameScoresheet tree = session.getMoveTree();
        // Dalla revisione di una posizione passata non si muove.
        if (tree == null || !tree.getPosition().isLeaf()) {
            return null;
        }
        CompletePosition position = new CompletePosition(tree.getPosition().getFen());
        Move move = Resolver.getMove(position, from, to, false);
        if (move == null) {
            return null;
        }
        if (move.isPromotionUndefined()) {
            int type = ChessController.getInstance().nextIndex(position.getActiveColor());
            if (type == -1) {
                return null;
            }
            Resolver.completePromotionMove(position, move, type);
        }
        String notation = ask(c -> c.playLocalMove(move, true));
        if (notation == null) {
            return null;
        }
        send((lichess, gameId) -> lichess.makeMove(gameId, notation));
        return move;
    }

    /** Sposta la posizione mostrata lungo le mosse della partita. */
    public void navigate(LichessGameController.HistoryStep step) {
        update(c -> c.navigate(step));
    }

    public boolean canResign() {
        return isPlaying() && session.getLastIndex() >= 2;
    }

    public void resign() {
        send(LichessClient::resign);
    }

    /** Si annulla prima che ciascuno abbia mosso. */
    public boolean canAbort() {
        return isPlaying() && session.getLastIndex() < 2;
    }

    public void abort() {
        send(LichessClient::abortGame);
    }

    public boolean canOfferDraw() {
        return isPlaying() && session.getLastIndex() >= 2;
    }

    /** Propone la patta, o accetta quella proposta dall'avversario. */
    public void offerDraw() {
        send((lichess, gameId) -> lichess.offerDraw(gameId, true));
    }

    private boolean isPlaying() {
        return session.getPhase() == GameSession.GamePhase.PLAYING;
    }

    /** Manda la richiesta sulla partita in corso; un errore si mostra e ridisegna la partita. */
    private void send(GameRequest request) {
        String gameId = session.getGame().getId();
        executor.execute(() -> {
            try {
                request.send(client, gameId);
            } catch (LichessException e) {
                update(c -> c.setPendingProblemAndRefresh(e.getKind()));
            }
        });
    }

    /** Cambia la partita con il controllore, dentro un'azione del dispatcher. */
    void update(Consumer<LichessGameController> change) {
        ask(c -> {
            change.accept(c);
            return null;
        });
    }

    /** Come {@link #update}, restituendo il risultato del controllore. */
    private <R> R ask(Function<LichessGameController, R> change) {
        return EventDispatcher.getInstance().dispatch(new EventAction<R, RuntimeException>() {
            @Inject
            private LichessGameController controller;

            @Override
            public R execute() {
                return change.apply(controller);
            }
        });
    }
}
