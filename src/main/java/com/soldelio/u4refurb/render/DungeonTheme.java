package com.soldelio.u4refurb.render;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.Disposable;
import com.soldelio.u4refurb.data.AppDirs;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Procedural wall-panel theme for the first-person dungeon view. Generates
 * the per-depth panel textures in code (256×256) and can override any panel by
 * dropping {@code panel_<key>.png} into the theme folder.
 *
 * <p>Panel keys:
 * <ul>
 *   <li>{@code bg} — blank backdrop (ceiling/floor)</li>
 *   <li>{@code gapL_d} / {@code gapR_d} (d = 0..3) — opening in the left/right wall</li>
 *   <li>{@code sideL_d} / {@code sideR_d} (d = 0..3) — a wall run along a left/right corridor wall</li>
 *   <li>{@code front_d} (d = 1..3) — a wall directly ahead</li>
 *   <li>{@code door_d} / {@code secret_d} (d = 1..3) — door / secret door ahead</li>
 * </ul>
 */
public class DungeonTheme implements Disposable {

    /**
     * Side of every generated panel in pixels and the unit INSET uses; the renderer divides by N
     * to scale into its square.
     */
    public static final int N = 256;
    /** Inset (px) of each wall ring: depth d's side panels fill the band
     *  between INSET[d] and INSET[d+1]. */
    public static final int[] INSET = {0, 56, 88, 106, 116};

    public final String name;
    /**
     * Owns every texture it holds, overrides included; dispose() frees them all.
     */
    private final Map<String, Texture> panels = new HashMap<>();

    public DungeonTheme(String name) {
        this.name = name;
        // The folder need not exist: with no override found, every panel is generated.
        FileHandle dir = Gdx.files.absolute(AppDirs.assetsDir().resolve("dungeons")
                .resolve("themes").resolve(name).toAbsolutePath().toString());
        generate(dir);
    }

    /** A panel region for {@code key}, or null if it wasn't generated. */
    public TextureRegion panel(String key) {
        Texture t = panels.get(key);
        // A new region each call over the shared texture; callers must not dispose it.
        return t == null ? null : new TextureRegion(t);
    }

    // ---- Panel generation -------------------------------------------------

    private void put(String key, Pixmap pm, FileHandle dir) {
        // A user-dropped panel_<key>.png overrides the procedural one.
        FileHandle override = dir.child("panel_" + key + ".png");
        // An override replaces the generated pixmap, which is disposed unused. Its size is not
        // checked; the renderer stretches every panel to the full square.
        if (override.exists()) {
            pm.dispose();
            Texture t = new Texture(override);
            t.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
            panels.put(key, t);
            return;
        }
        Texture t = new Texture(pm);
        t.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        // Disposed only after the Texture is built, which uploads the pixels.
        pm.dispose();
        panels.put(key, t);
    }

    private void generate(FileHandle dir) {
        // Palette by theme.name.
        int[] p = switch (name) {                     // { ceilCol, floorCol, wallCol, wallDark, line, doorCol, noisey }
            case "stone"     -> new int[]{rgba(40, 40, 44), rgba(70, 58, 44), rgba(120, 120, 124), rgba(90, 90, 94), rgba(60, 60, 64), rgba(96, 64, 24), 1};
            case "deceit"    -> new int[]{rgba(18, 26, 44), rgba(48, 66, 96), rgba(120, 170, 220), rgba(70, 110, 170), rgba(210, 240, 255), rgba(90, 130, 180), 1};
            case "despise"   -> new int[]{rgba(20, 30, 18), rgba(46, 60, 36), rgba(96, 130, 76), rgba(60, 88, 48), rgba(150, 190, 120), rgba(96, 64, 24), 1};
            case "destard"   -> new int[]{rgba(28, 10, 8), rgba(56, 26, 16), rgba(140, 60, 34), rgba(92, 36, 22), rgba(255, 120, 40), rgba(70, 30, 16), 1};
            case "wrong"     -> new int[]{rgba(24, 26, 30), rgba(46, 50, 58), rgba(104, 112, 128), rgba(70, 76, 90), rgba(180, 190, 210), rgba(60, 50, 40), 1};
            case "covetous"  -> new int[]{rgba(34, 26, 10), rgba(64, 50, 22), rgba(150, 120, 52), rgba(104, 82, 34), rgba(230, 190, 90), rgba(110, 80, 30), 1};
            case "shame"     -> new int[]{rgba(26, 16, 30), rgba(50, 34, 58), rgba(110, 76, 130), rgba(74, 50, 90), rgba(190, 140, 220), rgba(80, 54, 90), 1};
            case "hythloth"  -> new int[]{rgba(16, 8, 20), rgba(36, 20, 42), rgba(84, 46, 96), rgba(54, 28, 62), rgba(160, 80, 190), rgba(60, 34, 60), 1};
            case "abyss"     -> new int[]{rgba(24, 4, 4), rgba(48, 12, 10), rgba(120, 28, 22), rgba(80, 16, 12), rgba(255, 60, 40), rgba(56, 16, 12), 1};
            default          -> new int[]{rgba(0, 0, 0), rgba(85, 85, 85), rgba(85, 85, 170), rgba(50, 50, 120), rgba(255, 255, 255), rgba(170, 85, 0), 0};
        };
        boolean stone = p[6] == 1;
        int ceil = p[0], floor = p[1], wall = p[2], wallDark = p[3], line = p[4], door = p[5];

        // Blank backdrop.
        Pixmap bg = newPm();
        // Pixmap rows grow downward, so the first fill is the upper (ceiling) half.
        bg.setColor(ceil); bg.fillRectangle(0, 0, N, N / 2);
        bg.setColor(floor); bg.fillRectangle(0, N / 2, N, N / 2);
        if (stone) noise(bg, 12);
        put("bg", bg, dir);

        // Side wall panels per depth (L/R).
        for (int d = 0; d < 4; d++) {
            // Ring d covers columns o0 to o1 - 1, e.g. 56 to 87 at depth 1.
            int o0 = INSET[d], o1 = INSET[d + 1];
            // Left-wall run: trapezoid from inset o0 to o1 whose top and
            // bottom edges converge toward the center.
            Pixmap L = newPm();
            for (int x = o0; x < o1; x++) {
                L.setColor(shade(wall, stone, x, d));
                // Column x spans rows x to N - 1 - x, so the run narrows one pixel top and bottom
                // per column, giving 45° edges.
                L.drawLine(x, x, x, N - 1 - x);
            }
            L.setColor(line);
            L.drawLine(o0, o0, o1, o1);              // top edge
            L.drawLine(o0, N - 1 - o0, o1, N - 1 - o1);
            if (!stone) L.drawLine(o0, o0, o0, N - 1 - o0);
            if (stone) noise(L, 10);
            put("sideL_d" + d, L, dir);

            // Right-wall run (mirrored).
            Pixmap R = newPm();
            for (int x = o0; x < o1; x++) {
                // Mirrors the column about the centre: x = 0 gives 255.
                int mx = N - 1 - x;
                R.setColor(shade(wall, stone, x, d));
                R.drawLine(mx, x, mx, N - 1 - x);
            }
            R.setColor(line);
            R.drawLine(N - 1 - o0, o0, N - 1 - o1, o1);
            R.drawLine(N - 1 - o0, N - 1 - o0, N - 1 - o1, N - 1 - o1);
            if (stone) noise(R, 10);
            put("sideR_d" + d, R, dir);

            // Side gap: nothing on that wall — dark opening only.
            Pixmap GL = newPm();
            GL.setColor(stone ? rgba(18, 16, 14) : rgba(20, 20, 20));
            // Only rows o1 to N - 1 - o1 are filled, the height of the next ring's opening; at
            // depth 0, columns 0–55, rows 56–199. The rest stays transparent so the backdrop
            // shows.
            for (int x = o0; x < o1; x++) GL.drawLine(x, o1, x, N - 1 - o1);
            put("gapL_d" + d, GL, dir);
            Pixmap GR = newPm();
            GR.setColor(stone ? rgba(18, 16, 14) : rgba(20, 20, 20));
            for (int x = o0; x < o1; x++) GR.drawLine(N - 1 - x, o1, N - 1 - x, N - 1 - o1);
            put("gapR_d" + d, GR, dir);
        }

        // Front panels per depth: wall / door / secret, inset by the ring depth.
        for (int d = 1; d <= 3; d++) {
            // A front face at depth d fills the square inset INSET[d], where depth d - 1's side
            // panels end: o = 56, s = 144 at depth 1; o = 106, s = 44 at depth 3.
            int o = INSET[d];
            int s = N - 2 * o;
            // Wall face.
            Pixmap F = newPm();
            F.setColor(wallDark);
            F.fillRectangle(o, o, s, s);
            F.setColor(line);
            F.drawRectangle(o, o, s, s);
            if (stone) {
                noise(F, 10);
                F.setColor(rgba(70, 70, 74));
                // Courses at s/4, s/2 and 3s/4 below the top, drawn after noise so they stay even;
                // s is at least 44, so the step is never zero.
                for (int b = o + s / 4; b < o + s; b += s / 4) F.drawLine(o, b, o + s - 1, b);
            }
            put("front_d" + d, F, dir);
            // Door.
            Pixmap D = newPm();
            D.setColor(wallDark);
            D.fillRectangle(o, o, s, s);
            D.setColor(door);
            // The door spans the middle half of the width and the lower two thirds, its bottom on
            // the face's bottom edge.
            D.fillRectangle(o + s / 4, o + s / 3, s / 2, 2 * s / 3);
            D.setColor(line);
            D.drawRectangle(o, o, s, s);
            D.drawRectangle(o + s / 4, o + s / 3, s / 2, 2 * s / 3);
            put("door_d" + d, D, dir);
            // Secret door (subtle seam).
            Pixmap S = newPm();
            S.setColor(wallDark);
            S.fillRectangle(o, o, s, s);
            S.setColor(line);
            S.drawRectangle(o, o, s, s);
            S.setColor(stone ? rgba(50, 50, 54) : rgba(120, 120, 200));
            // The seam runs down the centre over the middle three fifths.
            S.drawLine(o + s / 2, o + s / 5, o + s / 2, o + 4 * s / 5);
            put("secret_d" + d, S, dir);
        }
    }

    private static Pixmap newPm() {
        Pixmap pm = new Pixmap(N, N, Pixmap.Format.RGBA8888);
        // Starts fully transparent so undrawn areas let the backdrop through and noise() skips
        // them.
        pm.setColor(0, 0, 0, 0);
        pm.fill();
        return pm;
    }

    /** Darken stone walls with corridor depth so the grid reads three-dimensional. */
    private static int shade(int base, boolean stone, int x, int d) {
        if (!stone) return base;
        int f = 100 - d * 10; // depth 0 lightest ... depth 3 darkest
        // Colours are packed RGBA8888, red in the top byte; alpha is forced back to 0xFF. f is
        // 100, 90, 80, 70 for depths 0–3.
        int r = ((base >>> 24) & 0xFF) * f / 100;
        int g = ((base >>> 16) & 0xFF) * f / 100;
        int b = ((base >>> 8) & 0xFF) * f / 100;
        return (r << 24) | (g << 16) | (b << 8) | 0xFF;
    }

    /** Subtle stone speckle over already-drawn opaque pixels (skips transparent). */
    private static void noise(Pixmap pm, int amount) {
        // A fixed seed gives the same speckle every run, restarted for each panel.
        Random rng = new Random(12345);
        // Every second pixel in each direction, a quarter of the panel.
        for (int y = 0; y < N; y += 2) {
            for (int x = 0; x < N; x += 2) {
                int px = pm.getPixel(x, y);
                if ((px & 0xFF) == 0) continue; // transparent
                // n falls in -amount..amount - 1, e.g. -10..9 for 10; amount must be positive or
                // nextInt throws.
                int n = rng.nextInt(amount * 2) - amount;
                int r = clamp(((px >>> 24) & 0xFF) + n);
                int g = clamp(((px >>> 16) & 0xFF) + n);
                int b = clamp(((px >>> 8) & 0xFF) + n);
                pm.drawPixel(x, y, (r << 24) | (g << 16) | (b << 8) | 0xFF);
            }
        }
    }

    /**
     * Keeps each channel in 0..255 so a shifted value cannot spill into the next byte.
     */
    private static int clamp(int v) { return Math.min(255, Math.max(0, v)); }

    private static int rgba(int r, int g, int b) {
        return (r << 24) | (g << 16) | (b << 8) | 0xFF;
    }

    @Override
    public void dispose() {
        panels.values().forEach(Texture::dispose);
    }
}
