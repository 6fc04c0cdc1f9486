/*
 * Returns the position at the repertoire screen's cursor (FEN) from RepertoireService each time get
 * is called.
 */
package com.sytania;

/**
 * The position at the cursor of the open repertoire.
 */
public final class RepertoireNameTask extends DescribedObject<String> {
  @Inject private RepertoireService repertoireService;

  public String getRepertoireName() {
    return repertoireService.getFen();
  }

  @Override
  public String get() {
    return getRepertoireName();
  }
}
