package com.soldelio.u4refurb.gfx;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * New-style artwork: full-colour PNGs in a directory, named
 * {@code tile_%03d.png} for the original tile id.
 *
 * <p>IDs with no dedicated art fall back by {@link #familyBase family} to the
 * art of their family's base tile. IDs with no art and no family fall back to
 * the EGA tiles, scaled up, so the override is never all-or-nothing.
 *
 * <p><b>Animation.</b> Any tile that has extra frames
 * ({@code tile_%03d_f%d.png}) plays them. A single-frame tile whose
 * {@link TileAnim} mode is SCROLL gets a synthesized 16-frame downward scroll.
 * EGA fallbacks carry {@link TileAnim}'s baked frames.
 * {@link #isBridgeVariant Bridge variants} are never flagged as custom
 * animation.
 */
public final class ModernTileset implements Tileset {

    /** Extra frame files probed for animated tiles, index 2..MAX_EXTRA_FRAMES + 1. */
    private static final int MAX_EXTRA_FRAMES = 15;

    /** Fallback cell size when not a single tile PNG exists. */
    private static final int DEFAULT_SIZE = 64;

    private final PackedTileAtlas atlas;
    private final int tileSize;
    private final int customCount;
    private final int familyResolvedCount;
    /** Tiles whose art comes with authored extra frames. */
    private final boolean[] customAnim = new boolean[256];

    /**
     * egaTiles may be null. All PNG decoding and frame baking happens here, once, so the
     * constructor is the slow part.
     */
    public ModernTileset(FileHandle dir, int[][] egaTiles) {
        FileHandle[] bases = new FileHandle[256];
        int found = 0;
        for (int id = 0; id < 256; id++) {
            FileHandle f = dir.child(String.format("tile_%03d.png", id));
            if (f.exists()) {
                bases[id] = f;
                found++;
            }
        }
        this.customCount = found;
        // With no PNGs but EGA data present, every tile falls back to EGA art at DEFAULT_SIZE.
        if (found == 0 && egaTiles == null) {
            throw new IllegalStateException("No modern tile PNGs in " + dir
                    + " and no EGA fallback available");
        }
        // Cell size is taken from the widest base PNG rather than assumed; every
        // tile is then scaled to that size.
        int size = 0;
        // Each base PNG is decoded here only to measure its width, then decoded again when baked.
        // Only width counts, so a non-square PNG is stretched to a square cell.
        for (FileHandle base : bases) {
            if (base != null) {
                Pixmap p = new Pixmap(base);
                size = Math.max(size, p.getWidth());
                p.dispose();
            }
        }
        // DEFAULT_SIZE applies only when every tile falls back. At 64 px, each EGA pixel becomes a
        // 4×4 block.
        this.tileSize = size > 0 ? size : DEFAULT_SIZE;

        // tileSize must already be set here, because loadScaled, shiftedDown and egaFallback all
        // size their output from it.
        int resolved = 0;
        int[][][] frames = new int[256][][];
        for (int id = 0; id < 256; id++) {
            frames[id] = bakeTile(id, bases, dir, egaTiles);
            int fb = familyBase(id);
            // This counts only borrowers whose family base has a PNG, the same test bakeTile uses
            // to borrow.
            if (bases[id] == null && fb != id && bases[fb] != null) {
                resolved++;
            }
        }
        this.familyResolvedCount = resolved;
        this.atlas = new PackedTileAtlas(tileSize, frames);
    }

    /**
     * Bridge variants: authored extra frames do not mark them as custom
     * animation.
     */
    public static boolean isBridgeVariant(int id) {
        return id == 23 || id == 25 || id == 26;
    }

    /** Variants that should borrow their base tile's art. */
    public static int familyBase(int id) {
        // Examples: 0x95 maps to 0x94, 0x83 to 0x82, 0x2B to 0x2A. Ids below 0x80 outside the two
        // listed ranges map to themselves.
        if (id >= 0x90) {
            return 0x90 + ((id - 0x90) & ~3); // groups of four
        }
        if (id >= 0x80) {
            return id & ~1;                   // pairs
        }
        if ((id >= 0x20 && id <= 0x2F) || (id >= 0x50 && id <= 0x5F)) {
            return id & ~1;                   // pairs
        }
        return id;
    }

    /**
     * Build the frame set for one tile: the authored PNG plus any numbered
     * extra frames, or — when the tile has only a single frame — a synthesized
     * scroll sequence for SCROLL-mode tiles.
     */
    private int[][] bakeTile(int id, FileHandle[] bases, FileHandle dir, int[][] egaTiles) {
        FileHandle base = bases[id];
        if (base == null) {
            int fb = familyBase(id);
            // Borrowed art is a single frame. The sibling's extra frames and the scroll synthesis
            // are not applied, and customAnim stays false.
            if (fb != id && bases[fb] != null) {
                return new int[][]{loadScaled(bases[fb])};
            }
            return egaFallback(id, egaTiles);
        }

        List<int[]> list = new ArrayList<>();
        list.add(loadScaled(base));
        // Extra frames must be numbered contiguously from _f2. The first gap stops the probe, so
        // _f3 without _f2 is ignored, and a tile has at most 16 frames.
        for (int f = 2; f <= MAX_EXTRA_FRAMES + 1; f++) {
            FileHandle extra = dir.child(String.format("tile_%03d_f%d.png", id, f));
            if (!extra.exists()) {
                break;
            }
            list.add(loadScaled(extra));
        }
        if (list.size() > 1) {
            // Authored animation wins over the synthesized one — except that
            // bridge variants are not flagged as custom animation.
            if (!isBridgeVariant(id)) {
                customAnim[id] = true;
            }
        } else if (TileAnim.mode(id) == TileAnim.Mode.SCROLL) {
            int[] basePx = list.get(0);
            // With tileSize 64, step is 4, so frames shift by 4, 8, ... 60 px, and 16 frames cover
            // one full wrap.
            int step = Math.max(1, tileSize / 16); // one 16px-source pixel at this tile size
            for (int f = 1; f < 16; f++) {
                list.add(shiftedDown(basePx, tileSize, f * step));
            }
        }
        return list.toArray(new int[0][]);
    }

    /**
     * No art and no family: the EGA tile with {@link TileAnim}'s baked frames,
     * scaled up nearest-neighbour to the tile size.
     */
    private int[][] egaFallback(int id, int[][] egaTiles) {
        if (egaTiles == null) {
            // A loud magenta tile so a miss is never silent.
            int[] magenta = new int[tileSize * tileSize];
            // Opaque magenta in RGBA8888. This tile is reached only when egaTiles is null and the
            // id has neither its own PNG nor family art.
            Arrays.fill(magenta, 0xFF00FFFF);
            return new int[][]{magenta};
        }
        int[][] indexFrames = TileAnim.bakeFrames(id, egaTiles[id]);
        int[][] out = new int[indexFrames.length][];
        for (int f = 0; f < indexFrames.length; f++) {
            out[f] = scaleNearestIndexed(indexFrames[f]);
        }
        return out;
    }

    private int[] scaleNearestIndexed(int[] indices) { // source is 16x16 colour indices
        int[] out = new int[tileSize * tileSize];
        for (int y = 0; y < tileSize; y++) {
            // Nearest sampling without blending. At tileSize 64, output rows 0..3 all read source
            // row 0.
            int sy = y * 16 / tileSize;
            for (int x = 0; x < tileSize; x++) {
                int sx = x * 16 / tileSize;
                out[y * tileSize + x] = EgaPalette.rgba8888(indices[sy * 16 + sx]);
            }
        }
        return out;
    }

    private int[] loadScaled(FileHandle file) {
        Pixmap p = new Pixmap(file);
        int[] out = new int[tileSize * tileSize];
        for (int y = 0; y < tileSize; y++) {
            // Width and height are scaled independently, so any source size maps onto the square
            // cell.
            int sy = y * p.getHeight() / tileSize;
            for (int x = 0; x < tileSize; x++) {
                out[y * tileSize + x] = p.getPixel(x * p.getWidth() / tileSize, sy);
            }
        }
        p.dispose();
        return out;
    }

    private static int[] shiftedDown(int[] pixels, int size, int shiftPx) {
        int[] out = new int[pixels.length];
        for (int y = 0; y < size; y++) {
            // Row y takes source row y - shiftPx, wrapped, so content moves down. Adding size
            // keeps the index non-negative while 0 ≤ shiftPx ≤ size.
            System.arraycopy(pixels, ((y - shiftPx + size) % size) * size, out, y * size, size);
        }
        return out;
    }

    /** PNGs found at startup (0 = full fallback). */
    public int customTileCount() { return customCount; }

    /** Variants borrowing a family sibling's art. */
    public int familyResolvedCount() { return familyResolvedCount; }

    @Override
    public String name() {
        // For example, 40 PNGs plus 12 family borrowers gives "Modern (52/256 modern)".
        return "Modern (" + (customCount + familyResolvedCount) + "/256 modern)";
    }

    @Override
    public int tileSizePx() { return tileSize; }

    @Override
    public int frameCount(int tileId) { return atlas.frameCount(tileId); }

    @Override
    public TileAnim.Mode animMode(int tileId) {
        // Authored frames on a tile whose TileAnim mode is NONE play as RANDOM. Otherwise
        // TileAnim's own mode is kept. The mask keeps the id inside the array.
        if (customAnim[tileId & 0xFF]) {
            return TileAnim.mode(tileId) == TileAnim.Mode.NONE
                    ? TileAnim.Mode.RANDOM : TileAnim.mode(tileId);
        }
        // Tiles with more than one baked frame animate by their TileAnim mode;
        // single-frame tiles stay still.
        return atlas.frameCount(tileId) > 1
                ? TileAnim.mode(tileId) : TileAnim.Mode.NONE;
    }

    @Override
    public TextureRegion getRegion(int tileId, int animFrame) {
        return atlas.getRegion(tileId, animFrame);
    }

    @Override
    public void dispose() { atlas.dispose(); }
}
