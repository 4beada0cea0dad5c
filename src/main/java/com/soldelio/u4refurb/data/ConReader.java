package com.soldelio.u4refurb.data;

import com.soldelio.u4refurb.map.TileGrid;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * CON combat arenas: 11x11 battlefields with creature and player start
 * positions. Header layout: 0-15 creature x, 16-31 creature y, 32-39 player
 * x, 40-47 player y; the map tiles start at byte 64.
 */
public final class ConReader {

    /**
     * An 11x11 arena holds 121 tile bytes.
     */
    public static final int SIZE = 11;
    public static final int CREATURE_SLOTS = 16;
    public static final int PLAYER_SLOTS = 8;

    /** Start positions + map; tiles are mutable so tools can paint them. */
    public static final class CombatArena implements TileGrid {
        public final String name;
        /**
         * Not copied: the arena owns and edits the array it was given.
         */
        private final byte[] tiles;                       //11x11, row-major
        /** [slot][x, y] start coordinates for creatures. */
        public final int[][] creatureStarts = new int[CREATURE_SLOTS][2];
        /** [slot][x, y] start coordinates for party members. */
        public final int[][] playerStarts = new int[PLAYER_SLOTS][2];

        CombatArena(String name, byte[] tiles) {
            this.name = name;
            this.tiles = tiles;
        }

        @Override
        public int width() {
            return SIZE;
        }

        @Override
        public int height() {
            return SIZE;
        }

        @Override
        public int tileAt(int x, int y) {
            // x and y must each be 0-10. Only the array bounds are enforced, so x = 11 at y = 0
            // reads (0, 1).
            return tiles[y * SIZE + x] & 0xFF;
        }

        @Override
        public void setTile(int x, int y, int tileId) {
            // Only the low 8 bits of tileId are kept.
            tiles[y * SIZE + x] = (byte) tileId;
        }

        /**
         * Deep copy: the tiles and every start pair are cloned, so painting the copy never changes
         * this arena.
         */
        public CombatArena copy() {
            CombatArena c = new CombatArena(name, tiles.clone());
            for (int i = 0; i < CREATURE_SLOTS; i++) c.creatureStarts[i] = creatureStarts[i].clone();
            for (int i = 0; i < PLAYER_SLOTS; i++) c.playerStarts[i] = playerStarts[i].clone();
            return c;
        }
    }

    private ConReader() {}

    /** Wraps a copy of a room map as a combat arena (start positions left at 0,0). */
    public static CombatArena arenaFromRoom(String name, byte[] roomMap) {
        // The array length is not checked. tileAt needs at least 121 bytes.
        return new CombatArena(name, roomMap.clone());
    }

    public static CombatArena load(Path dataDir, String conFile) throws IOException {
        Path file = U4DataLocator.findFileIgnoreCase(dataDir, conFile);
        if (file == null) throw new IOException("Missing " + conFile + " in " + dataDir);
        byte[] raw = Files.readAllBytes(file);
        // The minimum size is the 64-byte header plus 121 tiles, which is 185 bytes. Trailing
        // bytes are ignored.
        if (raw.length < 64 + SIZE * SIZE) {
            throw new IOException(conFile + " has unexpected size " + raw.length);
        }
        byte[] tiles = new byte[SIZE * SIZE];
        System.arraycopy(raw, 64, tiles, 0, tiles.length);
        CombatArena arena = new CombatArena(conFile, tiles);
        for (int i = 0; i < CREATURE_SLOTS; i++) {
            // Coordinates are read unsigned, 0-255.
            arena.creatureStarts[i][0] = raw[i] & 0xFF;
            arena.creatureStarts[i][1] = raw[CREATURE_SLOTS + i] & 0xFF;
        }
        for (int i = 0; i < PLAYER_SLOTS; i++) {
            // Player x comes from bytes 32-39 and y from 40-47. Header bytes 48-63 are not read.
            arena.playerStarts[i][0] = raw[32 + i] & 0xFF;
            arena.playerStarts[i][1] = raw[40 + i] & 0xFF;
        }
        return arena;
    }
}
