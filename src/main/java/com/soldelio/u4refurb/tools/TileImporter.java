package com.soldelio.u4refurb.tools;

import com.soldelio.u4refurb.gfx.EgaPalette;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Imports square source images as 128x128 modern tile PNGs.
 *
 * Output names follow tile_NNN.png (plus tile_NNN_fK.png for animation
 * frames K=2..n). Sources are converted to ARGB and resized with halving
 * passes followed by a final bicubic step. Also writes previews into a
 * "previews" subfolder: a 3x3 tiling for seamless terrain ids, and a row of
 * three tiles showing the imported tile between two neighbours, so the
 * artist can check seams and neighbour fit.
 */
public final class TileImporter {

    public static final int TILE_SIZE = 128;

    /** Terrain ids whose tiles are expected to tile seamlessly. */
    public static final Set<Integer> SEAMLESS_TERRAIN =
            Set.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 0x4C);

    private static final int GRASS_ID = 0x04;

    // Edge length of an EGA tile in pixels.
    private static final int EGA_TILE = 16;

    /**
     * preview3x3 is null for ids outside SEAMLESS_TERRAIN. srcSize is the source edge length
     * before resizing.
     */
    public record Result(int id, int frame, int srcSize, Path out,
                         Path preview3x3, Path previewContext) {
    }

    private TileImporter() {}

    /**
     * Imports one image as tile id / frame. egaTiles (may be null) supplies
     * the EGA grass used as neighbour in the context preview when no modern
     * grass tile exists yet. Seamless ids are shown between copies of
     * themselves; all others between grass.
     */
    public static Result importTile(Path src, int id, int frame, Path modernDir, int[][] egaTiles)
            throws IOException {
        // The 0-255 limit keeps %03d names at exactly three digits.
        if (id < 0 || id > 0xFF) {
            throw new IllegalArgumentException("Tile id must be 0-255, got: " + id);
        }
        if (frame < 1) {
            throw new IllegalArgumentException("Frame must be >= 1, got: " + frame);
        }
        if (!Files.isRegularFile(src)) {
            throw new IllegalArgumentException("Source file not found: " + src);
        }

        // ImageIO.read returns null when no installed reader handles the file's format.
        BufferedImage image = ImageIO.read(src.toFile());
        if (image == null) {
            throw new IllegalArgumentException("Not a readable image: " + src);
        }
        // Only square sources are accepted, because every resize step draws into a square target.
        if (image.getWidth() != image.getHeight()) {
            throw new IllegalArgumentException("Source must be square, got "
                    + image.getWidth() + "x" + image.getHeight() + ": " + src);
        }

        BufferedImage tile = resizeHighQuality(image, TILE_SIZE);

        // Frame 1 has no suffix, so it shares the plain name that single-frame tiles use.
        String stem = frame == 1 ? String.format("tile_%03d", id)
                : String.format("tile_%03d_f%d", id, frame);
        Path out = modernDir.resolve(stem + ".png");
        Files.createDirectories(modernDir);
        ImageIO.write(tile, "png", out.toFile());

        Path previewDir = modernDir.resolve("previews");
        Files.createDirectories(previewDir);

        Path preview3x3 = null;
        if (SEAMLESS_TERRAIN.contains(id)) {
            preview3x3 = previewDir.resolve(stem + "_3x3.png");
            ImageIO.write(tiled(tile, 3, 3), "png", preview3x3.toFile());
        }

        // Context preview: neighbour, tile under test, neighbour.
        // Seamless ids are flanked by themselves, all others by grass.
        // Both flanks are the same image instance. It is only drawn, never changed.
        BufferedImage neighbour = SEAMLESS_TERRAIN.contains(id)
                ? tile : grassNeighbor(modernDir, egaTiles);
        Path previewContext = previewDir.resolve(stem + "_context.png");
        ImageIO.write(rowOf(neighbour, tile, neighbour), "png", previewContext.toFile());

        return new Result(id, frame, image.getWidth(), out, preview3x3, previewContext);
    }

    /** Imports every NNN.png in a folder (optional _fK frame suffix). */
    public static List<Result> importBatch(Path folder, Path modernDir, int[][] egaTiles)
            throws IOException {
        if (!Files.isDirectory(folder)) {
            throw new IllegalArgumentException("Not a folder: " + folder);
        }
        // Ids up to 999 match here, but anything above 255 throws in importTile and ends the
        // batch. Files imported before that point stay written.
        Pattern name = Pattern.compile("(?:tile_)?(\\d{1,3})(?:_f(\\d+))?\\.png",
                Pattern.CASE_INSENSITIVE);
        List<Result> results = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder, "*.png")) {
            List<Path> files = new ArrayList<>();
            stream.forEach(files::add);
            // Sorting gives a repeatable order. A grass tile written earlier in the batch becomes
            // the neighbour in later context previews.
            files.sort(null);
            for (Path file : files) {
                Matcher m = name.matcher(file.getFileName().toString().toLowerCase(Locale.ROOT));
                if (!m.matches()) {
                    System.out.println("  skipped (name not NNN[_fK].png): "
                            + file.getFileName());
                    continue;
                }
                int id = Integer.parseInt(m.group(1));
                int frame = m.group(2) == null ? 1 : Integer.parseInt(m.group(2));
                results.add(importTile(file, id, frame, modernDir, egaTiles));
            }
        }
        return results;
    }

    /**
     * Resizes through halving passes so large sources shrink smoothly
     * instead of aliasing in a single bicubic jump.
     */
    static BufferedImage resizeHighQuality(BufferedImage src, int target) {
        BufferedImage current = toArgb(src);
        // Example: 1024 goes to 512, 256, 128. 600 goes to 300, 150, then one bicubic step to 128.
        // Sources smaller than 128 are enlarged in a single step.
        while (current.getWidth() / 2 >= target) {
            int next = Math.max(target, current.getWidth() / 2);
            current = step(current, next);
        }
        if (current.getWidth() != target) {
            current = step(current, target);
        }
        return current;
    }

    private static BufferedImage step(BufferedImage src, int size) {
        BufferedImage out = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        g.drawImage(src, 0, 0, size, size, null);
        g.dispose();
        return out;
    }

    private static BufferedImage toArgb(BufferedImage src) {
        // An ARGB source is returned as is, not copied. The later steps only read from it.
        if (src.getType() == BufferedImage.TYPE_INT_ARGB) {
            return src;
        }
        BufferedImage out = new BufferedImage(src.getWidth(), src.getHeight(),
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.drawImage(src, 0, 0, null);
        g.dispose();
        return out;
    }

    private static BufferedImage tiled(BufferedImage tile, int cols, int rows) {
        BufferedImage out = new BufferedImage(tile.getWidth() * cols, tile.getHeight() * rows,
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                g.drawImage(tile, x * tile.getWidth(), y * tile.getHeight(), null);
            }
        }
        g.dispose();
        return out;
    }

    private static BufferedImage rowOf(BufferedImage left, BufferedImage middle,
                                       BufferedImage right) {
        // The row is sized for three 128 px tiles, and every caller passes tiles already at that
        // size.
        BufferedImage out = new BufferedImage(TILE_SIZE * 3, TILE_SIZE,
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.drawImage(left, 0, 0, null);
        g.drawImage(middle, TILE_SIZE, 0, null);
        g.drawImage(right, TILE_SIZE * 2, 0, null);
        g.dispose();
        return out;
    }

    /** Prefers the already-imported modern grass tile, falls back to the
     * EGA grass tile scaled up, then to flat green. */
    private static BufferedImage grassNeighbor(Path modernDir, int[][] egaTiles)
            throws IOException {
        Path modernGrass = modernDir.resolve(String.format("tile_%03d.png", GRASS_ID));
        if (Files.isRegularFile(modernGrass)) {
            // Rescaling keeps the neighbour at 128 px ARGB whatever the size of the stored file.
            return resizeHighQuality(ImageIO.read(modernGrass.toFile()), TILE_SIZE);
        }
        BufferedImage out = new BufferedImage(TILE_SIZE, TILE_SIZE,
                BufferedImage.TYPE_INT_ARGB);
        if (egaTiles != null) {
            int[] grass = egaTiles[GRASS_ID];
            for (int y = 0; y < TILE_SIZE; y++) {
                // This is a nearest-neighbour upscale. y*16/128 equals y/8, so every EGA pixel
                // becomes an 8x8 block (y 0-7 maps to row 0, y 127 to row 15).
                int sy = (y * EGA_TILE) / TILE_SIZE;
                for (int x = 0; x < TILE_SIZE; x++) {
                    int sx = (x * EGA_TILE) / TILE_SIZE;
                    // Each EGA tile holds 256 row-major palette indices, and alpha is forced
                    // opaque.
                    out.setRGB(x, y, 0xFF000000 | EgaPalette.RGB[grass[sy * EGA_TILE + sx]]);
                }
            }
        } else {
            Graphics2D g = out.createGraphics();
            g.setColor(new Color(0x50A046));
            g.fillRect(0, 0, TILE_SIZE, TILE_SIZE);
            g.dispose();
        }
        return out;
    }

}
