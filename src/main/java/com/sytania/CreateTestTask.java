/*
 * Event that asks the test controller to refresh its state and build a PlayerConfig, returning
 * null when the test cannot start.
 */
package com.sytania;

public final class CreateTestTask extends SimpleEvent<GameInfo> {
  @Inject private RepertoireTestController testController;

  /**
   * Builds the player configuration for the test, or {@code null} when it
   * cannot start.
   */
  public GameInfo buildTest() {
    return testController.buildExercise();
  }

  @Override
  public GameInfo execute() {
    return buildTest();
  }
}
