/*
 * Holds one immutable opening entry: a key, a label, a level and a list of tags. The
 * three-argument constructor builds an entry with no tags.
 */
package com.sytania;

import java.util.List;

public final class OpeningEntry {

    private final String key;

    private final String label;

    private final int level;

    private final List<String> tags;

    public OpeningEntry(String key, String label, int level) {
        this(key, label, level, List.of());
    }

    public OpeningEntry(String key, String label, int level, List<String> tags) {
        this.key = key;
        this.label = label;
        this.level = level;
        // Copied into an unmodifiable list, so getTags can hand it out directly. A null list or
        // null tag is rejected.
        this.tags = List.copyOf(tags);
    }

    public String getKey() {
        return key;
    }

    public String getLabel() {
        return label;
    }

    public int getLevel() {
        return level;
    }

    public List<String> getTags() {
        return tags;
    }

}
