/*
 * Computes coverage annotations for one side and its analysis settings through AnalysisCache. get
 * returns the resulting list, or null after logging a warning when the book cannot be read.
 */
package com.sytania;

import it.chesslab.openingtree.OpeningTreeException;

import java.util.List;

/**
 * Computes coverage estimates for a side; {@code null} when the book cannot be read.
 */
public final class CoverageTask extends DescribedObject<List<AnalysisCache.Annotation>> {
  @Inject private AnalysisCache openingTree;
  private final Side source;
  private final RepertoireConfig options;

  public CoverageTask(Side source, RepertoireConfig options) {
    this.source = source;
    this.options = options;
  }

  public List<AnalysisCache.Annotation> calculateCoverage() {
    try {
      // Only OpeningTreeException is caught here; any other exception passes to the caller.
      return openingTree.coverageFor(source, options);
    } catch (OpeningTreeException openingTreeException) {
      if (Log.isWarnEnabled()) {
        Log.warn("Stime della copertura non calcolate: libro non leggibile: " + openingTreeException);
      }
      return null;
    }
  }

  @Override
  public List<AnalysisCache.Annotation> get() {
    return calculateCoverage();
  }
}
