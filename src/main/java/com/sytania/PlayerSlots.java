/*
 * Sorts names into an ordered full list and four numbered human slots. It then answers which kinds
 * are present, which kind a name has and which name to pick for a kind. The predicate decides
 * which names go to human slots, and keeper is moved to the front of the full list.
 */
package com.sytania;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public final class PlayerSlots {

    private static final int HUMAN_SLOT = 2;

    public enum SlotKind {
        FULL, HUMAN
    }

    private final List<String> fullList;
    private final String[] humanSlots;

    public PlayerSlots(String[] names, Predicate<String> custom, String keeper) {
        fullList = new ArrayList<>();
        humanSlots = new String[4];
        for (String name : names) {
            if (custom.test(name)) {
                // A custom name goes to slot levelOf(name), which must be at most 4 to fit the
                // array. A level of 0 or less drops the name, and a later name with the same level
                // replaces the earlier one.
                int i = HumanLevels.levelOf(name);
                if (i > 0) {
                    humanSlots[i - 1] = name;
                }
                continue;
            }
            if (name.equals(keeper)) {
                // Example: names [x, k, y] with keeper k give [k, x, y].
                fullList.add(0, name);
            } else {
                fullList.add(name);
            }
        }
    }

    public List<SlotKind> kinds() {
        List<SlotKind> kinds = new ArrayList<>();
        if (!fullList.isEmpty()) {
            kinds.add(SlotKind.FULL);
        }
        if (!humanSlotNumbers().isEmpty()) {
            kinds.add(SlotKind.HUMAN);
        }
        return kinds;
    }

    public boolean hasAny() {
        return !kinds().isEmpty();
    }

    public SlotKind kindOf(String name) {
        if (fullList.contains(name)) {
            return SlotKind.FULL;
        }
        int i = HumanLevels.levelOf(name);
        // Only the level is checked, so any name whose level maps to a filled slot counts as
        // HUMAN.
        if (i > 0 && humanSlots[i - 1] != null) {
            return SlotKind.HUMAN;
        }
        return null;
    }

    public List<String> getFullList() {
        return fullList;
    }

    public List<Integer> humanSlotNumbers() {
        List<Integer> res = new ArrayList<>();
        for (int i = 0; i < humanSlots.length; i++) {
            if (humanSlots[i] != null) {
                res.add(i + 1);
            }
        }
        return res;
    }

    public int slotOf(String name) {
        // Returns 0 for names that are FULL or unknown.
        return kindOf(name) == SlotKind.HUMAN ? HumanLevels.levelOf(name) : 0;
    }

    public String nameFor(SlotKind kind) {
        if (kind == SlotKind.FULL) {
            return fullList.isEmpty() ? null : fullList.get(0);
        }
        // Example: filled slots [1, 3] pick slot 1; [2, 4] pick slot 2.
        List<Integer> slots = humanSlotNumbers();
        if (slots.isEmpty()) {
            return null;
        }
        // Prefer the default human slot when it is filled, else the lowest one.
        int pick = slots.contains(HUMAN_SLOT) ? HUMAN_SLOT : slots.get(0);
        return humanSlots[pick - 1];
    }

    public String nameAt(int slot) {
        if (slot < 1 || slot > humanSlots.length) {
            return null;
        }
        return humanSlots[slot - 1];
    }
}
