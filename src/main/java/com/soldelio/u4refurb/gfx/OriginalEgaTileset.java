/*
 * Turns decoded 16×16 EGA colour-index tiles into RGBA frames and packs them into one atlas. Each
 * tile's frame list comes from TileAnim.bakeFrames: 16 for water, 2 for flags and moongates, 4 for
 * shimmer tiles and 1 otherwise. Frame counts and regions are read back from the atlas, and
 * animMode reports TileAnim's mode unchanged.
 */
package com.soldelio.u4refurb.gfx;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

/**
 * The original artwork: 256 tiles at 16×16, baked through the EGA palette,
 * with the animation frames from {@link TileAnim}.
 */
public final class OriginalEgaTileset implements Tileset {

    private final PackedTileAtlas atlas;

    /** @param egaTiles [256][256] index frames from {@link ShapesEga#decode}. */
    public OriginalEgaTileset(int[][] egaTiles) {
        int[][][] frames = new int[256][][];
        for (int id = 0; id < 256; id++) {
            int[][] indexFrames = TileAnim.bakeFrames(id, egaTiles[id]);
            frames[id] = new int[indexFrames.length][];
            for (int f = 0; f < indexFrames.length; f++) {
                // Frame 0 from bakeFrames is the caller's own array, so converting into a fresh
                // array leaves egaTiles unmodified.
                frames[id][f] = toRgba(indexFrames[f]);
            }
        }
        // At 16 px per tile the atlas cell is 18 px, counting its 1-pixel padding border.
        this.atlas = new PackedTileAtlas(ShapesEga.TILE_PX, frames);
    }

    private static int[] toRgba(int[] indices) {
        int[] rgba = new int[indices.length];
        for (int i = 0; i < indices.length; i++) {
            rgba[i] = EgaPalette.rgba8888(indices[i]);
        }
        return rgba;
    }

    @Override
    public String name() { return "Original EGA"; }

    @Override
    public int tileSizePx() { return ShapesEga.TILE_PX; }

    @Override
    public int frameCount(int tileId) { return atlas.frameCount(tileId); }

    @Override
    public TileAnim.Mode animMode(int tileId) { return TileAnim.mode(tileId); }

    @Override
    public TextureRegion getRegion(int tileId, int animFrame) {
        return atlas.getRegion(tileId, animFrame);
    }

    @Override
    public void dispose() { atlas.dispose(); }
}
