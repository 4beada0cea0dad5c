package com.soldelio.u4refurb.gfx;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.Disposable;

/**
 * A source of overworld tile graphics.
 *
 * <p>The renderer asks by <i>tile id</i>, never by texture, so tilesets with
 * different tile sizes and frame counts can be swapped freely.
 *
 * <p>Nothing downstream may assume a tile is {@code 16} pixels: ask
 * {@link #tileSizePx()} and scale to match.
 */
public interface Tileset extends Disposable {

    /** Short, user-facing name. */
    String name();

    /** Source pixel size of one tile. */
    int tileSizePx();

    /**
     * Number of animation frames this tile cycles through; {@code 1} for a
     * static tile.
     */
    int frameCount(int tileId);

    /** How this tile animates. */
    TileAnim.Mode animMode(int tileId);

    /** The sub-image for a tile, already selected for {@code animFrame}. */
    TextureRegion getRegion(int tileId, int animFrame);
}
