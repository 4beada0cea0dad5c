package com.soldelio.u4refurb.data;

import com.soldelio.u4refurb.world.Virtue;

/**
 * The 8 shrines of Britannia and their world-map coordinates.
 */
public final class Shrines {

    /** One shrine: its virtue and its world-map tile. */
    public record Shrine(Virtue virtue, int worldX, int worldY) {
        public String name() { return "Shrine of " + virtue.displayName; }
    }

    /** All shrines; Spirituality has no world-map position (-1, -1). */
    public static final Shrine[] ALL = {
            new Shrine(Virtue.HONESTY,       233,  66),
            new Shrine(Virtue.COMPASSION,    128,  92),
            new Shrine(Virtue.VALOR,          36, 229),
            new Shrine(Virtue.JUSTICE,        73,  11),
            new Shrine(Virtue.SACRIFICE,     205,  45),
            new Shrine(Virtue.HONOR,          81, 207),
            new Shrine(Virtue.SPIRITUALITY,   -1,  -1),
            new Shrine(Virtue.HUMILITY,      231, 216),
    };

    private Shrines() {}

    /** The shrine whose world tile is at (x,y), or null. */
    public static Shrine atWorldPos(int x, int y) {
        // Spirituality's (-1, -1) never equals a map tile, so it is never found by position.
        for (Shrine s : ALL) if (s.worldX() == x && s.worldY() == y) return s;
        return null;
    }

    /** The shrine for a virtue, or null. */
    public static Shrine byVirtue(Virtue v) {
        for (Shrine s : ALL) if (s.virtue() == v) return s;
        return null;
    }

    /** Lookup by virtue name via {@link Virtue#byPrefix}. */
    public static Shrine byName(String name) {
        // A name that matches no virtue gives null.
        Virtue v = Virtue.byPrefix(name);
        return v != null ? byVirtue(v) : null;
    }
}
