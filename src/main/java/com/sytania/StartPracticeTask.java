/*
 * Event that switches the session into practice mode, then starts practice of the given kind and
 * returns the controller's Boolean result.
 */
package com.sytania;

/**
 * Switches to practice mode and starts practice of the given kind.
 */
public final class StartPracticeTask extends SimpleEvent<Boolean> {
  @Inject private RepertoireService repertoireService;
  @Inject private PracticeController controller;
  private final PracticeState.Goal mode;

  public StartPracticeTask(PracticeState.Goal mode) {
    this.mode = mode;
  }

  /** Enters practice mode and starts the requested kind of practice. */
  public Boolean startPractice() {
    // The mode is switched first, and nothing here undoes it when start returns false.
    repertoireService.setMode(RepertoireTrainer.Mode.PRACTICE);
    return controller.start(mode);
  }

  @Override
  protected String[] getParameters() {
    return new String[]{ mode.name() };
  }
  @Override
  public Boolean execute() {
    return startPractice();
  }
}
