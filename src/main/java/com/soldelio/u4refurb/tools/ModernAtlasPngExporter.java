package com.soldelio.u4refurb.tools;

import com.soldelio.u4refurb.gfx.EgaPalette;
import com.soldelio.u4refurb.gfx.ModernTileset;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

/**
 * --export-atlas-png: bakes the 16x16 modern map-tile atlas to a single PNG.
 *
 * <p>One cell per map index: a tile's own {@code tile_NNN.png} (resized to the
 * cell) wins; otherwise the PNG of its decoration family base is used; otherwise
 * the EGA tile is drawn scaled up.</p>
 */
public final class ModernAtlasPngExporter {

    private static final int CELL = 64;

    private ModernAtlasPngExporter() {}

    /**
     * Writes the atlas PNG.
     * @return {tiles with their own PNG, tiles filled from their family base} counts
     */
    public static int[] export(Path modernDir, int[][] egaTiles, Path out) throws IOException {
        // A 16x16 grid of 64px cells gives a 1024x1024 atlas for ids 0-255.
        BufferedImage atlas = new BufferedImage(16 * CELL, 16 * CELL, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = atlas.createGraphics();

        int custom = 0;
        int family = 0;
        for (int id = 0; id < 256; id++) {
            // For example, id 37 goes in column 5, row 2, at (320, 128).
            int ox = (id % 16) * CELL;
            int oy = (id / 16) * CELL;
            Path png = modernDir.resolve(String.format("tile_%03d.png", id));
            if (Files.isRegularFile(png)) {
                custom++;
            } else {
                // A variant with no art of its own shows its family base's tile.
                int fb = ModernTileset.familyBase(id);
                Path fbPng = modernDir.resolve(String.format("tile_%03d.png", fb));
                // A tile that is its own family base is not counted as a family fill.
                if (fb != id && Files.isRegularFile(fbPng)) {
                    png = fbPng;
                    family++;
                }
            }
            // Checked again because png may still point at the tile's own missing file.
            if (Files.isRegularFile(png)) {
                g.drawImage(TileImporter.resizeHighQuality(ImageIO.read(png.toFile()), CELL), ox, oy, null);
            } else if (egaTiles != null) {
                drawEgaScaled(atlas, egaTiles[id], ox, oy);
            }
        }
        g.dispose();

        // getParent() is null for a bare file name, which writes into the working directory.
        if (out.getParent() != null) Files.createDirectories(out.getParent());
        ImageIO.write(atlas, "png", out.toFile());
        return new int[]{custom, family};
    }

    /** Nearest-neighbor upscale of one EGA tile into its atlas cell. */
    private static void drawEgaScaled(BufferedImage atlas, int[] indices, int ox, int oy) {
        for (int y = 0; y < CELL; y++) {
            // A 4x nearest-neighbour scale: source row = y/4, so y=63 reads row 15.
            int sy = y * 16 / CELL;
            for (int x = 0; x < CELL; x++) {
                int sx = x * 16 / CELL;
                atlas.setRGB(ox + x, oy + y, 0xFF000000 | EgaPalette.RGB[indices[sy * 16 + sx]]);
            }
        }
    }
}
