/*
 * Converts each exercise entry into OpeningStats through RepertoireService, keeping the order of
 * the list.
 */
package com.sytania;

import java.util.List;

/**
 * Builds {@link OpeningStats} for a batch of opening positions.
 */
public final class ConvertItemsTask extends DescribedObject<List<OpeningStats>> {
  @Inject private RepertoireService repertoireService;
  private final List<OpeningEntry> items;

  public ConvertItemsTask(List<OpeningEntry> items) {
    // List.copyOf takes a snapshot of the items and rejects a null list or null elements.
    this.items = List.copyOf(items);
  }

  public List<OpeningStats> convertItems() {
    return items.stream().map(repertoireService::convertEntry).toList();
  }

  @Override
  public List<OpeningStats> get() {
    return convertItems();
  }
}
