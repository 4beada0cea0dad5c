/*
 * Gives every tile id one solid 16×16 frame in a colour taken from TileColors and packs all 256
 * into an atlas, so no tile animates.
 */
package com.soldelio.u4refurb.gfx;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.soldelio.u4refurb.render.TileColors;

import java.util.Arrays;

/**
 * Flat-colour tiles, one colour per tile id. Not a real theme.
 */
public final class PlaceholderTileset implements Tileset {

    private static final int TILE_PX = 16;
    private final PackedTileAtlas atlas;

    public PlaceholderTileset() {
        int[][][] frames = new int[256][][];
        for (int id = 0; id < 256; id++) {
            int[] pixels = new int[TILE_PX * TILE_PX];
            // Shifting a 0xRRGGBB value left by 8 and adding 0xFF alpha gives RGBA8888; for
            // example 0x336699 becomes 0x336699FF.
            Arrays.fill(pixels, (TileColors.rgb(id) << 8) | 0xFF);
            frames[id] = new int[][]{pixels};
        }
        this.atlas = new PackedTileAtlas(TILE_PX, frames);
    }

    @Override public String name() { return "Placeholder colors"; }
    @Override public int tileSizePx() { return TILE_PX; }
    @Override public int frameCount(int tileId) { return 1; }
    @Override public TileAnim.Mode animMode(int tileId) { return TileAnim.Mode.NONE; }
    @Override public TextureRegion getRegion(int tileId, int animFrame) {
        // Always frame 0, matching the one frame per tile that frameCount reports.
        return atlas.getRegion(tileId, 0);
    }
    @Override public void dispose() { atlas.dispose(); }
}
