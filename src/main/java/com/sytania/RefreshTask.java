/*
 * Event whose execute refreshes the RepertoireService and returns null.
 */
package com.sytania;

public final class RefreshTask extends SimpleEvent<Void> {
  @Inject private RepertoireService repertoireService;

  public Void refresh() {
    repertoireService.refresh();
    return null;
  }

  @Override
  public Void execute() {
    return refresh();
  }
}
