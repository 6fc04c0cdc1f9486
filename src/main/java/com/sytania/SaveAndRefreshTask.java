/*
 * Event that stores the book settings for a side and then refreshes the repertoire.
 */
package com.sytania;

/**
 * Saves the book settings for a side and refreshes the repertoire.
 */
public final class SaveAndRefreshTask extends ErrorAwareEvent<Void, RepertoireSaveException> {
  @Inject private BookSelector bookSelector;
  @Inject private RepertoireService repertoireService;
  private final Side book;
  private final RepertoireConfig options;

  public SaveAndRefreshTask(Side book, RepertoireConfig options) {
    this.book = book;
    this.options = options;
  }

  public Void saveAndRefresh() throws RepertoireSaveException {
    bookSelector.saveBook(book, options);
    // Runs only after saveBook returns; a RepertoireSaveException thrown by saveBook skips the
    // refresh.
    repertoireService.refresh();
    return null;
  }

  @Override
  protected String[] getParameters() {
    // The side must be non-null here, or getName throws.
    return new String[]{ book.getName(), String.valueOf(options) };
  }
  @Override
  public Void execute() throws RepertoireSaveException {
    return saveAndRefresh();
  }
}
