/*
 * Writes a PNG of the whole world map, enlarging every tile to a scale-by-scale square of the flat
 * colour TileColors gives it.
 */
package com.soldelio.u4refurb.tools;

import com.soldelio.u4refurb.map.WorldMap;
import com.soldelio.u4refurb.render.TileColors;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

/** --map-png: the 256x256 world map, each tile {@code scale} pixels of its flat colour. */
public final class MapPngExporter {

    private MapPngExporter() {}

    public static void export(WorldMap map, Path out, int scale) throws IOException {
        int size = WorldMap.SIZE * scale;
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // Each output pixel maps back to its tile by integer division; e.g. scale 2 makes
                // a 512-pixel image, and pixel (3,5) takes tile (1,2).
                img.setRGB(x, y, TileColors.rgb(map.tileAt(x / scale, y / scale)));
            }
        }
        // A bare file name has no parent, so no folder is created for it.
        if (out.getParent() != null) Files.createDirectories(out.getParent());
        ImageIO.write(img, "png", out.toFile());
    }
}
