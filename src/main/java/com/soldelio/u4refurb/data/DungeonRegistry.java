/*
 * Holds a fixed, ordered list of dungeon entrances, each giving a name, its DNG file, an overworld
 * coordinate and three flags. Entries can be looked up by exact coordinate or by a
 * case-insensitive name fragment.
 */
package com.soldelio.u4refurb.data;

import java.util.List;
import java.util.Locale;

/**
 * Known dungeon entrances: their data file and overworld position.
 */
public final class DungeonRegistry {

    public record DungeonInfo(String name, String dngFile, int worldX, int worldY,
            boolean orbStr, boolean orbDex, boolean orbInt) {}

    public static final List<DungeonInfo> ALL = List.of(
            new DungeonInfo("Deceit", "DECEIT.DNG", 240, 73, false, false, true),
            new DungeonInfo("Despise", "DESPISE.DNG", 91, 67, false, true, false),
            new DungeonInfo("Destard", "DESTARD.DNG", 72, 168, true, false, false),
            new DungeonInfo("Wrong", "WRONG.DNG", 126, 20, false, true, true),
            new DungeonInfo("Covetous", "COVETOUS.DNG", 156, 27, true, true, false),
            new DungeonInfo("Shame", "SHAME.DNG", 58, 102, true, false, true),
            new DungeonInfo("Hythloth", "HYTHLOTH.DNG", 239, 240, true, true, true),
            new DungeonInfo("Abyss", "ABYSS.DNG", 233, 233, false, false, false)
    );

    private DungeonRegistry() {}

    /**
     * Returns the first entry whose coordinate equals (x, y) exactly, or null when no entrance is
     * there.
     */
    public static DungeonInfo atWorldPos(int x, int y) {
        for (DungeonInfo d : ALL) {
            if (d.worldX() == x && d.worldY() == y) return d;
        }
        return null;
    }

    public static DungeonInfo byName(String name) {
        String wanted = name.toLowerCase(Locale.ROOT);
        for (DungeonInfo d : ALL) {
            // This is a substring match in list order, so a shared fragment returns the earliest
            // entry: "de" gives Deceit before Despise or Destard. A null name throws at
            // toLowerCase.
            if (d.name().toLowerCase(Locale.ROOT).contains(wanted)) return d;
        }
        return null;
    }
}
