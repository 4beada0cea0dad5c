package com.soldelio.u4refurb.world;

import java.util.Random;

/**
 * Per-tile metadata: walkability, movement cost, entry effects.
 *
 * <p>Tile IDs:
 * <ul>
 *   <li>0 deep water, 1 water, 2 shallows - impassable to walking</li>
 *   <li>3 swamp - walkable but slow (W/8)</li>
 *   <li>5 brush - walkable but slow (W/4)</li>
 *   <li>7 hills - walkable but slow (W/2)</li>
 *   <li>8 mountains - impassable to walking</li>
 *   <li>68 poison field, 70 fire field - walkable, apply damage on enter</li>
 *   <li>9 dungeon entry, 10 town, 11 castle, 12 village - walkable</li>
 *   <li>13 and 15 Castle Britannia, 57 stone wall, 58 doorway, 60 chest - impassable</li>
 *   <li>96-125 signs - impassable</li>
 * </ul>
 * Other unlisted IDs default to walkable at full speed.
 */
public final class Terrain {

    private Terrain() {}

    /**
     * Any ID not listed, including negative or out-of-range values, counts as walkable; the
     * 96..125 sign check runs only after the explicit cases.
     */
    public static boolean walkable(int tile) {
        switch (tile) {
            case 0: case 1: case 2: case 8:   // water (deep, water, shallows) + mountains
                return false;
            case 13: case 15:                 // Castle Britannia
                return false;
            case 57: case 58: case 60:        // stone wall, doorway, chest
                return false;
            // 58 and 59 both display as "Doorway", but only 59 can be entered.
            case 59: return true;             // doorway
            case 69: return false;            // energy field
            case 72: return false;            // barrier
            case 127: return false;           // brick wall
            default:
                // 96..125 are the sign family; none of them can be walked on.
                if (tile >= 96 && tile <= 125) return false;
                // Everything else defaults to walkable.
                return true;
        }
    }

    /**
     * Movement cost denominator. Slowed terrain costs time = W/denominator;
     * slower terrain has a higher denominator. Returns 0 when the tile is
     * not slowed (full speed).
     */
    public static int slowDenominator(int tile) {
        // A result of 0 means full speed and must not be used as a divisor. Fire field (70) is
        // both walkable and slowed.
        switch (tile) {
            case 7:  return 2;             // hills
            case 5:  return 4;             // brush
            case 3:  return 8;             // swamp
            case 70: return 2;             // fire field
            default: return 0;
        }
    }

    /** Tile-entry side effect prose. Null when the tile is benign. */
    public static String enterEffect(int tile, Random rng) {
        // Only swamp draws from rng, one value per entry, so a null rng fails only for tile 3.
        // Poison there fires on roughly half of entries.
        switch (tile) {
            case 3:  return rng.nextInt(2) == 0 ? "Poison!" : null; // swamp
            case 68: return "Poison field!";
            case 70: return "Burning!";
            case 71: return "Zzz... (sleep field)";
            case 76: return "Lava - burning!";
            default: return null;
        }
    }

    /** Display name for the tile ID. */
    public static String name(int tile) {
        // Unlisted IDs such as 31..47 fall through to "Strange Ground". 73 and 127 share the name
        // "Brick Wall".
        switch (tile) {
            case 0:  return "Deep Water";
            case 1:  return "Water";
            case 2:  return "Shallows";
            case 3:  return "Swamp";
            case 4:  return "Grasslands";
            case 5:  return "Brush";
            case 6:  return "Forest";
            case 7:  return "Hills";
            case 8:  return "Mountains";
            case 9:  return "Dungeon Entrance";
            case 10: return "Town";
            case 11: return "Castle";
            case 12: return "Village";
            case 13: case 15: return "Castle Britannia";
            case 14: return "Castle Britannia Gate";
            case 127: return "Brick Wall";
            case 16: case 17: case 18: case 19: return "Ship";
            case 20: case 21: return "Horse";
            case 22: return "Tiled Floor";
            case 24: return "Balloon";
            case 23: case 25: case 26: return "Bridge";
            case 27: case 28: return "Ladder";
            case 29: return "Ruins";
            case 30: return "Shrine";
            case 48: return "Column";
            case 53: case 63: return "Planks";
            case 54: return "Ship's Wheel";
            case 55: return "Rocks";
            case 56: return "Remains";
            case 57: return "Stone Wall";
            case 58: case 59: return "Doorway";
            case 60: return "Chest";
            case 62: return "Brick Floor";
            case 64: case 65: case 66: case 67: return "Moongate";
            case 68: return "Poison Field";
            case 69: return "Energy Field";
            case 70: return "Fire Field";
            case 71: return "Sleep Field";
            case 72: return "Barrier";
            case 73: return "Brick Wall";
            case 74: return "Altar";
            case 61: return "Ankh";
            case 75: return "Hearth";
            case 76: return "Lava";
            case 126: return "Darkness";
            default:
                if (tile >= 96 && tile <= 125) return "Sign";
                return "Strange Ground";
        }
    }
}
