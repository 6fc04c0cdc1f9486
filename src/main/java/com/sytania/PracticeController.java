/*
 * The repertoire practice. Every move of the side's repertoire is a card, kept by RepertoireWriter:
 * the card shows the position before the move and waits for it (checkKey). A right answer is
 * rated GOOD (HARD after a hint), a wrong one AGAIN, into ReviewScheduler, and the card pauses
 * with the answer shown as the practice settings say. A session takes the cards of a goal (due
 * today and new ones up to the daily goal, more, or the often wrong ones) in the order of the
 * practice style, and ends in a summary. Every answer counts for the repertoire streak and is
 * notified as TRAINING_ACTIVITY. The practice is run by the tasks that RepertoireMode dispatches;
 * the state goes to RepertoireTrainer, the position to the main board.
 */
package com.sytania;

import it.chesslab.chessboard.CompletePosition;
import it.chesslab.chessboard.IllegalNotationException;
import it.chesslab.chessboard.Move;
import it.chesslab.chessboard.Resolver;
import it.chesslab.scoresheet.ScoresheetPosition;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Il ripasso del repertorio.
 */
public final class PracticeController implements TaskTarget {

    /** Una mossa del repertorio del lato: le mosse che portano alla posizione, la posizione e la mossa. */
    record Item(FenKeys key, List<String> line, String fen, String san) {
    }

    @Inject
    private RepertoireService repertoireService;
    @Inject
    private RepertoireTrainer trainer;
    @Inject
    private RepertoireWriter cards;
    @Inject
    private DataStateStore store;
    @Inject
    private PositionBuilder board;

    private Session session;

    /** Se la mossa (SAN) è quella attesa nella carta corrente; la risposta viene valutata. */
    public synchronized Boolean checkKey(String move) {
        if (session == null || session.card == null || session.card.status != PracticeState.Status.WAITING) {
            return false;
        }
        CardState card = session.card;
        boolean right = card.item.san().equals(move);
        card.wrong |= !right;
        rate(card.item, right ? (card.hinted ? ReviewScheduler.Rating.HARD : ReviewScheduler.Rating.GOOD)
                : ReviewScheduler.Rating.AGAIN);
        session.done++;
        if (!card.wrong) {
            session.correct++;
        }
        PracticeSettings.PauseMode pause = RepertoirePreferences.loadPractice(store).pause();
        if (pause == PracticeSettings.PauseMode.ALWAYS || pause == PracticeSettings.PauseMode.ON_MISTAKE && !right) {
            card.status = PracticeState.Status.PAUSED;
            card.index = card.getMoves().size();
            publish();
        } else {
            next();
        }
        return right;
    }

    /** La posizione della carta corrente (FEN), {@code null} se non si attende una mossa. */
    public synchronized String getSelectedName() {
        return session != null && session.card != null && session.card.status == PracticeState.Status.WAITING
                ? session.card.item.fen() : null;
    }

    /** Le mosse del lato sbagliate almeno una volta, dalla più sbagliata. */
    public synchronized List<Option> getOptions() {
        List<Option> options = new ArrayList<>();
        for (Item item : items(trainer.getRepertoire())) {
            RepertoireWriter.Entry entry = cards.entry(item.key());
            if (entry.errors() > 0) {
                List<String> line = new ArrayList<>(item.line());
                line.add(item.san());
                options.add(new Option(line, entry.errors(), entry.lastError()));
            }
        }
        options.sort(Comparator.comparingInt(Option::getErrors).reversed());
        return options;
    }

    /** Avvia il ripasso richiesto; {@code false} se non c'è nulla da ripassare. */
    public synchronized Boolean start(PracticeState.Goal goal) {
        Side side = trainer.getRepertoire();
        LocalDate today = LocalDate.now();
        PracticeSettings settings = RepertoirePreferences.loadPractice(store);
        List<Item> all = items(side);
        List<Item> chosen = new ArrayList<>();
        switch (goal) {
            case TODAY -> {
                for (Item item : all) {
                    if (cards.entry(item.key()).card().isDue(today)) {
                        chosen.add(item);
                    }
                }
                chosen.sort(Comparator.comparing(item -> cards.entry(item.key()).card().due()));
                for (Item item : all) {
                    if (cards.entry(item.key()).card().isNew()) {
                        chosen.add(item);
                    }
                }
            }
            case MORE -> {
                for (Item item : all) {
                    if (!today.equals(cards.entry(item.key()).card().lastReview())) {
                        chosen.add(item);
                    }
                }
                // Le nuove e le più vicine alla scadenza prima.
                chosen.sort(Comparator.comparing(item -> {
                    ReviewCard card = cards.entry(item.key()).card();
                    return card.isNew() ? LocalDate.MIN : card.due();
                }));
            }
            case OFTEN_WRONG -> {
                for (Item item : all) {
                    if (cards.entry(item.key()).errors() > 0) {
                        chosen.add(item);
                    }
                }
                chosen.sort(Comparator.comparingInt((Item item) -> cards.entry(item.key()).errors()).reversed());
            }
        }
        if (chosen.size() > settings.dailyGoal()) {
            chosen = new ArrayList<>(chosen.subList(0, settings.dailyGoal()));
        }
        if (settings.style() == PracticeSettings.PracticeStyle.LINES) {
            // Le carte di una linea una dopo l'altra, nell'ordine del repertorio.
            chosen.sort(Comparator.comparingInt(all::indexOf));
        } else {
            Collections.shuffle(chosen);
        }
        if (chosen.isEmpty()) {
            session = null;
            publish();
            return false;
        }
        session = new Session(chosen);
        next();
        return true;
    }

    /** Mostra sulla scacchiera la mossa da giocare; la risposta conterà come difficile. */
    public synchronized void hint() {
        if (session != null && session.card != null && session.card.status == PracticeState.Status.WAITING) {
            session.card.hinted = true;
            publish();
        }
    }

    /** Passa alla carta seguente dopo una carta ferma sulla risposta. */
    public synchronized void continueGame() {
        if (session != null && session.card != null && session.card.status == PracticeState.Status.PAUSED) {
            next();
        }
    }

    /** Interrompe la sessione: si passa al riepilogo. */
    public synchronized void leave() {
        if (session != null && session.card != null) {
            session.card = null;
            publish();
        }
    }

    /** Lascia il riepilogo: torna l'elenco dei ripassi. */
    public synchronized void backToList() {
        session = null;
        publish();
    }

    /** Mostra la mossa della carta rivelata con l'indice dato. */
    @Override
    public synchronized void apply(long index) {
        if (session != null && session.card != null && session.card.isRevealed()
                && index >= 0 && index <= session.card.getMoves().size()) {
            session.card.index = (int) index;
            publish();
        }
    }

    /** Applica e salva le impostazioni del ripasso. */
    public void applyPracticeSettings(PracticeSettings settings) throws RepertoireSaveException {
        try {
            RepertoirePreferences.savePractice(store, settings);
        } catch (IOException e) {
            throw new RepertoireSaveException(RepertoireSaveException.SaveReason.SAVE_FAILED,
                    "Impostazioni del ripasso non salvate", e);
        }
    }

    /** Le carte da ripassare oggi: le mosse dei due repertori in scadenza (le nuove escluse). */
    public synchronized int countDue() {
        LocalDate day = LocalDate.now();
        int count = 0;
        for (Side side : Side.ALL) {
            for (Item item : items(side)) {
                if (cards.entry(item.key()).card().isDue(day)) {
                    count++;
                }
            }
        }
        return count;
    }

    /** Le mosse del lato nel repertorio, nell'ordine delle linee; una posizione raggiunta due volte conta una volta. */
    private List<Item> items(Side side) {
        List<Item> items = new ArrayList<>();
        if (side == null) {
            return items;
        }
        ScoresheetIndex index = repertoireService.loadIndex(side);
        Set<FenKeys> seen = new HashSet<>();
        Deque<ScoresheetPosition> nodes = new ArrayDeque<>();
        Deque<List<String>> lines = new ArrayDeque<>();
        nodes.push(index.getScoresheet().getRootPosition());
        lines.push(List.of());
        while (!nodes.isEmpty()) {
            ScoresheetPosition node = nodes.pop();
            List<String> line = lines.pop();
            // Le mosse segnaposto o escluse non sono carte, né portano ad altre.
            List<ScoresheetPosition> children = new ArrayList<>();
            for (ScoresheetPosition child : node.getChildren()) {
                if (!ScoresheetIndex.isPlaceholder(child.getParentMove()) && !ScoresheetIndex.isMarked(child.getParentMove())) {
                    children.add(child);
                }
            }
            for (int i = children.size() - 1; i >= 0; i--) {
                List<String> childLine = new ArrayList<>(line);
                childLine.add(children.get(i).getParentMove().getNotation());
                nodes.push(children.get(i));
                lines.push(childLine);
            }
            if (new CompletePosition(node.getFen()).getActiveColor() == side.getColor()) {
                for (ScoresheetPosition child : children) {
                    String san = child.getParentMove().getNotation();
                    FenKeys key = FenKeys.moveKey(side.getColor(), node.getFen(), san);
                    if (seen.add(key)) {
                        items.add(new Item(key, line, node.getFen(), san));
                    }
                }
            }
        }
        return items;
    }

    private void rate(Item item, ReviewScheduler.Rating rating) {
        LocalDate today = LocalDate.now();
        try {
            cards.rate(item.key(), rating, today);
            StreakRecord streak = RepertoirePreferences.loadStreak(store);
            if (!today.equals(streak.lastDate())) {
                int current = today.minusDays(1).equals(streak.lastDate()) ? streak.current() + 1 : 1;
                RepertoirePreferences.saveStreak(store, new StreakRecord(current, Math.max(current, streak.longest()), today));
            }
        } catch (RepertoireSaveException | IOException e) {
            if (Log.isWarnEnabled()) {
                Log.warnWithCause("Ripasso non salvato", e);
            }
        }
        EventDispatcher.getInstance().queueNotification("TRAINING_ACTIVITY", today);
    }

    /** La carta seguente della sessione, o il riepilogo. */
    private void next() {
        session.card = session.queue.isEmpty() ? null : new CardState(session.queue.remove(0), session.number++, session.total);
        publish();
    }

    /** La sessione al trainer e la posizione sulla scacchiera. */
    private void publish() {
        trainer.setSession(session);
        if (session != null && session.card != null) {
            CardState card = session.card;
            List<String> moves = card.getMoves();
            int count = card.isRevealed() ? card.index : moves.size() - 1;
            CompletePosition position = new CompletePosition(repertoireService.loadIndex(trainer.getRepertoire())
                    .getScoresheet().getRootPosition().getFen());
            Move last = null;
            Move answer = null;
            try {
                for (int i = 0; i < moves.size(); i++) {
                    Move move = Resolver.getMoveFromNotation(position, moves.get(i));
                    if (i == count) {
                        answer = move;
                        break;
                    }
                    Resolver.executeMove(position, move);
                    last = move;
                }
            } catch (IllegalNotationException e) {
                throw new IllegalStateException(e);
            }
            int[][] arrows = card.hinted && !card.isRevealed() && answer != null
                    ? new int[][] {{answer.getFromSquare(), answer.getToSquare(), 0}} : null;
            board.setGameState(position, last == null ? null : new int[] {last.getFromSquare(), last.getToSquare()},
                    last, null, null, arrows);
            board.setOrientation(trainer.getRepertoire().getColor());
            board.firePendingChanges();
        }
        trainer.firePendingChanges();
    }

    /** La sessione: le carte da fare, la corrente, i conteggi. */
    private final class Session implements PracticeState, PracticeState.Summary {

        private final List<Item> queue;
        private final int total;
        private int number;
        private CardState card;
        private int done;
        private int correct;

        Session(List<Item> queue) {
            this.queue = new ArrayList<>(queue);
            this.total = queue.size();
        }

        @Override
        public Kind getKind() {
            return card != null ? Kind.SESSION : Kind.SUMMARY;
        }

        @Override
        public Summary getSummary() {
            return card != null ? null : this;
        }

        @Override
        public Card getCard() {
            return card;
        }

        @Override
        public int getCount() {
            LocalDate today = LocalDate.now();
            int count = 0;
            for (Item item : items(trainer.getRepertoire())) {
                if (!today.equals(cards.entry(item.key()).card().lastReview())) {
                    count++;
                }
            }
            return count;
        }

        @Override
        public int getDone() {
            return done;
        }

        @Override
        public int getCorrect() {
            return correct;
        }
    }

    /** Una carta della sessione: la mossa attesa, lo stato della risposta e la mossa mostrata. */
    private static final class CardState implements PracticeState.Card {

        private final Item item;
        private final int number;
        private final int total;
        private PracticeState.Status status = PracticeState.Status.WAITING;
        private boolean hinted;
        private boolean wrong;
        private int index;

        CardState(Item item, int number, int total) {
            this.item = item;
            this.number = number;
            this.total = total;
        }

        @Override
        public PracticeState.Status getStatus() {
            return status;
        }

        @Override
        public boolean isRevealed() {
            return status == PracticeState.Status.PAUSED;
        }

        @Override
        public int getIndex() {
            return index;
        }

        @Override
        public boolean canGoForward() {
            return index < getMoves().size();
        }

        @Override
        public List<String> getMoves() {
            List<String> moves = new ArrayList<>(item.line());
            moves.add(item.san());
            return moves;
        }

        @Override
        public String getFen() {
            return item.fen();
        }

        @Override
        public int getNumber() {
            return number;
        }

        @Override
        public int getTotal() {
            return total;
        }

        @Override
        public boolean isWrong() {
            return wrong || hinted;
        }
    }
}
