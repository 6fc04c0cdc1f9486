/*
 * Reads the book of a side's repertoire, an opening tree or the Lichess explorer (whose answers
 * ExplorerSource keeps in memory), and computes the coverage of the repertoire: the opponent's
 * replies that the book plays at least as often as the coverage asks and that the repertoire
 * neither answers nor excludes.
 */
package com.sytania;

import it.chesslab.chessboard.CompletePosition;
import it.chesslab.openingtree.OpeningMove;
import it.chesslab.openingtree.OpeningNode;
import it.chesslab.openingtree.OpeningTreeException;
import it.chesslab.scoresheet.Scoresheet;
import it.chesslab.scoresheet.ScoresheetPosition;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Libro e copertura dei repertori.
 */
public final class AnalysisCache {

    /** Il nome di libro che indica l'explorer di Lichess. */
    public static final String EXPLORER_BOOK = "lichess";

    /**
     * Una risposta dell'avversario non preparata.
     *
     * @param line le mosse dalla radice alla posizione
     * @param move la risposta (SAN)
     * @param share la quota delle partite del libro con la risposta (0..100)
     */
    public record Annotation(List<String> line, String move, double share) {
    }

    @Inject
    private OpeningTree2 trees;

    @Inject
    private RepertoireService repertoire;

    private final ExplorerSource explorer = new ExplorerSource();

    /** Se il libro è l'explorer di Lichess, le cui risposte restano in memoria. */
    public static boolean isCached(String book) {
        return EXPLORER_BOOK.equals(book);
    }

    /** Il nodo del libro per la posizione, {@code null} senza libro o senza partite. */
    public OpeningNode bookNode(RepertoireConfig config, CompletePosition position) throws OpeningTreeException {
        if (isCached(config.book())) {
            return explorer.fetchOpeningNode(position, config.filter());
        }
        String name = config.book() != null && trees.contains(config.book()) ? config.book() : trees.getDefaultName();
        return name == null ? null : trees.openBook(name).getOpeningNode(position);
    }

    /** Le risposte dell'avversario non preparate nel repertorio del lato, con il libro e la copertura dati. */
    public List<Annotation> coverageFor(Side side, RepertoireConfig config) throws OpeningTreeException {
        Scoresheet document;
        synchronized (repertoire) {
            document = repertoire.loadIndex(side).getScoresheet().getClone();
        }
        List<Annotation> gaps = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        ArrayDeque<ScoresheetPosition> nodes = new ArrayDeque<>();
        ArrayDeque<List<String>> lines = new ArrayDeque<>();
        nodes.add(document.getRootPosition());
        lines.add(List.of());
        while (!nodes.isEmpty()) {
            ScoresheetPosition node = nodes.poll();
            List<String> line = lines.poll();
            // A position reached again by transposition is looked at once, on its shortest line.
            if (!seen.add(FenKeys.key(node.getFen()))) {
                continue;
            }
            CompletePosition position = new CompletePosition(node.getFen());
            if (position.getActiveColor() != side.getColor()) {
                OpeningNode book = bookNode(config, position);
                if (book != null && book.getN() > 0) {
                    for (OpeningMove move : book.getMoves()) {
                        double share = move.getN() * 100.0 / book.getN();
                        // An excluded reply is a hidden child, so it is found here and needs nothing.
                        if (share >= config.coverage() && node.getChildByNotation(move.getNotation()) == null) {
                            gaps.add(new Annotation(line, move.getNotation(), share));
                        }
                    }
                }
            }
            for (ScoresheetPosition child : node.getChildren()) {
                if (!ScoresheetIndex.isPlaceholder(child.getParentMove()) && !ScoresheetIndex.isMarked(child.getParentMove())) {
                    List<String> next = new ArrayList<>(line);
                    next.add(child.getParentMove().getNotation());
                    nodes.add(child);
                    lines.add(next);
                }
            }
        }
        return gaps;
    }
}
