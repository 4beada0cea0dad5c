package com.soldelio.u4refurb.map;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A square 256×256 tile map. The file stores 8×8 chunks of 32×32 tiles, and load rearranges them
 * into one row-major grid.
 */
public final class WorldMap implements TileGrid {
    public static final int SIZE = 256;
    public static final int CHUNK_SIZE = 32;
    public static final int CHUNKS_PER_SIDE = SIZE / CHUNK_SIZE;
    public static final int FILE_SIZE = SIZE * SIZE; // 65536

    /** Tile coordinates are (x, y) = (column, row) into a row-major grid;
     *  index = y * SIZE + x, valued by tile id (0..255). */
    private final byte[] tiles = new byte[FILE_SIZE];

    private WorldMap() {}

    public static WorldMap load(Path worldMapFile) throws IOException {
        byte[] raw = Files.readAllBytes(worldMapFile);
        // Any size other than exactly 65536 bytes is rejected before copying, so the chunk copies
        // never read past raw.
        if (raw.length != FILE_SIZE) {
            throw new IOException("WORLD.MAP has unexpected size " + raw.length
                    + " bytes (expected " + FILE_SIZE + "): " + worldMapFile);
        }

        WorldMap map = new WorldMap();
        for (int cy = 0; cy < CHUNKS_PER_SIDE; cy++) {
            for (int cx = 0; cx < CHUNKS_PER_SIDE; cx++) {
                // Chunks follow one another in row-major chunk order, and each chunk is row-major
                // inside. For chunk cx=1, cy=0, row ty=2: src = 1024 + 64 = 1088 and dst = 2*256 +
                // 32 = 544.
                int chunkBase = (cy * CHUNKS_PER_SIDE + cx) * CHUNK_SIZE * CHUNK_SIZE;
                for (int ty = 0; ty < CHUNK_SIZE; ty++) {
                    int src = chunkBase + ty * CHUNK_SIZE;
                    int dst = (cy * CHUNK_SIZE + ty) * SIZE + cx * CHUNK_SIZE;
                    System.arraycopy(raw, src, map.tiles, dst, CHUNK_SIZE);
                }
            }
        }
        return map;
    }

    /** The overworld/underworld map is square, so width = height = SIZE. */
    @Override public int width() { return SIZE; }
    @Override public int height() { return SIZE; }

    /** Tile id (0..255) at tile position x (column, 0..SIZE-1) and y (row, 0..SIZE-1). */
    @Override
    public int tileAt(int x, int y) {
        // Mask so the signed byte reads back as 0..255.
        return tiles[y * SIZE + x] & 0xFF;
    }

    @Override
    public void setTile(int x, int y, int tileId) {
        // Only the low 8 bits are kept, so an id of 256 is stored as 0.
        tiles[y * SIZE + x] = (byte) tileId;
    }

    /**
     * Always FILE_SIZE.
     */
    public int tileCount() {
        return tiles.length;
    }

    /** Histogram of tile ids used, for diagnostics. */
    public int[] histogram() {
        int[] counts = new int[256];
        // Indexed by the unsigned id, so all 256 slots are reachable.
        for (byte t : tiles) counts[t & 0xFF]++;
        return counts;
    }
}
