/*
 * Returns the name currently selected in the practice controller each time get is called.
 */
package com.sytania;

/**
 * The name currently selected in the practice controller.
 */
public final class SelectedNameTask extends DescribedObject<String> {
  @Inject private PracticeController controller;

  public String getSelectedName() {
    return controller.getSelectedName();
  }

  @Override
  public String get() {
    return getSelectedName();
  }
}
