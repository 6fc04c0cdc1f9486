/*
 * Event that asks RepertoireService whether the repertoire is ready. execute returns that Boolean,
 * a RepertoireSaveException propagates, and getParameters reports an empty array.
 */
package com.sytania;

public final class CheckReadyTask extends ErrorAwareEvent<Boolean, RepertoireSaveException> {
  @Inject private RepertoireService repertoireService;

  /**
   * Whether the repertoire is ready.
   *
   * @throws RepertoireSaveException when the readiness cannot be determined
   */
  public Boolean checkReady() throws RepertoireSaveException {
    return repertoireService.isReady();
  }

  @Override
  protected String[] getParameters() {
    return new String[0];
  }
  @Override
  public Boolean execute() throws RepertoireSaveException {
    return checkReady();
  }
}
