package com.soldelio.u4refurb.render;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.soldelio.u4refurb.data.AppDirs;
import com.soldelio.u4refurb.world.Virtue;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Shared lookup for title/intro artwork and the virtue cards. Everything loads
 * from the external asset tree ({@code AppDirs.assetsDir()/art/...}). Missing
 * files resolve to null and the caller falls back to text.
 *
 * <p>Textures are cached and freed via {@link #dispose()}.
 */
public final class IntroArt {

    public static final String SPLASH =   "intro/title_splash.png";
    public static final String LOGO =     "intro/title_logo.png";
    public static final String MOONGATE = "intro/intro_moongate.png";
    public static final String GYPSY =    "intro/gypsy_scene.png";

    private final Map<String, Texture> cache = new HashMap<>();
    private final Map<String, Boolean> warned = new HashMap<>();

    /** Load (and cache) a texture relative to the art root; null if absent. */
    public Texture get(String rel) {
        // containsKey rather than a null check, so a cached miss returns null without touching the
        // disk again.
        if (cache.containsKey(rel)) return cache.get(rel);
        Texture tex = null;
        try {
            FileHandle f = Gdx.files.absolute(AppDirs.assetsDir().resolve("art").resolve(rel)
                    .toAbsolutePath().toString());
            if (f.exists()) {
                tex = new Texture(f);
                tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            }
        } catch (Exception e) { tex = null; }
        // putIfAbsent returns null only the first time, so each path is logged once.
        if (tex == null && warned.putIfAbsent(rel, true) == null) {
            Gdx.app.log("U4Refurb", "Intro art missing (" + rel + ") - text-only fallback");
        }
        // Misses are cached as null too.
        cache.put(rel, tex);
        return tex;
    }

    /** Card art for a virtue ({@code cards/card_<name>.png}); null if absent.
     *  The returned texture has its corners masked to transparent, so it can
     *  be stamped onto a shared background without a square border. */
    public Texture card(Virtue v) {
        // Locale.ROOT keeps the file name the same under any default locale.
        String rel = "cards/card_" + v.displayName.toLowerCase(Locale.ROOT) + ".png";
        // Shares the cache with get(), keyed by the relative path.
        if (cache.containsKey(rel)) return cache.get(rel);
        Texture tex = null;
        try {
            FileHandle f = Gdx.files.absolute(AppDirs.assetsDir().resolve("art").resolve(rel)
                    .toAbsolutePath().toString());
            if (f.exists()) {
                // Masking writes alpha, so the pixmap is converted to RGBA8888 first.
                Pixmap pm = toRgba(new Pixmap(f));
                maskRoundedCard(pm);
                tex = new Texture(pm);
                pm.dispose();
                tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            }
        } catch (Exception e) { tex = null; }
        if (tex == null && warned.putIfAbsent(rel, true) == null) {
            Gdx.app.log("U4Refurb", "Card art missing (" + rel + ") - text-only fallback");
        }
        cache.put(rel, tex);
        return tex;
    }

    /** Converts a pixmap to RGBA8888 so it carries an alpha channel for masking;
     *  the source is disposed if a copy is made. */
    private static Pixmap toRgba(Pixmap src) {
        // An RGBA8888 source comes back as is, so the caller disposes the result either way.
        if (src.getFormat() == Pixmap.Format.RGBA8888) return src;
        Pixmap out = new Pixmap(src.getWidth(), src.getHeight(), Pixmap.Format.RGBA8888);
        // Without blending the copy keeps source pixels verbatim instead of blending them over the
        // empty target.
        out.setBlending(Pixmap.Blending.None);
        out.drawPixmap(src, 0, 0);
        src.dispose();
        return out;
    }

    /** Sets every pixel outside a rounded-corner card rect to transparent
     *  (2.5% inset, 9% corner radius of the shorter side). */
    private static void maskRoundedCard(Pixmap pm) {
        int w = pm.getWidth(), h = pm.getHeight();
        // A 400×600 card gives inset 10 px and corner radius 36 px.
        float ins = Math.min(w, h) * 0.025f, rad = Math.min(w, h) * 0.09f;
        float l = ins, r = w - 1 - ins, b = ins, t = h - 1 - ins;

        pm.setBlending(Pixmap.Blending.None); // draw +0 = fully transparent
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float dx = 0, dy = 0;
                // dx and dy measure how far the pixel lies into a corner box; only when both are
                // positive is it tested against the corner circle.
                if (x < l + rad) dx = (l + rad) - x; else if (x > r - rad) dx = x - (r - rad);
                if (y < b + rad) dy = (b + rad) - y; else if (y > t - rad) dy = y - (t - rad);
                boolean out = x < l || x > r || y < b || y > t
                        || (dx > 0 && dy > 0 && dx * dx + dy * dy > rad * rad);
                if (out) pm.drawPixel(x, y, 0);
            }
        }
    }

    /** Draw {@code tex} fit inside the box ({@code w},{@code h}), centered. */
    public static void drawFit(SpriteBatch batch, Texture tex, float w, float h) {
        // One scale for both axes keeps the aspect; the result is centred in a box whose origin is
        // 0,0.
        float s = Math.min(w / tex.getWidth(), h / tex.getHeight());
        float dw = tex.getWidth() * s, dh = tex.getHeight() * s;
        batch.draw(tex, (w - dw) / 2f, (h - dh) / 2f, dw, dh);
    }

    /** Draw {@code tex} scaled to exactly {@code height} px tall, horizontally
     *  centered at {@code cx}, sitting its bottom edge at {@code bottomY}. */
    public static void drawAtHeight(SpriteBatch batch, Texture tex, float cx, float bottomY,
                                    float height) {
        float dw = tex.getWidth() * (height / tex.getHeight());
        batch.draw(tex, cx - dw / 2f, bottomY, dw, height);
    }

    public void dispose() {
        // Cached misses are null and skipped; clearing lets later calls reload.
        for (Texture t : cache.values()) if (t != null) t.dispose();
        cache.clear();
    }
}
