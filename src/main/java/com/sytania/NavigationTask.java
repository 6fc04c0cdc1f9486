/*
 * Event describing one navigation step over the repertoire board. Its factory methods fix which
 * fields each kind uses, and execute sends the kind to the matching RepertoireService call,
 * returning null.
 */
package com.sytania;

import it.ghero.commons.Validate;

import java.util.List;

/**
 * Board navigation through the repertoire.
 */
public final class NavigationTask extends SimpleEvent<Void> {
  public enum NavigationKind { BACK, FORWARD, PLY, LINE, BUILD_LINE, TOGGLE_OPPONENT_MOVES }

  @Inject private RepertoireService service;
  private final NavigationKind kind;
  /**
   * Used only by PLY; zero for every other kind.
   */
  private final int ply;
  /**
   * Used only by LINE and BUILD_LINE; null for every other kind.
   */
  private final List<String> line;

  private NavigationTask(NavigationKind kind, int ply, List<String> line) {
    this.kind = kind;
    this.ply = ply;
    this.line = line;
  }

  public static NavigationTask of(NavigationKind kind) {
    // Kinds that need a ply or a line must use their own factory, so this one accepts only BACK,
    // FORWARD and TOGGLE_OPPONENT_MOVES.
    Validate.isTrue(kind != NavigationKind.PLY && kind != NavigationKind.LINE && kind != NavigationKind.BUILD_LINE);
    return new NavigationTask(kind, 0, null);
  }

  public static NavigationTask ofPly(int ply) {
    return new NavigationTask(NavigationKind.PLY, ply, null);
  }

  public static NavigationTask ofLine(List<String> line) {
    Validate.notNull(line);
    // List.copyOf fixes the line at creation and rejects null moves.
    return new NavigationTask(NavigationKind.LINE, 0, List.copyOf(line));
  }

  public static NavigationTask ofBuildLine(List<String> line) {
    Validate.notNull(line);
    return new NavigationTask(NavigationKind.BUILD_LINE, 0, List.copyOf(line));
  }

  public Void perform() {
    switch (kind) {
      case BACK -> service.goBack();
      case FORWARD -> service.goForward();
      case PLY -> service.goToPly(ply);
      case LINE -> service.navigateLine(line);
      case BUILD_LINE -> service.buildLine(line);
      case TOGGLE_OPPONENT_MOVES -> service.toggleOpponentMoves();
    }
    return null;
  }

  @Override
  protected String[] getParameters() {
    // Fields a kind does not use appear here as "0" and "null".
    return new String[]{ kind.name(), String.valueOf(ply), String.valueOf(line) };
  }
  @Override
  public Void execute() {
    return perform();
  }
}
