package com.soldelio.u4refurb.tools;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * Generates the sign tiles: one blackletter letter per tile for A-Z, written
 * as tile_NNN.png starting at {@link #FIRST_ID}, each drawn on a grained
 * parchment background with wooden rules along the top and bottom edges.
 */
public final class SignTileGenerator {

    public static final int TILE_SIZE = 128;

    // Tile id of the letter A; the letters take ids 96..121 in alphabet order.
    public static final int FIRST_ID = 0x60;

    /**
     * Wooden rule thickness in pixels. The top and bottom rules use it as a height, and the side
     * rules in blankSign use it as a width.
     */
    private static final int RULE_HEIGHT = 5;

    // Space kept free between the tile edges / rules and the letter.
    private static final int MARGIN_X = 4;
    private static final int MARGIN_Y = 2;

    private static final Color PARCHMENT = new Color(0xE8DAB0);
    private static final Color RULE_WOOD = new Color(0x4E3620);

    private SignTileGenerator() {}

    /** Renders the blackletter signs; returns the number written. */
    public static int generate(Path fontFile, Path modernDir) throws IOException, FontFormatException {
        if (!Files.isRegularFile(fontFile)) {
            throw new IOException("Blackletter font not found: " + fontFile.toAbsolutePath()
                    + " \u2014 download UnifrakturMaguntia-Book.ttf (SIL OFL, e.g. from the google/fonts"
                    + " repo, ofl/unifrakturmaguntia) and save it at that path.");
        }
        Font base = Font.createFont(Font.TRUETYPE_FONT, fontFile.toFile());

        // Measure every letter A-Z at a reference size: the largest width,
        // ascent and descent set one shared scale, so all letters come out
        // at the same size and on the same baseline.
        float refSize = 100f;
        Font refFont = base.deriveFont(refSize);
        // The context is antialiased with fractional metrics, the same settings given to each
        // tile's graphics, so the bounds measured here match the ones used when drawing.
        FontRenderContext frc = new FontRenderContext(null, true, true);
        double maxW = 0;
        double maxAsc = 0;
        double maxDesc = 0;
        for (char c = 'A'; c <= 'Z'; c++) {
            Rectangle2D b = refFont.createGlyphVector(frc, String.valueOf(c)).getVisualBounds();
            maxW = Math.max(maxW, b.getWidth());
            // Visual bounds are measured from the baseline, so a negative minY is the letter's
            // height above it.
            maxAsc = Math.max(maxAsc, -b.getMinY());
            maxDesc = Math.max(maxDesc, b.getMaxY());
        }
        double boxW = TILE_SIZE - 2 * MARGIN_X;
        double boxH = TILE_SIZE - 2 * RULE_HEIGHT - 2 * MARGIN_Y;
        // Example: the box is 120 x 114 px. If the widest letter is 90 px and the tallest span is
        // 95 px at size 100, the scale is min(1.33, 1.2) = 1.2 and the font is derived at size
        // 120.
        double scale = Math.min(boxW / maxW, boxH / (maxAsc + maxDesc));
        Font font = base.deriveFont((float) (refSize * scale));

        // Vertically centre the tallest ascent-to-descent span between the
        // rules so every letter shares one baseline.
        double ascent = maxAsc * scale;
        double setHeight = (maxAsc + maxDesc) * scale;
        // Baseline = top rule 5 + margin 2 + half the leftover height + scaled ascent.
        float baseline = (float) (RULE_HEIGHT + MARGIN_Y + (boxH - setHeight) / 2 + ascent);

        Files.createDirectories(modernDir);
        int written = 0;
        for (char letter = 'A'; letter <= 'Z'; letter++) {
            int id = FIRST_ID + (letter - 'A');
            // Seeding the grain with the tile id gives each letter its own grain, and the same
            // grain on every run.
            BufferedImage tile = background(id);

            Graphics2D g = tile.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setFont(font);

            g.setColor(new Color(0x140C06));
            GlyphVector gv = font.createGlyphVector(g.getFontRenderContext(), String.valueOf(letter));
            Rectangle2D b = gv.getVisualBounds();
            // This centres each letter on its own visual width. Subtracting minX cancels the left
            // side bearing, so a letter whose ink starts right of the origin is still centred.
            float x = (float) ((TILE_SIZE - b.getWidth()) / 2 - b.getMinX());
            Shape outline = gv.getOutline(x, baseline);
            g.fill(outline);
            // Thicken the glyph with a round-capped, round-joined outline stroke.
            g.setStroke(new BasicStroke(3.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            // The 3.5 px stroke reaches 1.75 px past the outline, and the margins take it up (4 px
            // across, 2 px down).
            g.draw(outline);
            g.dispose();

            ImageIO.write(tile, "png", modernDir.resolve(String.format("tile_%03d.png", id)).toFile());
            written++;
        }
        return written;
    }

    /** Blank sign tile: the parchment background, with a vertical wooden
     *  rule along the left and/or right edge when requested. */
    public static BufferedImage blankSign(int seed, boolean left, boolean right) {
        BufferedImage tile = background(seed);
        Graphics2D g = tile.createGraphics();
        g.setColor(RULE_WOOD);
        // Side rules are painted over the top and bottom rules from background, so the rules meet
        // at the corners.
        if (left) g.fillRect(0, 0, RULE_HEIGHT, TILE_SIZE);
        if (right) g.fillRect(TILE_SIZE - RULE_HEIGHT, 0, RULE_HEIGHT, TILE_SIZE);
        g.dispose();
        return tile;
    }

    // Parchment with per-pixel grain seeded by the given value, with wooden
    // rules along the top and bottom edges.
    private static BufferedImage background(int seed) {
        BufferedImage tile = new BufferedImage(TILE_SIZE, TILE_SIZE, BufferedImage.TYPE_INT_ARGB);
        // The long multiply cannot overflow, and equal seeds always give identical grain.
        Random grain = new Random(seed * 7919L + 12345);
        for (int y = 0; y < TILE_SIZE; y++) {
            boolean rule = y < RULE_HEIGHT || y >= TILE_SIZE - RULE_HEIGHT;
            Color base = rule ? RULE_WOOD : PARCHMENT;
            for (int x = 0; x < TILE_SIZE; x++) {
                // A single offset in -6..6 applied to all three channels lightens or darkens the
                // pixel without shifting its hue, except where clamping cuts in.
                int n = grain.nextInt(13) - 6;
                int r = clamp(base.getRed() + n);
                int green = clamp(base.getGreen() + n);
                int b = clamp(base.getBlue() + n);
                tile.setRGB(x, y, (0xFF << 24) | (r << 16) | (green << 8) | b);
            }
        }
        return tile;
    }

    private static int clamp(int c) {
        return Math.min(255, Math.max(0, c));
    }
}
