/*
 * Event whose execute resets the RepertoireService state and returns null.
 */
package com.sytania;

public final class ResetTestTask extends SimpleEvent<Void> {
  @Inject private RepertoireService repertoireService;

  // Resets the repertoire service state.
  public Void resetState() {
    repertoireService.reset();
    return null;
  }

  @Override
  public Void execute() {
    return resetState();
  }
}
