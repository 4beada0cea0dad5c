package com.soldelio.u4refurb.gfx;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Decodes SHAPES.EGA: 256 tiles, 16×16 pixels, EGA 4-bit, no header. Each tile
 * is 128 bytes, two pixels per byte, high nibble first.
 */
public final class ShapesEga {

    public static final int TILE_PX = 16;
    public static final int TILE_COUNT = 256;
    /**
     * 16×16/2 = 128 bytes per tile, so FILE_SIZE is 256×128 = 32768.
     */
    public static final int BYTES_PER_TILE = TILE_PX * TILE_PX / 2;
    public static final int FILE_SIZE = TILE_COUNT * BYTES_PER_TILE;

    private ShapesEga() {}

    /**
     * @return [256][256] color-index frames (1 frame; animation is a renderer concern).
     */
    public static int[][] decode(Path shapesEgaFile) throws IOException {
        byte[] raw = Files.readAllBytes(shapesEgaFile);
        // Only an exact size is accepted, so a truncated or padded file is rejected before any
        // byte is read.
        if (raw.length != FILE_SIZE) {
            throw new IOException("SHAPES.EGA has unexpected size " + raw.length +
                    " bytes (expected " + FILE_SIZE + "): " + shapesEgaFile);
        }
        int[][] tiles = new int[TILE_COUNT][TILE_PX * TILE_PX];
        for (int id = 0; id < TILE_COUNT; id++) {
            int base = id * BYTES_PER_TILE;
            for (int i = 0; i < BYTES_PER_TILE; i++) {
                // Masking undoes Java's signed byte, so 0xF0 reads as 240, not -16. Both nibbles
                // then fall in 0..15.
                int b = raw[base + i] & 0xFF;
                // Byte i holds pixels 2i and 2i+1 in row-major order, so row y starts at byte y×8.
                tiles[id][i * 2] = (b >> 4) & 0xF;     // high nibble: left pixel
                tiles[id][i * 2 + 1] = b & 0xF;        // low nibble: right pixel
            }
        }
        return tiles;
    }
}
