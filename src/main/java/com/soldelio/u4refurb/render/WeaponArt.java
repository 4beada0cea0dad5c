package com.soldelio.u4refurb.render;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.soldelio.u4refurb.data.AppDirs;
import com.soldelio.u4refurb.world.Weapon;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Weapon overlay art, resolved by weapon token from
 * {@code assets/weapons/<token>.png}. Textures are loaded lazily, cached,
 * disposed on {@link #reset()}, and a missing or unreadable file yields null
 * instead of a crash.
 */
public final class WeaponArt {
    private static final Map<Weapon, Texture> cache = new HashMap<>();

    private WeaponArt() {}

    /** The file-name token for a weapon. */
    public static String token(Weapon w) {
        // Locale.ROOT keeps the token the same whatever the default locale is, for example under
        // Turkish dotted-i rules.
        return w.name().toLowerCase(Locale.ROOT);
    }

    /** Every weapon that can draw an overlay: everything except bare HANDS. */
    public static Weapon[] overlayWeapons() {
        return Arrays.stream(Weapon.values())
            .filter(w -> w != Weapon.HANDS)
            .toArray(Weapon[]::new);
    }

    /** Whether an art file exists for a weapon; file existence is the entire contract. */
    public static boolean hasArt(Weapon w) {
        if (w == null || w == Weapon.HANDS) return false;
        // Checks the disk on every call, unlike get(). A file added after a failed get() makes
        // this true while get() still returns the cached null.
        return Files.isRegularFile(AppDirs.assetsDir()
            .resolve("weapons").resolve(token(w) + ".png"));
    }

    /** The overlay for a weapon, or null — null and HANDS get nothing. */
    public static synchronized Texture get(Weapon w) {
        if (w == null || w == Weapon.HANDS) return null;
        // containsKey rather than a null check, so a failed load is cached too and not retried
        // until reset().
        if (cache.containsKey(w)) return cache.get(w);
        Texture t = load(token(w) + ".png");
        cache.put(w, t);
        return t;
    }

    private static Texture load(String fileName) {
        try {
            FileHandle f = Gdx.files.absolute(
                AppDirs.assetsDir().resolve("weapons").resolve(fileName).toAbsolutePath().toString());
            // A missing file returns null quietly; only files that exist but fail to load are
            // logged as unreadable.
            if (!f.exists()) return null;
            Texture t = new Texture(f);
            t.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            System.out.println("[Equipment] weapon art loaded: " + fileName);
            return t;
        } catch (Exception e) {
            System.out.println("[Equipment] weapon art unreadable: " + fileName + " (" + e.getMessage() + ")");
            return null;
        }
    }

    public static synchronized void reset() {
        // Null entries from failed loads are skipped. After clear(), the next get() loads from
        // disk again.
        for (Texture t : cache.values()) if (t != null) t.dispose();
        cache.clear();
    }
}
