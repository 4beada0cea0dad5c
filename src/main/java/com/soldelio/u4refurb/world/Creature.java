/*
 * Defines the fixed set of monster types, each built from one row of positional stats and
 * behaviour flags. Three static lookups resolve a creature from outside data: byTile by map tile
 * number, byName by text and byMonsterId by numeric id. Each lookup scans or switches over the
 * constants and holds no state, so the enum is read-only after class loading.
 */
package com.soldelio.u4refurb.world;

 /**
 * The combat roster - the monster types the game spawns.  Each constant
 * carries a base HP, an experience reward, an encounter size, a tendency to
 * move, and flags that drive behaviour (poison on contact, ranged attack,
 * sea residence, etc.).
 */
public enum Creature {
    // name        tile  baseHP  exp  size  AI     swim? sail? flying? poison? noChest? ranged rFX  casts sleep? undead? resistSleep? teleports? good?
    PIRATE_SHIP  ("Pirate Ship", 128, 128,  16,  1, Move.PURSUE, false, true,  false, false, false, false, Fx.PLAIN,  false, false, false, false,  false, false),
    NIXIE        ("Nixie",       132,  64,   5, 12, Move.PURSUE, true,  false, false, false, false, true,  Fx.PLAIN,  false, false, false, false,  false, false),
    GIANT_SQUID  ("Giant Squid", 134,  96,   7,  4, Move.PURSUE, true,  false, false, true,  false, true,  Fx.PLAIN,  false, false, false, false,  false, true),
    SEA_SERPENT  ("Sea Serpent", 136, 128,   9,  4, Move.PURSUE, true,  false, false, false, false, true,  Fx.PLAIN,  false, false, false, false,  false, true),
    SEAHORSE     ("Seahorse",    138, 128,   9,  8, Move.WANDER, true,  false, false, false, false, true,  Fx.PLAIN,  true,  false, false, false,  false, true),
    WHIRLPOOL    ("Whirlpool",   140, 255,  16,  1, Move.WANDER, true,  false, false, false, true,  false, Fx.PLAIN,  false, false, false, false,  false, false),
    TWISTER      ("Twister",     142, 255,  16,  1, Move.WANDER, true,  false, true,  false, true,  false, Fx.PLAIN,  false, false, false, false,  false, false),
    RAT          ("Rat",         144,  48,   4, 12, Move.WANDER, false, false, false, false, false, false, Fx.PLAIN,  false, false, false, false,  false, true),
    BAT          ("Bat",         148,  48,   4, 12, Move.WANDER, false, false, true,  false, true,  false, Fx.PLAIN,  false, false, false, false,  false, true),
    GIANT_SPIDER ("Giant Spider",152,  64,   5,  6, Move.WANDER, false, false, false, true,  false, true,  Fx.POISON, false, false, false, false,  false, true),
    GHOST        ("Ghost",       156,  80,   6,  4, Move.PURSUE, false, false, false, false, false, false, Fx.PLAIN,  false, false, true,  true,   false, false),
    SLIME        ("Slime",       160,  48,   4, 15, Move.PURSUE, false, false, false, false, true,  false, Fx.PLAIN,  false, false, false, false,  false, true),
    TROLL        ("Troll",       164,  96,   7,  6, Move.PURSUE, false, false, false, false, false, true,  Fx.PLAIN,  false, false, false, false,  false, false),
    GREMLIN      ("Gremlin",     168,  48,   4, 15, Move.PURSUE, false, false, false, false, false, false, Fx.PLAIN,  false, false, false, false,  false, false),
    INSECT_SWARM ("Insect Swarm",180,  48,   4, 15, Move.WANDER, false, false, false, false, true,  false, Fx.PLAIN,  false, false, false, false,  false, true),
    MIMIC        ("Mimic",       172, 192,  13,  1, Move.STILL,  false, false, false, false, false, true,  Fx.POISON, false, false, false, false,  false, false),
    REAPER       ("Reaper",      176, 255,  16,  1, Move.STILL,  false, false, false, false, false, true,  Fx.PLAIN,  false, true,  false, false,  false, false),
    GAZER        ("Gazer",       184, 240,  16,  4, Move.PURSUE, false, false, false, false, false, true,  Fx.SLEEP,  false, false, false, false,  false, false),
    PHANTOM      ("Phantom",     188, 128,   9,  8, Move.PURSUE, false, false, false, false, false, false, Fx.PLAIN,  false, false, true,  true,   false, false),
    ORC          ("Orc",         192,  80,   6, 10, Move.PURSUE, false, false, false, false, false, false, Fx.PLAIN,  false, false, false, false,  false, false),
    SKELETON     ("Skeleton",    196,  48,   4, 12, Move.PURSUE, false, false, false, false, false, false, Fx.PLAIN,  false, false, true,  true,   false, false),
    ROGUE        ("Rogue",       200,  80,   6, 10, Move.PURSUE, false, false, false, false, false, false, Fx.PLAIN,  false, false, false, false,  false, false),
    PYTHON       ("Python",      204,  48,   4, 12, Move.WANDER, false, false, false, true,  false, true,  Fx.POISON, false, false, false, false,  false, true),
    ETTIN        ("Ettin",       208, 112,   8,  6, Move.PURSUE, false, false, false, false, false, true,  Fx.PLAIN,  false, false, false, false,  false, false),
    HEADLESS     ("Headless",    212,  64,   5,  8, Move.PURSUE, false, false, false, false, false, false, Fx.PLAIN,  false, false, false, false,  false, false),
    CYCLOPS      ("Cyclops",     216, 128,   9,  6, Move.PURSUE, false, false, false, false, false, true,  Fx.PLAIN,  false, false, false, false,  false, false),
    WISP         ("Wisp",        220,  64,   5, 12, Move.WANDER, false, false, false, false, true,  false, Fx.PLAIN,  false, false, false, false,  true,  false),
    EVIL_MAGE    ("Mage",        224, 176,  12,  6, Move.PURSUE, false, false, false, false, false, true,  Fx.PLAIN,  true,  false, false, false,  false, false),
    LICHE        ("Liche",       228, 192,  13,  4, Move.PURSUE, false, false, false, false, false, true,  Fx.PLAIN,  true,  false, true,  true,   false, false),
    LAVA_LIZARD  ("Lava Lizard", 232,  96,   7,  8, Move.PURSUE, false, false, false, false, false, true,  Fx.PLAIN,  false, false, false, false,  false, false),
    ZORN         ("Zorn",        236, 240,  16,  4, Move.PURSUE, false, false, false, false, false, false, Fx.PLAIN,  false, false, false, false,  false, false),
    DAEMON       ("Daemon",      240, 112,   8,  6, Move.PURSUE, false, false, true,  false, false, true,  Fx.PLAIN,  true,  false, false, false,  false, false),
    HYDRA        ("Hydra",       244, 208,  14,  4, Move.PURSUE, false, false, false, false, false, true,  Fx.PLAIN,  false, false, false, false,  false, false),
    DRAGON       ("Dragon",      248, 224,  15,  4, Move.PURSUE, false, false, true,  false, false, true,  Fx.PLAIN,  false, false, false, false,  false, false),
    BALRON       ("Balron",      252, 255,  16,  1, Move.PURSUE, false, false, true,  false, false, true,  Fx.PLAIN,  false, true,  false, false,  false, false);

    /**
     * How a creature moves on the map: toward the party, at random, or not at all.
     */
    public enum Move { PURSUE, WANDER, STILL }

    /**
     * Side effect attached to a creature's ranged attack, read from the rangedFx column.
     */
    public enum Fx { PLAIN, POISON, SLEEP }

    public final String displayName;
    public final int tileId;
    public final int baseHp;
    public final int exp;
    /**
     * Number from the size column; for example, slimes, gremlins and insect swarms carry 15 and
     * every single-foe row carries 1.
     */
    public final int encounterSize;
    public final Move movement;
    public final boolean swims;
    public final boolean sails;
    public final boolean flies;
    public final boolean poisons;
    public final boolean noChest;
    public final boolean ranged;
    /**
     * Effect carried by the ranged attack. Giant spider, mimic and python use POISON, gazer uses
     * SLEEP, and every other row uses PLAIN, including rows with ranged set to false.
     */
    public final Fx rangedFx;
    public final boolean magicRanged;
    public final boolean castsSleep;
    public final boolean undead;
    public final boolean resistsSleep;
    public final boolean teleports;
    /** Whether the creature counts as good. */
    public final boolean good;

    /**
     * Takes 19 positional arguments, eleven of them adjacent booleans, so swapping two flags in a
     * table row still compiles but silently changes that creature's behaviour.
     */
    Creature(String displayName, int tileId, int baseHp, int exp, int encounterSize,
             Move movement, boolean swims, boolean sails, boolean flies, boolean poisons,
             boolean noChest, boolean ranged, Fx rangedFx, boolean magicRanged,
             boolean castsSleep, boolean undead, boolean resistsSleep, boolean teleports, boolean good) {
        this.displayName = displayName;
        this.tileId = tileId;
        this.baseHp = baseHp;
        this.exp = exp;
        this.encounterSize = encounterSize;
        this.movement = movement;
        this.swims = swims;
        this.sails = sails;
        this.flies = flies;
        this.poisons = poisons;
        this.noChest = noChest;
        this.ranged = ranged;
        this.rangedFx = rangedFx;
        this.magicRanged = magicRanged;
        this.castsSleep = castsSleep;
        this.undead = undead;
        this.resistsSleep = resistsSleep;
        this.teleports = teleports;
        this.good = good;
    }

    /**
     * Sailing and swimming both count; the pirate ship qualifies through sails, while the
     * whirlpool and twister qualify through swims.
     */
    public boolean isWaterCreature() { return swims || sails; }

    /** Forces of nature: the whirlpool and the twister. */
    public boolean isForceOfNature() { return this == WHIRLPOOL || this == TWISTER; }

    /** Returns the creature whose base tile covers {@code tile}, or null. Each
     *  creature covers its base tile plus its animation frames. */
    public static Creature byTile(int tile) {
        // Starts with no candidate, so a tile below every base tile leaves best null and the
        // method returns null.
        Creature best = null;
        for (Creature c : values()) {
            // Skips creatures whose base tile lies above the requested tile, since that tile
            // cannot be one of their frames.
            if (tile < c.tileId) continue;
            // Keeps the highest base tile not above the target, whatever the declaration order.
            // MIMIC (172) is declared after INSECT_SWARM (180), yet tile 174 still resolves to
            // MIMIC.
            if (best == null || c.tileId > best.tileId) best = c;
        }
        // Creatures from tile 144 up and the pirate ship take 4 frames,
        // the others 2.
        if (best != null) {
            // For example, tile 146 picks RAT (base 144), which gets 4 frames, and 146 < 148
            // accepts it. Tile 137 picks SEA_SERPENT (base 136) with 2 frames, and 137 < 138
            // accepts it.
            int frames = best.tileId >= 144 ? 4 : 2;
            // The pirate ship's base tile is 128, below the 144 cutoff, so it needs this override
            // to span tiles 128 to 131.
            if (best == PIRATE_SHIP) frames = 4;
            // Rejects tiles past the last frame. Tile 256 finds BALRON (base 252), but 256 is not
            // below 256, so the result is null.
            if (tile >= best.tileId && tile < best.tileId + frames) return best;
        }
        return null;
    }

    /**
     * Matches either the display text or the constant name, with case ignored. Both "Mage" and
     * "evil_mage" give EVIL_MAGE.
     */
    public static Creature byName(String name) {
        for (Creature c : values()) {
            // A null name makes both comparisons false, so the loop falls through and the method
            // returns null. The first match in declaration order wins.
            if (c.displayName.equalsIgnoreCase(name) || c.name().equalsIgnoreCase(name)) {
                return c;
            }
        }
        // No display or constant name matched.
        return null;
    }

    /**
     * Maps a monster id to its creature; unknown ids give the Balron.
     */
    public static Creature byMonsterId(int monsterId) {
        // Ids 25 through 51 map one-to-one onto the land creatures from RAT to DRAGON in sequence.
        // No id reaches the sea creatures or forces of nature.
        switch (monsterId) {
            case 25:  return RAT;
            case 26:  return BAT;
            case 27:  return GIANT_SPIDER;
            case 28:  return GHOST;
            case 29:  return SLIME;
            case 30:  return TROLL;
            case 31:  return GREMLIN;
            case 32:  return MIMIC;
            case 33:  return REAPER;
            case 34:  return INSECT_SWARM;
            case 35:  return GAZER;
            case 36:  return PHANTOM;
            case 37:  return ORC;
            case 38:  return SKELETON;
            case 39:  return ROGUE;
            case 40:  return PYTHON;
            case 41:  return ETTIN;
            case 42:  return HEADLESS;
            case 43:  return CYCLOPS;
            case 44:  return WISP;
            case 45:  return EVIL_MAGE;
            case 46:  return LICHE;
            case 47:  return LAVA_LIZARD;
            case 48:  return ZORN;
            case 49:  return DAEMON;
            case 50:  return HYDRA;
            case 51:  return DRAGON;
            // Every other id, including 52, negatives and any value below 25, yields BALRON
            // instead of null, so callers never receive null from this method.
            default:  return BALRON;
        }
    }

}
