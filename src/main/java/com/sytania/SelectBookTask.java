/*
 * Event that selects a repertoire side through RepertoireService and returns null.
 */
package com.sytania;

public final class SelectBookTask extends SimpleEvent<Void> {
  @Inject private RepertoireService repertoireService;
  private final Side book;

  public SelectBookTask(Side book) {
    this.book = book;
  }

  /** Selects the repertoire side. */
  public Void selectBook() {
    repertoireService.selectBook(book);
    return null;
  }

  @Override
  protected String[] getParameters() {
    // A null side makes getName throw when the parameters are requested.
    return new String[]{ book.getName() };
  }
  @Override
  public Void execute() {
    return selectBook();
  }
}
