/*
 * Remembers which 64-bit position hashes have been seen, with add reporting whether a value is
 * new. Values live in a power-of-two long array scanned linearly from a mixed start slot. An array
 * value of 0 means an empty slot, so the value 0 itself is tracked by zeroSeen and never counted
 * in size.
 */
package com.sytania;

/**
 * Insieme di hash di posizione a 64 bit, con open addressing e probing lineare.
 * Uno 0 nell'array indica uno slot vuoto: l'hash 0 non può figurare nell'array e
 * si registra con un flag dedicato.
 */
final class PositionHashSet
{
    private long[] slots = new long[1 << 16];
    private int size;
    private boolean zeroSeen;

    /**
     * Inserisce l'hash, restituendo true se non era già presente.
     */
    boolean add(long hashLow)
    {
        if (hashLow == 0) {
            boolean fresh = !zeroSeen;
            zeroSeen = true;
            return fresh;
        }

        // The table doubles before it would pass half full: at 65,536 slots the 32,769th nonzero
        // insert triggers it. This keeps probe runs short and guarantees that every scan ends at
        // an empty slot.
        if ((size + 1) * 2 > slots.length)
            rehash();

        int mask = slots.length - 1;
        int slot = hash(hashLow) & mask;

        while (slots[slot] != 0) {
            if (slots[slot] == hashLow)
                return false;

            slot = (slot + 1) & mask;
        }

        slots[slot] = hashLow;
        size++;

        return true;
    }

    private void rehash()
    {
        long[] oldSlots = slots;
        // The size is unchanged, and every stored value is placed again under the doubled mask.
        slots = new long[oldSlots.length * 2];

        int mask = slots.length - 1;

        for (long hashLow : oldSlots) {
            if (hashLow == 0)
                continue;

            int slot = hash(hashLow) & mask;

            while (slots[slot] != 0)
                slot = (slot + 1) & mask;

            slots[slot] = hashLow;
        }
    }

    // Mescola i bit col moltiplicatore aureo prima di applicare la maschera.
    private static int hash(long hashLow)
    {
        long h = hashLow * 0x9E3779B97F4A7C15L;

        return (int)(h ^ (h >>> 32));
    }
}
