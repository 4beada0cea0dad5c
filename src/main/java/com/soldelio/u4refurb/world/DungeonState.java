package com.soldelio.u4refurb.world;

import com.soldelio.u4refurb.data.DngReader;
import com.soldelio.u4refurb.data.DungeonRegistry;

import java.util.HashSet;
import java.util.Set;

/**
 * Mutable per-visit state for the dungeon view: which level, where on it the
 * avatar stands and faces, and which rooms are already cleared.  The
 * structural data stays read-only in {@link DngReader.DungeonData}.
 *
 * <p>Levels are 8x8 cells: x grows east, y grows south (north is -y).
 */
public class DungeonState {

    public final DungeonRegistry.DungeonInfo info;
    public final DngReader.DungeonData data;

    public int level;
    public int x;
    public int y;
    public int facing;

    /** Ids of rooms the party has already cleared. */
    public final Set<Integer> clearedRooms = new HashSet<>();

    public DungeonState(DungeonRegistry.DungeonInfo info, DngReader.DungeonData data) {
        this.info = info;
        this.data = data;
        this.level = 0;
        // Every visit starts at cell (1, 1) of level 0.
        this.x = 1;
        this.y = 1;
        this.facing = 2; // south
    }

    /**
     * Indexed by facing: 0 North, 1 East, 2 South, 3 West. North is dy -1 because y grows south. A
     * facing outside 0..3 throws ArrayIndexOutOfBoundsException.
     */
    public static final int[] DX = {0, 1, 0, -1};
    public static final int[] DY = {-1, 0, 1, 0};
    public static final String[] FACING_NAMES = {"North", "East", "South", "West"};

    public int token() { return data.tokenAt(level, x, y); }

    /** Secondary token of the current cell. */
    public int subToken() { return data.subTokenAt(level, x, y); }

    public int tokenAhead(int steps) {
        // Off-map cells read as 240 (wall). Facing East at x = 6 with steps 2 gives x = 8, so the
        // result is 240.
        int ax = x + DX[facing] * steps;
        int ay = y + DY[facing] * steps;
        if (ax < 0 || ay < 0 || ax >= 8 || ay >= 8) {
            return 240;
        }
        return data.tokenAt(level, ax, ay);
    }

    /** Token at an arbitrary cell of the current level; off-map counts as
     *  token 240 (wall). */
    public int tokenAt(int cx, int cy) {
        if (cx < 0 || cy < 0 || cx >= 8 || cy >= 8) {
            return 240;
        }
        return data.tokenAt(level, cx, cy);
    }

    /** [x, y] of the cell {@code depth} steps ahead (may be off-map). */
    public int[] cellAhead(int depth) {
        // The result is not bounds-checked. Pass it to tokenAt so off-map cells read as wall.
        return new int[] { x + DX[facing] * depth, y + DY[facing] * depth };
    }

    /** True if the avatar may step onto a cell bearing this token. */
    public static boolean enterable(int token) {
        // Only 240 blocks movement; 192 and 224 block sight but can still be entered.
        return token != 240;
    }

    public static boolean blocksSight(int token) {
        return token == 240
                || token == 192
                || token == 224;
    }
}
