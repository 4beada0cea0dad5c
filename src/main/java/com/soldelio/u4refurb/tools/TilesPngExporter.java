/*
 * Turns decoded 16x16 tiles, each 256 palette indices in row-major order, into one 16-by-16 atlas
 * PNG scaled by nearest neighbour, or one tile into plain hex text. Colours come from
 * EgaPalette.RGB.
 */
package com.soldelio.u4refurb.tools;

import com.soldelio.u4refurb.gfx.EgaPalette;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

/** --tiles-png / --tile-txt: the 256 SHAPES.EGA tiles as one atlas PNG, or one tile as hex text. */
public final class TilesPngExporter {

    private TilesPngExporter() {}

    /** 16 tiles a row, id = row*16+col, each tile scaled nearest-neighbour by {@code scale}. */
    public static void export(int[][] tiles, Path out, int scale) throws IOException {
        int cell = 16 * scale;
        BufferedImage atlas = new BufferedImage(16 * cell, 16 * cell, BufferedImage.TYPE_INT_RGB);
        for (int id = 0; id < 256; id++) {
            int ox = (id % 16) * cell;
            int oy = (id / 16) * cell;
            for (int y = 0; y < cell; y++) {
                for (int x = 0; x < cell; x++) {
                    // Source pixels are read back by dividing by scale; e.g. tile 37 sits at
                    // column 5, row 2, so ox = 5*cell. Values index RGB without a mask, so they
                    // must be 0..15.
                    atlas.setRGB(ox + x, oy + y, EgaPalette.RGB[tiles[id][(y / scale) * 16 + x / scale]]);
                }
            }
        }
        if (out.getParent() != null) Files.createDirectories(out.getParent());
        ImageIO.write(atlas, "png", out.toFile());
    }

    /** 16 lines of 16 hex palette digits, each ending in a newline. */
    public static String toAscii(int[] tile) {
        // Sized for 16 lines of 16 digits plus a newline each.
        StringBuilder sb = new StringBuilder(16 * 17);
        for (int y = 0; y < 16; y++) {
            // forDigit writes lowercase hex, so index 10 becomes 'a'.
            for (int x = 0; x < 16; x++) sb.append(Character.forDigit(tile[y * 16 + x] & 0xF, 16));
            sb.append('\n');
        }
        return sb.toString();
    }
}
