/*
 * Event that opens a named repertoire with an optional force flag, or opens the default repertoire
 * when the name is null.
 */
package com.sytania;

/**
 * Opens a repertoire by name, or the default one when no name is given.
 */
public final class OpenRepertoireTask extends SimpleEvent<Void> {
  @Inject private RepertoireService repertoireService;
  private final String repertoireName;
  private final boolean force;

  public OpenRepertoireTask(String repertoireName) {
    // The one-argument form sets force to false.
    this(repertoireName, false);
  }

  public OpenRepertoireTask(String repertoireName, boolean force) {
    this.repertoireName = repertoireName;
    this.force = force;
  }

  /** Opens the requested repertoire, or the default one. */
  public Void openRepertoire() {
    // force is passed only on the named path, since openDefault takes no flag.
    if (repertoireName != null) {
      repertoireService.openRepertoire(repertoireName, force);
    } else {
      repertoireService.openDefault();
    }
    return null;
  }

  @Override
  protected String[] getParameters() {
    // String.valueOf turns a null name into the text "null" rather than failing.
    return new String[]{ String.valueOf(repertoireName), String.valueOf(force) };
  }
  @Override
  public Void execute() {
    return openRepertoire();
  }
}
