/*
 * Event that recomputes the Verifica start-readiness state in the test controller and returns
 * null.
 */
package com.sytania;

public final class StartTestTask extends SimpleEvent {
  @Inject private RepertoireTestController testController;

  /**
   * Recomputes the Verifica start-readiness state.
   */
  public Void startTest() {
    testController.refreshState();
    return null;
  }

  @Override
  public Object execute() throws Exception {
    return startTest();
  }
}
