/*
 * Returns the practice controller's current list of exercise line options each time get is called.
 */
package com.sytania;

import java.util.List;

/**
 * The current list of exercise lines offered to the user.
 */
public final class LinesTask extends DescribedObject<List<Option>> {
  @Inject private PracticeController controller;

  public List<Option> getLines() {
    return controller.getOptions();
  }

  @Override
  public List<Option> get() {
    return getLines();
  }
}
