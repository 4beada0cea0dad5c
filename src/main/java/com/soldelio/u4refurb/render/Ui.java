package com.soldelio.u4refurb.render;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;

/**
 * Live UI text size. The shared BitmapFont's scale follows {@link #scale()},
 * so changing the size step changes all text drawn with it at once.
 *
 * The font's default nearest-neighbor filter turns scaled text blocky, so we
 * switch the font's texture to Linear, which antialiases the scaled glyphs.
 */
public final class Ui {
    private Ui() {}

    public static final int MIN_SIZE = 1, MAX_SIZE = 7, DEFAULT_SIZE = 4;

    // Indexed by size step; index 0 unused.
    private static final float[] SCALES = {0f, 0.85f, 1.0f, 1.2f, 1.4f, 1.65f, 1.9f, 2.2f};

    private static int size = DEFAULT_SIZE;
    private static BitmapFont font;

    public static int size() { return size; }

    public static void setSize(int newSize) {
        // Clamped to 1..7, so SCALES is never read at the unused index 0 or past its end. For
        // example, 9 becomes 7.
        size = Math.max(MIN_SIZE, Math.min(MAX_SIZE, newSize));
        // If no font exists yet, font() applies the current scale when it creates one.
        if (font != null) font.getData().setScale(scale());
    }

    public static float scale() { return SCALES[size]; }

    public static BitmapFont font() {
        if (font == null) {
            font = new BitmapFont();
            font.getRegion().getTexture().setFilter(
                Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            // Player-typed text (names, save names) must never become markup.
            font.getData().markupEnabled = false;
            font.getData().setScale(scale());
        }
        return font;
    }

    /** Line height at the current scale: 16 base px of type plus 6 px spacing. */
    public static float lineH() { return 16f * scale() + 6f; }

    /** Characters that fit a pixel width at the current scale, assuming an
     *  average glyph of 7.2 base px; never fewer than 16. */
    public static int wrapCols(float pixelWidth) {
        // At scale 1.0, 720 px gives 100 columns and at 2.2 it gives 45; 100 px would give 13,
        // which is raised to 16.
        return Math.max(16, (int) (pixelWidth / (7.2f * scale())));
    }

    public static void dispose() {
        // Cleared so the next font() call builds a new font instead of returning a disposed one.
        if (font != null) { font.dispose(); font = null; }
    }
}
