/*
 * Event that stores a list of moves into the repertoire of one side through RepertoireService,
 * returning null.
 */
package com.sytania;

import java.util.List;

/**
 * Stores a line of moves into the repertoire of a side.
 */
public final class StoreLineTask extends SimpleEvent<Void> {
  @Inject private RepertoireService repertoireService;
  private final Side book;
  private final List<String> moves;

  public StoreLineTask(Side book, List<String> moves) {
    this.book = book;
    // The list is kept as given, not copied.
    this.moves = moves;
  }

  /**
   * Stores the line of moves for the side.
   */
  public Void storeLine() {
    repertoireService.storeLine(book, moves);
    return null;
  }

  @Override
  protected String[] getParameters() {
    // A null side is reported as a null parameter instead of throwing.
    return new String[]{ book != null ? book.getName() : null, String.valueOf(moves) };
  }
  @Override
  public Void execute() {
    return storeLine();
  }
}
