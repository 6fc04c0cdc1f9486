/*
 * Event that sets the session mode through RepertoireService and reports the mode's enum name as
 * its parameter.
 */
package com.sytania;

public final class SetModeTask extends SimpleEvent {
  @Inject private RepertoireService repertoireService;
  private final RepertoireSession.Mode mode;

  public SetModeTask(RepertoireSession.Mode mode) {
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
  public Object execute() throws Exception {
    return setMode();
  }
}
