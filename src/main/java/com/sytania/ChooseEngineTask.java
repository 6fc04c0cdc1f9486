/*
 * Event that passes an engine index to the test controller and reports that index as its
 * parameter.
 */
package com.sytania;

public final class ChooseEngineTask extends SimpleEvent<Void> {
  @Inject private RepertoireTestController testController;
  private final int engineIndex;

  public ChooseEngineTask(int engineIndex) {
    this.engineIndex = engineIndex;
  }

  // Saves the chosen engine and recomputes the start state.
  public Void chooseEngine() {
    // Any index is forwarded; the controller skips saving one out of range but still refreshes the
    // state.
    testController.selectEngine(engineIndex);
    return null;
  }

  @Override
  protected String[] getParameters() {
    return new String[]{ String.valueOf(engineIndex) };
  }
  @Override
  public Void execute() {
    return chooseEngine();
  }
}
