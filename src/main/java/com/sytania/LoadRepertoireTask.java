/*
 * Loads the named repertoire through RepertoireService when get is called, and returns its
 * LoadResult unchanged.
 */
package com.sytania;

/**
 * Loads a repertoire by name.
 */
public final class LoadRepertoireTask extends DescribedObject<RepertoireService.LoadResult> {
  @Inject private RepertoireService repertoireService;
  private final String repertoireName;

  /**
   * @param repertoireName name of the repertoire to load
   */
  public LoadRepertoireTask(String repertoireName) {
    this.repertoireName = repertoireName;
  }

  /**
   * Loads the repertoire.
   *
   * @return the load result
   */
  public RepertoireService.LoadResult loadRepertoire() {
    // The name is passed through as given, with no check here.
    return repertoireService.loadRepertoire(repertoireName);
  }

  @Override
  public RepertoireService.LoadResult get() {
    return loadRepertoire();
  }
}
