/*
 * Event that imports a set of files into the repertoire through RepertoireService and returns the
 * ImportResult; a RepertoireSaveException propagates.
 */
package com.sytania;

import java.io.File;
import java.util.Arrays;

/**
 * Imports the selected files into the repertoire.
 */
public final class FileImportTask extends ErrorAwareEvent<ImportResult, RepertoireSaveException> {
  @Inject private RepertoireService repertoireService;
  private final File[] files;

  public FileImportTask(File[] files) {
    // The array is cloned so that later changes to the caller's array do not alter the import.
    this.files = files.clone();
  }

  public ImportResult importFiles() throws RepertoireSaveException {
    return repertoireService.importFiles(files);
  }

  @Override
  protected String[] getParameters() {
    return new String[]{ Arrays.toString(files) };
  }
  @Override
  public ImportResult execute() throws RepertoireSaveException {
    return importFiles();
  }
}
