package com.soldelio.u4refurb.gfx;

import java.util.Map;

/**
 * Procedural animation for the 16×16 EGA tiles: water scrolls downward one
 * pixel per frame over 16 frames, flag tiles shift a band of cloth, moongates
 * swap two colours, and shimmer tiles offset each row over 4 frames. Every
 * other tile is static.
 */
public final class TileAnim {

    public enum Mode { NONE, SCROLL, RANDOM }

    private TileAnim() {}

    public static boolean isWater(int id) {
        return id >= 0x00 && id <= 0x02;
    }

    /**
     * Flag-like tiles and the cloth rectangle shifted on their second frame.
     * {x, y, w, h}.
     */
    private static final Map<Integer, int[]> FLAG_RECTS = Map.of(
            0x0A, new int[]{5, 3, 4, 2},
            0x0B, new int[]{9, 1, 4, 2},
            0x0E, new int[]{5, 1, 4, 2},
            0x10, new int[]{6, 2, 4, 2},
            0x12, new int[]{7, 2, 4, 2});
    /**
     * 16 equals the tile height, so a 17th frame would repeat frame 0.
     */
    private static final int SCROLL_FRAMES = 16;
    private static final int SHIMMER_FRAMES = 4;

    /** Tiles animated by a per-row horizontal shimmer. */
    public static boolean isShimmer(int id) {
        return (id >= 0x44 && id <= 0x47) || id == 0x4C;
    }

    /** Moongate tiles, animated by swapping two colours in place. */
    public static boolean isMoongate(int id) {
        return id >= 0x40 && id <= 0x43;
    }

    public static Mode mode(int id) {
        if (isWater(id)) return Mode.SCROLL;
        if (FLAG_RECTS.containsKey(id) || isShimmer(id) || isMoongate(id)) return Mode.RANDOM;
        return Mode.NONE;
    }

    /**
     * bakeFrames sizes its output from this count. Ids returning 1 get no extra frames.
     */
    public static int frameCount(int id) {
        if (isWater(id)) return SCROLL_FRAMES;
        if (FLAG_RECTS.containsKey(id) || isMoongate(id)) return 2;
        if (isShimmer(id)) return SHIMMER_FRAMES;
        return 1;
    }

    /**
     * Bake every frame of one tile from its base EGA bitmap.
     *
     * @param base [16*16] color indices.
     * @return [frameCount][16*16] color indices; frame 0 aliases {@code base}.
     */
    public static int[][] bakeFrames(int id, int[] base) {
        int n = frameCount(id);
        int[][] frames = new int[n][];
        // Frame 0 shares storage with base. Callers that need to change pixels must copy, as both
        // tilesets do.
        frames[0] = base;
        for (int f = 1; f < n; f++) {
            if (isWater(id)) {
                frames[f] = scrolled(base, f);
            } else if (FLAG_RECTS.containsKey(id)) {
                // Flag and moongate tiles have two frames, so only frame 1 is altered, and the
                // frame number is not used.
                frames[f] = flagShifted(base, FLAG_RECTS.get(id));
            } else if (isMoongate(id)) {
                // Swap colour indices 14 and 9.
                frames[f] = colorSwapped(base, 0x0E, 0x09);
            } else {
                // Only shimmer ids reach this branch, because every other id has a frame count of
                // 1 and the loop never runs.
                frames[f] = shimmered(base, f);
            }
        }
        return frames;
    }

    private static int[] colorSwapped(int[] base, int colorA, int colorB) {
        int[] out = new int[base.length];
        for (int i = 0; i < base.length; i++) {
            // Indices other than the two swapped ones pass through unchanged.
            out[i] = base[i] == colorA ? colorB : base[i] == colorB ? colorA : base[i];
        }
        return out;
    }

    /** {@code dst[y] = src[(y - shift + 16) % 16]} — same convention as the modern path. */
    private static int[] scrolled(int[] base, int shift) {
        int px = 16;
        int[] out = new int[base.length];
        for (int y = 0; y < px; y++) {
            // With shift 1, output row 0 takes source row 15 and row 1 takes row 0. Shifts 1..15
            // keep the index non-negative.
            System.arraycopy(base, ((y - shift + px) % px) * px, out, y * px, px);
        }
        return out;
    }

    /**
     * Translate {@code rect} one pixel to the right, wrapping inside it.
     */
    private static int[] flagShifted(int[] base, int[] rect) {
        int px = 16;
        // The clone keeps every pixel outside the rectangle unchanged.
        int[] out = base.clone();
        int rx = rect[0], ry = rect[1], rw = rect[2], rh = rect[3];
        for (int y = ry; y < ry + rh; y++) {
            for (int x = rx; x < rx + rw; x++) {
                // With x 5 and w 4, column 5 takes column 8 and column 6 takes column 5. floorMod
                // wraps the -1.
                int srcX = rx + Math.floorMod(x - rx - 1, rw);
                out[y * px + x] = base[y * px + srcX];
            }
        }
        return out;
    }

    /**
     * Deterministic per-row column shimmer: each row is rotated horizontally by
     * a hashed offset.
     */
    private static int[] shimmered(int[] base, int frame) {
        int px = 16;
        int[] out = new int[base.length];
        for (int y = 0; y < px; y++) {
            // hash is non-negative, so the offset is 0..15. The same row and frame always give the
            // same offset, and frame 0 stays unshimmered.
            int offset = (hash(y, frame) % px);
            for (int x = 0; x < px; x++) {
                out[y * px + x] = base[y * px + ((x + offset) % px)];
            }
        }
        return out;
    }

    private static int hash(int row, int frame) {
        // Integer overflow here wraps silently, which the mixing relies on.
        int h = row * 374761393 + frame * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        // Clearing the sign bit keeps the caller's modulo non-negative.
        return (h ^ (h >>> 16)) & 0x7FFFFFFF;
    }
}
