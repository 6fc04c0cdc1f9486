/*
 * Event that applies practice settings to the practice controller, letting a
 * RepertoireSaveException propagate. getParameters uses String.valueOf, so null settings show as
 * "null".
 */
package com.sytania;

public final class ApplyOptionTask extends ErrorAwareEvent<Void, RepertoireSaveException> {
  @Inject private PracticeController controller;
  private final PracticeSettings option;

  public ApplyOptionTask(PracticeSettings option) {
    this.option = option;
  }

  /** Applies the practice settings to the practice controller. */
  public Void applyOption() throws RepertoireSaveException {
    controller.applyPracticeSettings(option);
    return null;
  }

  @Override
  protected String[] getParameters() {
    return new String[]{ String.valueOf(option) };
  }
  @Override
  public Void execute() throws RepertoireSaveException {
    return applyOption();
  }
}
