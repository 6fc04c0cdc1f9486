/*
 * Event whose execute refreshes the RepertoireService and returns null.
 */
package com.sytania;

public final class RefreshTask extends SimpleEvent {
  @Inject private RepertoireService repertoireService;

  public Void refresh() {
    repertoireService.refresh();
    return null;
  }

  @Override
  public Object execute() throws Exception {
    return refresh();
  }
}
