/*
 * Event that reloads the repertoire through RepertoireService. execute delegates to
 * reloadRepertoire, which lets an IOException propagate and otherwise returns null.
 */
package com.sytania;

import java.io.IOException;

public final class ReloadRepertoireTask extends ErrorAwareEvent<Void, IOException> {
  @Inject private RepertoireService repertoireService;

  /**
   * Reloads the repertoire.
   *
   * @throws IOException when the repertoire cannot be read
   */
  public Void reloadRepertoire() throws IOException {
    repertoireService.reload();
    return null;
  }

  @Override
  public Void execute() throws IOException {
    return reloadRepertoire();
  }
}
