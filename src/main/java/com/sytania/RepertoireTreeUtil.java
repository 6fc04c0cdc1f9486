/*
 * Walks a parsed repertoire tree from its root position using an explicit stack. It either
 * collects the moves played by the repertoire side, or builds a PositionIndex that groups tree
 * nodes by the FenKeys.key of their FEN. The repertoire side is the value returned by getMaxPly,
 * compared against each position's active color. Hidden moves are never followed. Marked moves are
 * skipped by listSideMoves and by PositionIndex, but followed by collectSideMoves. PositionIndex
 * then answers queries by FEN, and it merges every node sharing a key so that lines meeting by
 * transposition are followed together.
 */
package com.sytania;

import it.chesslab.chessboard.CompletePosition;
import it.chesslab.scoresheet.ScoresheetMove;
import it.chesslab.scoresheet.ScoresheetPosition;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Tree-walking helpers over a parsed repertoire document.
 */
public final class RepertoireTreeUtil {
  private RepertoireTreeUtil() {
    // utility
  }

  /**
   * Lists the moves of the repertoire side, in depth-first order of the
   * source tree. Hidden and marked moves are skipped and not traversed.
   *
   * @param index parsed repertoire document
   */
  public static List<FenKeys> listSideMoves(ScoresheetIndex index) {
    // Compared below with each position's active color to decide whether the repertoire side is
    // the one to move.
    var sideColor = index.getMaxPly();
    // Insertion-ordered set, so a move whose key is reached twice is kept once, at the place it
    // was first met in the walk.
    var moves = new LinkedHashSet<FenKeys>();
    var stack = new ArrayDeque<ScoresheetPosition>();

    stack.push(index.getScoresheet().getRootPosition());
    while (!stack.isEmpty()) {
      var position = stack.pop();
      // The node's FEN is parsed only to learn which color is to move there.
      var complete = new CompletePosition(position.getFen());
      var sideToMove = complete.getActiveColor() == sideColor;
      var children = position.getChildren();

      if (sideToMove) {
        for (var child : children) {
          var move = child.getParentMove();
          if (!ScoresheetIndex.isPlaceholder(move) && !ScoresheetIndex.isMarked(move)) {
            moves.add(FenKeys.moveKey(sideColor, position.getFen(), move.getNotation()));
          }
        }
      }

      // Children are pushed in reverse so the first child is popped first, giving a pre-order walk
      // in source order; an excluded child drops its whole subtree.
      for (int i = children.length - 1; i >= 0; i--) {
        var child = children[i];
        var move = child.getParentMove();
        if (!ScoresheetIndex.isPlaceholder(move) && !ScoresheetIndex.isMarked(move)) {
          stack.push(child);
        }
      }
    }

    return new ArrayList<>(moves);
  }

  /**
   * Like listSideMoves, but only hidden moves are excluded, so marked moves and their subtrees are
   * included. Children are pushed in forward order, so siblings are visited last-first, and the
   * set itself is returned rather than a list.
   */
  public static Set<FenKeys> collectSideMoves(ScoresheetIndex index) {
    var sideColor = index.getMaxPly();
    var moves = new LinkedHashSet<FenKeys>();
    var stack = new ArrayDeque<ScoresheetPosition>();

    stack.push(index.getScoresheet().getRootPosition());
    while (!stack.isEmpty()) {
      var position = stack.pop();
      var complete = new CompletePosition(position.getFen());
      var sideToMove = complete.getActiveColor() == sideColor;

      for (var child : position.getChildren()) {
        var move = child.getParentMove();
        if (!ScoresheetIndex.isPlaceholder(move)) {
          if (sideToMove) {
            moves.add(FenKeys.moveKey(sideColor, position.getFen(), move.getNotation()));
          }
          // Pushed whether or not the repertoire side moved here, so the walk also descends
          // through opponent moves.
          stack.push(child);
        }
      }
    }
    return moves;
  }

  /**
   * Builds a position-keyed index of the current document, following only
   * included moves.
   */
  public static PositionIndex buildPositionIndex(ScoresheetIndex index) {
    var positionsByFen = new HashMap<String, List<ScoresheetPosition>>();
    var stack = new ArrayDeque<ScoresheetPosition>();
    stack.push(index.getScoresheet().getRootPosition());

    while (!stack.isEmpty()) {
      var node = stack.pop();
      // Nodes reached by different move orders but sharing a key end up in the same list.
      positionsByFen.computeIfAbsent(FenKeys.key(node.getFen()), key -> new ArrayList<>()).add(node);
      var children = node.getChildren();
      // Reverse push keeps source order for the depth-first walk, and excluded children are never
      // indexed.
      for (int i = children.length - 1; i >= 0; i--) {
        if (isIncludedMove(children[i].getParentMove())) {
          stack.push(children[i]);
        }
      }
    }
    // The root kept here is where findMovePath starts its search.
    return new PositionIndex(index.getMaxPly(), positionsByFen, index.getScoresheet().getRootPosition());
  }

  private static boolean isIncludedMove(ScoresheetMove move) {
    return !ScoresheetIndex.isPlaceholder(move) && !ScoresheetIndex.isMarked(move);
  }

  /**
   * FEN-keyed view of the repertoire tree.
   */
  public static final class PositionIndex {
    private final int maxPly;
    /**
     * Every node reached through included moves, grouped by key; it is filled once by
     * buildPositionIndex and not changed afterwards.
     */
    private final Map<String, List<ScoresheetPosition>> positionsByFen;
    private final ScoresheetPosition rootPosition;

    private PositionIndex(int maxPly, Map<String, List<ScoresheetPosition>> positionsByFen,
        ScoresheetPosition rootPosition) {
      this.maxPly = maxPly;
      this.positionsByFen = positionsByFen;
      this.rootPosition = rootPosition;
    }

    /**
     * Depth-first over keys rather than nodes: each key expands all nodes sharing it, so
     * transpositions are followed. An unknown start key yields an empty set.
     */
    public Set<FenKeys> collectMovesFrom(String startFen) {
      var moves = new LinkedHashSet<FenKeys>();
      var visited = new HashSet<String>();
      var pending = new ArrayDeque<String>();
      pending.push(FenKeys.key(startFen));

      while (!pending.isEmpty()) {
        var currentFen = pending.pop();
        // The visited set stops a key from being expanded twice, which also ends loops where a
        // line returns to an earlier position.
        if (!visited.add(currentFen)) {
          continue;
        }
        for (var node : positionsByFen.getOrDefault(currentFen, List.of())) {
          var sideToMove = new CompletePosition(node.getFen()).getActiveColor() == maxPly;
          for (var child : node.getChildren()) {
            var move = child.getParentMove();
            if (!isIncludedMove(move)) {
              continue;
            }
            if (sideToMove) {
              moves.add(FenKeys.moveKey(maxPly, node.getFen(), move.getNotation()));
            }
            pending.push(FenKeys.key(child.getFen()));
          }
        }
      }
      return moves;
    }

    /**
     * Finds the included moves that lead from the root to a position whose FEN matches the given one.
     *
     * @return list of move notations in root order, or {@code null} when the position is not in the tree
     */
    public List<String> findMovePath(String fen) {
      // Breadth-first search from the root, so the first match found has the fewest moves. When
      // the target is the root itself, the result is an empty immutable list.
      var targetFen = FenKeys.key(fen);
      // A key absent from the index was never reached through included moves, so the search is
      // skipped.
      if (!positionsByFen.containsKey(targetFen)) {
        return null;
      }
      var queue = new ArrayDeque<ScoresheetPosition>();
      // This queue runs in step with the node queue: each pair of polls gives a node and the
      // notations leading to it.
      var paths = new ArrayDeque<List<String>>();
      var visited = new HashSet<String>();
      queue.add(rootPosition);
      paths.add(List.of());
      while (!queue.isEmpty()) {
        var node = queue.poll();
        var path = paths.poll();
        if (FenKeys.key(node.getFen()).equals(targetFen)) {
          return path;
        }
        // The target test runs before the visited test, so a target reached again is still
        // returned; other repeated keys are not expanded.
        if (!visited.add(FenKeys.key(node.getFen()))) {
          continue;
        }
        for (var child : node.getChildren()) {
          if (!isIncludedMove(child.getParentMove())) {
            continue;
          }
          // Each child gets its own copy so that sibling paths never share a list.
          var nextPath = new ArrayList<>(path);
          nextPath.add(child.getParentMove().getNotation());
          queue.add(child);
          paths.add(nextPath);
        }
      }
      return null;
    }

    public boolean containsFen(String fen) {
      return positionsByFen.containsKey(FenKeys.key(fen));
    }

    /**
     * Collects the notations of included moves from every node with this key, keeping the first
     * occurrence of each; an unknown FEN gives an empty list.
     */
    public List<String> nextMoves(String fen) {
      var moves = new LinkedHashSet<String>();
      for (var node : positionsByFen.getOrDefault(FenKeys.key(fen), List.of())) {
        for (var child : node.getChildren()) {
          if (isIncludedMove(child.getParentMove())) {
            moves.add(child.getParentMove().getNotation());
          }
        }
      }
      return new ArrayList<>(moves);
    }

    /**
     * Returns every FEN reachable from the given position through the included
     * moves, including the position itself. Hidden and marked moves are not
     * traversed.
     */
    public Set<String> reachableFens(String fen) {
      var visited = new HashSet<String>();
      var pending = new ArrayDeque<String>();
      var startFen = FenKeys.key(fen);
      // An unknown start returns the still-empty visited set rather than a set holding the start
      // key.
      if (!positionsByFen.containsKey(startFen)) {
        return visited;
      }
      pending.push(startFen);
      while (!pending.isEmpty()) {
        var currentFen = pending.pop();
        if (!visited.add(currentFen)) {
          continue;
        }
        for (var node : positionsByFen.getOrDefault(currentFen, List.of())) {
          for (var child : node.getChildren()) {
            if (!isIncludedMove(child.getParentMove())) {
              continue;
            }
            pending.push(FenKeys.key(child.getFen()));
          }
        }
      }
      return visited;
    }
  }
}
