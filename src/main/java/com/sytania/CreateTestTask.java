/*
 * Event that asks the test controller to refresh its state and build a PlayerConfig, returning
 * null when the test cannot start.
 */
package com.sytania;

public final class CreateTestTask extends SimpleEvent {
  @Inject private RepertoireTestController testController;

  /**
   * Builds the player configuration for the test, or {@code null} when it
   * cannot start.
   */
  public PlayerConfig buildTest() {
    return testController.buildExercise();
  }

  @Override
  public Object execute() throws Exception {
    return buildTest();
  }
}
