package com.soldelio.u4refurb.world;

/**
 * Exit destinations of the altar rooms, by principle mask and direction.
 * South (direction 2) always leads to Hythloth; this is checked at class load.
 */
public final class AltarExits {

    /**
     * Holds only static lookups and is never instantiated.
     */
    private AltarExits() {}

    /** @return the destination name for (principle mask, direction), or null
     *          if the mask isn't a single altar principle or the direction
     *          isn't in 0..3. */
    public static String destination(int principleMask, int dir) {
        int idx = principleIndex(principleMask);
        // Directions run 0..3, with 2 being South.
        if (idx < 0 || dir < 0 || dir > 3) return null;
        // The row is picked by principle index and the column by direction.
        return EXITS[idx][dir];
    }

    /** Whether this mask is one of the three single principles. */
    public static boolean isAltarPrinciple(int mask) {
        return principleIndex(mask) >= 0;
    }

    /** 0 for mask 1, 1 for mask 2, 2 for mask 4, -1 for anything else. */
    private static int principleIndex(int mask) {
        // Only the single-bit masks 1, 2 and 4 count. A combined mask such as 3 gives -1.
        return switch (mask) {
            case QuestItems.BV_TRUTH -> 0;
            case QuestItems.BV_LOVE -> 1;
            case QuestItems.BV_COURAGE -> 2;
            default -> -1;
        };
    }

    // [principleIndex][direction]; direction 2 is South.
    private static final String[][] EXITS = {
            {"Deceit", "Shame", "Hythloth", "Wrong"},
            {"Despise", "Wrong", "Hythloth", "Covetous"},
            {"Destard", "Covetous", "Hythloth", "Shame"},
    };

    static {
        // Fail fast, not at play time: "South is always Hythloth" is an
        // invariant worth verifying.
        for (String[] row : EXITS)
            if (!"Hythloth".equals(row[2]))
                throw new IllegalStateException("Altar-exit invariant broken: South must always be Hythloth");
    }
}
