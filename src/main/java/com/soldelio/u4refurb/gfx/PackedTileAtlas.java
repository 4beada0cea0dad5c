package com.soldelio.u4refurb.gfx;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.Disposable;

/**
 * The shared core behind every {@link Tileset}: given 256 tiles × N frames of
 * RGBA8888 pixels, pack them into one Nearest-filtered {@link Texture}.
 *
 * <p><b>One texture means one bind</b> for drawing any number of tiles.
 *
 * <p><b>Padding by edge replication.</b> Each cell is the P×P tile inside a
 * (P+2)×(P+2) box whose 1-pixel border repeats the edge, so a sample taken at
 * a cell edge never picks up a neighbouring tile.
 */
public final class PackedTileAtlas implements Disposable {

    private static final int COLS = 16;

    private final Texture texture;
    private final TextureRegion[][] regions = new TextureRegion[256][]; // [tileId][frame]

    /**
     * @param frames [256][frameCount][P*P] RGBA8888.
     */
    public PackedTileAtlas(int tilePx, int[][][] frames) {
        // Each cell adds a 1-pixel border on every side. A 16 px tile occupies an 18×18 cell.
        int cell = tilePx + 2;
        int totalCells = 0;
        for (int[][] f : frames) {
            totalCells += f.length;
        }
        // Ceiling division. For example, 300 cells need 19 rows, giving a 288×342 pixmap at 16 px
        // tiles.
        int rows = (totalCells + COLS - 1) / COLS;
        Pixmap pixmap = new Pixmap(COLS * cell, rows * cell, Pixmap.Format.RGBA8888);

        int cellIndex = 0;
        for (int id = 0; id < frames.length; id++) {
            // Every tile needs at least one frame, because getRegion takes the frame index modulo
            // the frame count.
            regions[id] = new TextureRegion[frames[id].length];
            for (int f = 0; f < frames[id].length; f++) {
                int ox = (cellIndex % COLS) * cell;
                int oy = (cellIndex / COLS) * cell;
                blitPadded(pixmap, frames[id][f], tilePx, ox, oy);
                cellIndex++;
            }
        }

        texture = new Texture(pixmap);
        texture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        // The texture holds its own uploaded copy, so the pixmap can be freed straight away.
        pixmap.dispose();

        // This pass must walk cells in the same id-then-frame order as the blit loop, or regions
        // point at the wrong tiles.
        int idx = 0;
        for (int id = 0; id < frames.length; id++) {
            for (int f = 0; f < frames[id].length; f++) {
                int ox = (idx % COLS) * cell;
                int oy = (idx / COLS) * cell;
                // The offset of 1 skips the replicated border, so the region covers only the tile.
                regions[id][f] = new TextureRegion(texture, ox + 1, oy + 1, tilePx, tilePx);
                idx++;
            }
        }
    }

    private static void blitPadded(Pixmap pixmap, int[] rgba, int tilePx, int ox, int oy) {
        // Interior, at cell offset 1.
        for (int y = 0; y < tilePx; y++) {
            for (int x = 0; x < tilePx; x++) {
                pixmap.drawPixel(ox + 1 + x, oy + 1 + y, rgba[y * tilePx + x]);
            }
        }
        // Edge bands (replica) — including the four corners.
        for (int x = 0; x < tilePx; x++) {
            pixmap.drawPixel(ox + 1 + x, oy, rgba[x]);                                     // top
            pixmap.drawPixel(ox + 1 + x, oy + tilePx + 1, rgba[(tilePx - 1) * tilePx + x]); // bottom
        }
        for (int y = 0; y < tilePx; y++) {
            pixmap.drawPixel(ox, oy + 1 + y, rgba[y * tilePx]);                    // left
            pixmap.drawPixel(ox + tilePx + 1, oy + 1 + y, rgba[y * tilePx + tilePx - 1]); // right
        }
        // The edge bands cover only tilePx pixels each, so the four corner pixels are set
        // separately.
        pixmap.drawPixel(ox, oy, rgba[0]);
        pixmap.drawPixel(ox + tilePx + 1, oy, rgba[tilePx - 1]);
        pixmap.drawPixel(ox, oy + tilePx + 1, rgba[(tilePx - 1) * tilePx]);
        pixmap.drawPixel(ox + tilePx + 1, oy + tilePx + 1, rgba[tilePx * tilePx - 1]);
    }

    public TextureRegion getRegion(int tileId, int animFrame) {
        TextureRegion[] f = regions[tileId & 0xFF];
        // floorMod wraps a growing or negative counter. For example, -1 with 16 frames selects
        // frame 15.
        return f[Math.floorMod(animFrame, f.length)];
    }

    public int frameCount(int tileId) {
        return regions[tileId & 0xFF].length;
    }

    @Override
    public void dispose() {
        texture.dispose();
    }
}
