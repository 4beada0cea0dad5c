package com.soldelio.u4refurb.data;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * DNG dungeons: 8 levels x 8x8 cells (64 bytes per level, row-major y*8+x),
 * followed by 256-byte room records.
 *
 * Each room record: bytes 16-31 creature tiles, 32-47 creature x, 48-63
 * creature y, 64-127 party start positions (4 directions, each 8 x values
 * then 8 y values), 128-248 the 11x11 room map.
 */
public final class DngReader {

    public static final int SIZE = 8;
    public static final int LEVELS = 8;

    /** One dungeon room: creatures, party start positions and map. */
    public static final class DngRoom {
        /**
         * Read from record bytes 16-31. Bytes 0-15 of each record are not read.
         */
        public final int[] creatureTiles = new int[16];
        /** Creature slot positions within the room. */
        public final int[] creatureX = new int[16];
        public final int[] creatureY = new int[16];
        /** Party start [direction 0-3][position 0-7]. */
        public final int[][] partyStartX = new int[4][8];
        public final int[][] partyStartY = new int[4][8];
        /**
         * 11x11 room map, copied from record bytes 128-248.
         */
        public final byte[] map = new byte[121];
    }

    /** Live dungeon: mutable cells over all levels plus its rooms. */
    public static final class DungeonData {
        public final String name;
        /**
         * Owned, not copied. setCell writes straight into it.
         */
        private final byte[] cells;            //512 bytes, one per cell
        public final List<DngRoom> rooms;

        DungeonData(String name, byte[] cells, List<DngRoom> rooms) {
            this.name = name;
            this.cells = cells;
            this.rooms = rooms;
        }

        public int cellAt(int level, int x, int y) {
            // Level 2, x 3, y 5 gives 2*64 + 5*8 + 3 = 171.
            return cells[level * SIZE * SIZE + y * SIZE + x] & 0xFF;
        }

        /** Token only (high nibble of the cell). */
        public int tokenAt(int level, int x, int y) {
            // The nibble stays in place (not shifted), so tokens are multiples of 16 from 0x00 to
            // 0xF0.
            return cellAt(level, x, y) & 0xF0;
        }

        public int subTokenAt(int level, int x, int y) {
            return cellAt(level, x, y) & 0x0F;
        }

        public void setCell(int level, int x, int y, int value) {
            cells[level * SIZE * SIZE + y * SIZE + x] = (byte) value;
        }
    }

    private DngReader() {}

    public static DungeonData load(Path dataDir, String dngFile, String displayName)
            throws IOException {
        Path file = U4DataLocator.findFileIgnoreCase(dataDir, dngFile);
        if (file == null) throw new IOException("Missing " + dngFile + " in " + dataDir);
        byte[] raw = Files.readAllBytes(file);
        int mapBytes = LEVELS * SIZE * SIZE;
        // The file holds 512 level bytes followed by whole 256-byte records. For example, 4608
        // bytes gives 16 rooms. A file of exactly 512 bytes gives no rooms.
        if (raw.length < mapBytes || (raw.length - mapBytes) % 256 != 0) {
            throw new IOException(dngFile + " has unexpected size " + raw.length);
        }
        byte[] cells = new byte[mapBytes];
        System.arraycopy(raw, 0, cells, 0, mapBytes);
        int roomCount = (raw.length - mapBytes) / 256;
        List<DngRoom> rooms = new ArrayList<>(roomCount);
        for (int r = 0; r < roomCount; r++) {
            int base = mapBytes + r * 256;
            DngRoom room = new DngRoom();
            for (int i = 0; i < 16; i++) {
                room.creatureTiles[i] = raw[base + 16 + i] & 0xFF;
                room.creatureX[i] = raw[base + 32 + i] & 0xFF;
                room.creatureY[i] = raw[base + 48 + i] & 0xFF;
            }
            //4 directions x (8 x values + 8 y values), bytes 64-127
            for (int d = 0; d < 4; d++) {
                for (int i = 0; i < 8; i++) {
                    // For direction 2, position 3, x is at base+99 and y at base+107.
                    room.partyStartX[d][i] = raw[base + 64 + d * 16 + i] & 0xFF;
                    room.partyStartY[d][i] = raw[base + 64 + d * 16 + 8 + i] & 0xFF;
                }
            }
            // The map ends at byte 248, so record bytes 249-255 are not read.
            System.arraycopy(raw, base + 128, room.map, 0, 121);
            rooms.add(room);
        }
        // The display name is stored, not the file name.
        return new DungeonData(displayName, cells, rooms);
    }
}
