/*
 * Event that hands a mode, book name and engine name to RepertoireService.applyMode when executed,
 * letting a RepertoireSaveException propagate.
 */
package com.sytania;

public final class ApplyPracticeTask extends ErrorAwareEvent<Void, RepertoireSaveException> {
  @Inject private RepertoireService repertoireService;
  private final RepertoireTrainer.Mode mode;
  private final String bookName;
  private final String engineName;

  public ApplyPracticeTask(RepertoireTrainer.Mode mode, String bookName, String engineName) {
    this.mode = mode;
    this.bookName = bookName;
    this.engineName = engineName;
  }

  /** Applies the mode with the given book and engine. */
  public Void applyMode() throws RepertoireSaveException {
    repertoireService.applyMode(mode, bookName, engineName);
    return null;
  }

  @Override
  protected String[] getParameters() {
    // Only the mode and the book name are reported; the engine name is left out.
    return new String[]{ mode.name(), bookName };
  }
  @Override
  public Void execute() throws RepertoireSaveException {
    return applyMode();
  }
}
