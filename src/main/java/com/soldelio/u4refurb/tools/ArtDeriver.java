/*
 * Generates tile PNGs in the modern tile directory by flipping, copying or overlaying existing
 * tiles and by painting a few new ones; run is the only entry point and handles each tile family
 * in a fixed sequence. Each source is loaded through read, which returns null for an absent file,
 * so that family is logged as skipped instead of failing. Every output goes through write, which
 * records its id for the closing summary. Fixed Random seeds make the noisy tiles identical on
 * every run. When EGA tiles are supplied, the shore flips are also checked by comparing the
 * predicted and actual heaviest white-pixel quadrants.
 */
package com.soldelio.u4refurb.tools;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * --derive-art: writes derived/programmatic tile art from tiles already drawn
 * in the modern tile directory. Everything here is deterministic and re-runnable:
 *
 *   - shore transforms of tile_049 (flips), with the predicted surf quadrant
 *     checked against the EGA originals when those are available
 *   - gate overlays 64/65/66 from tile_067 (25% / 50% / 75% of the gate height)
 *   - horizontal mirrors of already-drawn tiles
 *   - tile_073: tile_127 with a faint central glow
 *   - tile_172: a copy of tile_060
 *   - sign tiles 122-125, a black tile 126 and a near-white tile 72
 */
public final class ArtDeriver {

    /**
     * Edge length in pixels of every tile read or written here; all helpers assume square SIZE
     * images.
     */
    private static final int SIZE = 128;

    private ArtDeriver() {}

    public static void run(Path modernDir, int[][] egaTiles) throws IOException {
        List<String> derived = new ArrayList<>();
        List<String> skipped = new ArrayList<>();

        // ---- Shore family: 50=flip H, 51=flip V, 52=flip HV of 49 ----------
        BufferedImage shore = read(modernDir, 49);
        if (shore != null) {
            write(modernDir, 50, flipH(shore), derived);
            write(modernDir, 51, flipV(shore), derived);
            // Flipping both ways equals a 180-degree rotation of tile 49.
            write(modernDir, 52, flipH(flipV(shore)), derived);
            // The check only prints MATCH or MISMATCH lines; a mismatch still leaves the written
            // tiles in place.
            if (egaTiles != null) {
                // Predict where each flip puts the heaviest surf quadrant of EGA 49
                // and compare with the EGA originals of 50/51/52.
                String q = heavyQuadrant(egaQuadrantMass(egaTiles[49]));
                // flipH (mirror across x): NW<->NE, SW<->SE. flipV: NW<->SW, NE<->SE.
                String predictH = flipQuadrantH(q);
                String predictV = flipQuadrantV(q);
                // For example, NW flipped vertically gives SW, which flipped horizontally gives
                // SE.
                String predictHV = flipQuadrantH(flipQuadrantV(q));
                String[][] expect = {
                    {"50", predictH, heavyQuadrant(egaQuadrantMass(egaTiles[50]))},
                    {"51", predictV, heavyQuadrant(egaQuadrantMass(egaTiles[51]))},
                    {"52", predictHV, heavyQuadrant(egaQuadrantMass(egaTiles[52]))},
                };
                System.out.println("    shore source EGA 49 surf quadrant = " + q);
                for (String[] e : expect)
                    System.out.println("    shore " + e[0] + ": transform predicts " + e[1]
                            + ", EGA original has " + e[2]
                            + (e[1].equals(e[2]) ? "  MATCH" : "  MISMATCH!"));
            }
        } else {
            skipped.add("050-052 (source tile_049 missing)");
        }

        // ---- Gate overlays: 64/65/66 from 67 --------------------------------
        BufferedImage gate = read(modernDir, 67);
        if (gate != null) {
            // The background is built once and copied for each opening, so all three overlays
            // share the same noise.
            BufferedImage bg = edgeSampledBackground(gate);
            int[][] openings = {{64, 25}, {65, 50}, {66, 75}};   // {id, percent of gate height}
            for (int[] o : openings) {
                BufferedImage out = copy(bg);
                Graphics2D g = out.createGraphics();
                // Taken as a percentage of 128 with integer arithmetic: 25 gives 32, 50 gives 64
                // and 75 gives 96 pixels.
                int openH = SIZE * o[1] / 100;
                // The whole gate is squeezed into the bottom openH rows, and the sampled
                // background shows above it.
                g.drawImage(gate, 0, SIZE - openH, SIZE, openH, null);
                g.dispose();
                write(modernDir, o[0], out, derived);
            }
        } else {
            skipped.add("064-066 (source tile_067 missing)");
        }

        // ---- Mirrors of already-drawn tiles ---------------------------------
        int[][] mirrors = {{18, 16}, {21, 20}, {130, 128}};
        // Each pair is {target id, source id}; the target gets the source mirrored left to right.
        for (int[] m : mirrors) {
            BufferedImage src = read(modernDir, m[1]);
            if (src != null) write(modernDir, m[0], flipH(src), derived);
            else skipped.add(String.format("%03d (source tile_%03d missing)", m[0], m[1]));
        }

        // ---- Tile 73: bricks with a faint central glow ----------------------
        BufferedImage brick = read(modernDir, 127);
        if (brick != null) {
            BufferedImage out = copy(brick);
            Graphics2D g = out.createGraphics();
            int cx = SIZE / 2, cy = SIZE / 2;
            for (int r = 6; r >= 1; r--) {                       // concentric low-alpha glow
                // Alpha rises from 24 at r=6 to 84 at r=1, and smaller discs are painted over
                // larger ones, so the centre builds up the brightest.
                g.setColor(new Color(255, 255, 255, 24 + (6 - r) * 12));
                g.fillOval(cx - r, cy - r, r * 2, r * 2);
            }
            g.dispose();
            write(modernDir, 73, out, derived);
        } else {
            skipped.add("073 (source tile_127 missing)");
        }

        // ---- Tile 172: copy of the chest tile -------------------------------
        BufferedImage chest = read(modernDir, 60);
        // copy draws onto a fresh image, so tile 172 does not share pixel data with the chest
        // image that was read.
        if (chest != null) write(modernDir, 172, copy(chest), derived);
        else skipped.add("172 (source tile_060 missing)");

        // ---- Signs ----------------------------------------------------------
        write(modernDir, 122, SignTileGenerator.blankSign(122, false, false), derived);
        write(modernDir, 123, SignTileGenerator.blankSign(123, false, true), derived);
        write(modernDir, 124, SignTileGenerator.blankSign(124, true, false), derived);
        write(modernDir, 125, SignTileGenerator.blankSign(125, true, true), derived);

        // ---- Black void -----------------------------------------------------
        BufferedImage voidTile = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
        Graphics2D vg = voidTile.createGraphics();
        vg.setColor(Color.BLACK);
        vg.fillRect(0, 0, SIZE, SIZE);
        vg.dispose();
        write(modernDir, 126, voidTile, derived);

        // ---- Near-white solid -----------------------------------------------
        BufferedImage solid = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
        Graphics2D sg = solid.createGraphics();
        // Fixed seed, so the faint texture of tile 72 is the same on every run.
        Random rng = new Random(72);
        for (int y = 0; y < SIZE; y++)
            for (int x = 0; x < SIZE; x++) {
                int v = 246 + rng.nextInt(8);                    // 246..253: near white, faint texture
                // Writes the same value into the red, green and blue bytes with full alpha, giving
                // an opaque grey pixel.
                solid.setRGB(x, y, 0xFF000000 | (v << 16) | (v << 8) | v);
            }
        sg.dispose();
        write(modernDir, 72, solid, derived);

        System.out.println("[U4Refurb] --derive-art: " + derived.size() + " derived, "
                + skipped.size() + " skipped");
        System.out.println("  derived: " + String.join(", ", derived));
        if (!skipped.isEmpty()) System.out.println("  skipped: " + String.join("; ", skipped));
    }

    // ---------------------------------------------------------------------

    private static BufferedImage read(Path dir, int id) throws IOException {
        Path f = dir.resolve(String.format("tile_%03d.png", id));
        if (!Files.isRegularFile(f)) return null;
        // Every source is resized to SIZE, so the flips and overlays can assume 128 pixels
        // whatever size the stored PNG has.
        return TileImporter.resizeHighQuality(ImageIO.read(f.toFile()), SIZE);
    }

    private static void write(Path dir, int id, BufferedImage img, List<String> derived)
            throws IOException {
        // Creating the directory on each write allows output into a directory that does not exist
        // yet.
        Files.createDirectories(dir);
        ImageIO.write(img, "png", dir.resolve(String.format("tile_%03d.png", id)).toFile());
        // Ids are recorded as three-digit strings, such as "050", for the summary line.
        derived.add(String.format("%03d", id));
    }

    private static BufferedImage copy(BufferedImage src) {
        BufferedImage out = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.drawImage(src, 0, 0, null);
        g.dispose();
        return out;
    }

    private static BufferedImage flipH(BufferedImage src) {
        AffineTransform t = AffineTransform.getScaleInstance(-1, 1);
        // The scale is followed by the translation, giving x' = 128 - x, which maps the 0..128
        // pixel span back onto itself mirrored.
        t.translate(-SIZE, 0);
        return applyTransform(src, t);
    }

    private static BufferedImage flipV(BufferedImage src) {
        AffineTransform t = AffineTransform.getScaleInstance(1, -1);
        // Same construction on the y axis: y' = 128 - y.
        t.translate(0, -SIZE);
        return applyTransform(src, t);
    }

    private static BufferedImage applyTransform(BufferedImage src, AffineTransform t) {
        BufferedImage out = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.drawImage(src, t, null);
        g.dispose();
        return out;
    }

    /** Fills the 128px background by randomly sampling, row by row, the source's
     *  outer {@code se} columns on the left and right. */
    private static BufferedImage edgeSampledBackground(BufferedImage src) {
        BufferedImage out = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
        // Fixed seed so the gate background is reproducible.
        Random rng = new Random(67);
        final int se = 6;
        for (int y = 0; y < SIZE; y++)
            for (int x = 0; x < SIZE; x++) {
                // Chooses the left or right edge at random, then one of the outer six columns on
                // that side (0 to 5 or 122 to 127), always from the same row y.
                int sx = rng.nextInt(2) == 0 ? rng.nextInt(se) : (SIZE - 1 - rng.nextInt(se));
                out.setRGB(x, y, src.getRGB(sx, y));
            }
        return out;
    }

    // ---- quadrant helpers ----

    /** Count of white (EGA index 15) pixels per quadrant of a 16x16 EGA tile. */
    private static int[] egaQuadrantMass(int[] egaTile) {
        // Index is (south ? 2 : 0) + (east ? 1 : 0); for example, x=3, y=10 gives 2, SW.
        int[] mass = new int[4];   // NW, NE, SW, SE
        for (int y = 0; y < 16; y++)
            for (int x = 0; x < 16; x++)
                if (egaTile[y * 16 + x] == 15)
                    mass[(y < 8 ? 0 : 2) + (x < 8 ? 0 : 1)]++;
        return mass;
    }

    private static int[] imageQuadrantMass(BufferedImage img) {
        int[] mass = new int[4];
        // Samples every second pixel in both directions and counts those whose average channel
        // value exceeds 180.
        for (int y = 0; y < SIZE; y += 2)
            for (int x = 0; x < SIZE; x += 2) {
                int rgb = img.getRGB(x, y);
                int lum = ((rgb >> 16) & 0xFF) + ((rgb >> 8) & 0xFF) + (rgb & 0xFF);
                if (lum / 3 > 180) mass[(y < SIZE / 2 ? 0 : 2) + (x < SIZE / 2 ? 0 : 1)]++;
            }
        return mass;
    }

    private static String flipQuadrantH(String q) {
        return switch (q) {
            // Any input other than the first three, including "SE", maps to "SW".
            case "NW" -> "NE"; case "NE" -> "NW"; case "SW" -> "SE"; default -> "SW";
        };
    }

    private static String flipQuadrantV(String q) {
        return switch (q) {
            // Any input other than the first three, including "SE", maps to "NE".
            case "NW" -> "SW"; case "SW" -> "NW"; case "NE" -> "SE"; default -> "NE";
        };
    }

    private static String heavyQuadrant(int[] mass) {
        String[] names = {"NW", "NE", "SW", "SE"};
        int best = 0;
        // The comparison is strict, so ties go to the earlier quadrant in NW, NE, SW, SE order,
        // and all-zero counts give NW.
        for (int i = 1; i < 4; i++) if (mass[i] > mass[best]) best = i;
        return names[best];
    }
}
