/*
 * Event that asks the practice controller to check a key, returns its Boolean answer, and reports
 * the key as its only parameter.
 */
package com.sytania;

/**
 * Checks a key with the practice controller.
 */
public final class CheckKeyTask extends SimpleEvent<Boolean> {
  @Inject private PracticeController controller;
  private final String key;

  public CheckKeyTask(String key) {
    this.key = key;
  }

  public Boolean checkKey() {
    return controller.checkKey(key);
  }

  @Override
  protected String[] getParameters() {
    return new String[]{ key };
  }
  @Override
  public Boolean execute() {
    return checkKey();
  }
}
