/*
 * Holds a fixed table of settlements and three lookups over it: an exact world-tile match, a
 * case-insensitive substring match on name, and a derived upper floor for Castle Britannia. Each
 * lookup scans the list in order and returns the first hit or null, so list order settles ties.
 */
package com.soldelio.u4refurb.data;

import java.util.List;
import java.util.Locale;

/**
 * All 16 settlements with their world-map coordinates and data files.
 */
public final class Settlements {

    /**
     * List.of makes this immutable. Order matters to byName: "brit" matches "Castle Britannia"
     * before "Britain".
     */
    public static final List<Settlement> ALL = List.of(
            new Settlement("Castle Britannia", "LCB_1.ULT", "LCB.TLK",   86, 107, 15, 30),
            new Settlement("The Lycaeum",      "LYCAEUM.ULT","LYCAEUM.TLK", 218, 107, 15, 30),
            new Settlement("Empath Abbey",     "EMPATH.ULT", "EMPATH.TLK",   28, 50,  15, 30),
            new Settlement("Serpents Hold",    "SERPENT.ULT","SERPENT.TLK", 146, 241, 15, 30),
            new Settlement("Moonglow",       "MOONGLOW.ULT","MOONGLOW.TLK", 232, 135, 1, 15),
            new Settlement("Britain",        "BRITAIN.ULT", "BRITAIN.TLK",  82, 106, 1, 15),
            new Settlement("Jhelom",         "JHELOM.ULT",  "JHELOM.TLK",   36, 222, 1, 15),
            new Settlement("Yew",            "YEW.ULT",     "YEW.TLK",      58, 43,  1, 15),
            new Settlement("Minoc",          "MINOC.ULT",   "MINOC.TLK",    159, 20, 1, 15),
            new Settlement("Trinsic",        "TRINSIC.ULT", "TRINSIC.TLK",  106, 184, 1, 15),
            new Settlement("Skara Brae",     "SKARA.ULT",   "SKARA.TLK",    22, 128, 1, 15),
            new Settlement("Magincia",       "MAGINCIA.ULT","MAGINCIA.TLK", 187, 169, 1, 15),
            new Settlement("Paws",           "PAWS.ULT",    "PAWS.TLK",     98, 145, 1, 15),
            new Settlement("Buccaneers Den", "DEN.ULT",     "DEN.TLK",      136, 158, 1, 15),
            new Settlement("Vesper",         "VESPER.ULT",  "VESPER.TLK",   201, 59, 1, 15),
            new Settlement("Cove",           "COVE.ULT",    "COVE.TLK",     136, 90, 1, 15)
    );

    private Settlements() {}

    public static Settlement atWorldPos(int x, int y) {
        for (Settlement s : ALL) {
            // Both coordinates must match exactly; any tile not in the table gives null.
            if (s.worldX() == x && s.worldY() == y) return s;
        }
        return null;
    }

    /**
     * The upper floor of a two-floor settlement (only Castle Britannia), or
     * null if this settlement has no second floor.
     */
    public static Settlement upperFloor(Settlement s) {
        if (s != null && s.name().equals("Castle Britannia")) {
            // A new record is built on each call and is not in ALL, so atWorldPos and byName never
            // return it. It keeps the world position and dialogue file but swaps in the LCB_2.ULT
            // map with start cell (3,3).
            return new Settlement(s.name(), "LCB_2.ULT", s.tlkFile(),
                    s.worldX(), s.worldY(), 3, 3);
        }
        return null;
    }

    /** Reverse lookup by name (case-insensitive contains). */
    public static Settlement byName(String name) {
        // A null name throws here. An empty name is contained in every name, so it returns the
        // first entry, Castle Britannia.
        String wanted = name.toLowerCase(Locale.ROOT);
        for (Settlement s : ALL) {
            if (s.name().toLowerCase(Locale.ROOT).contains(wanted)) return s;
        }
        return null;
    }
}
