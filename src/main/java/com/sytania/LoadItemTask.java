/*
 * Event that loads a repertoire item by name, with or without transpositions, and returns it.
 */
package com.sytania;

public final class LoadItemTask extends SimpleEvent<RepertoireService.Item> {
  @Inject private RepertoireService repertoireService;
  private final String name;
  private final boolean transpositions;

  public LoadItemTask(String name, boolean transpositions) {
    this.name = name;
    this.transpositions = transpositions;
  }

  public RepertoireService.Item loadItem() {
    return repertoireService.loadItem(name, transpositions);
  }

  @Override
  protected String[] getParameters() {
    // Only the name is reported; the transpositions flag is not.
    return new String[]{ name };
  }
  @Override
  public RepertoireService.Item execute() {
    return loadItem();
  }
}
