/*
 * Event that sets the session mode through RepertoireService and reports the mode's enum name as
 * its parameter.
 */
package com.sytania;

public final class SetModeTask extends SimpleEvent<Void> {
  @Inject private RepertoireService repertoireService;
  private final RepertoireTrainer.Mode mode;

  public SetModeTask(RepertoireTrainer.Mode mode) {
    this.mode = mode;
  }

  public Void setMode() {
    repertoireService.setMode(mode);
    return null;
  }

  @Override
  protected String[] getParameters() {
    return new String[]{ mode.name() };
  }
  @Override
  public Void execute() {
    return setMode();
  }
}
