/*
 * Returns the open repertoire's display name from RepertoireService each time get is called.
 */
package com.sytania;

/**
 * The display name of the open repertoire.
 */
public final class RepertoireNameTask extends DescribedObject {
  @Inject private RepertoireService repertoireService;

  public String getRepertoireName() {
    return repertoireService.getRepertoireName();
  }

  @Override
  public Object get() {
    return getRepertoireName();
  }
}
