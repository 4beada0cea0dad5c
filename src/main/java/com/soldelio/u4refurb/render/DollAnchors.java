package com.soldelio.u4refurb.render;

import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.soldelio.u4refurb.data.AppDirs;
import com.soldelio.u4refurb.world.ArmorTier;
import com.soldelio.u4refurb.world.CharacterClass;
import com.soldelio.u4refurb.world.Gender;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Weapon-anchor table for the doll set, read from {@code dolls/WEAPON_ANCHORS.json}: where the
 *  weapon image sits on each doll, keyed by class, optional gender and look.
 *
 *  Fractions are relative to the source image (top-left origin); {@link Anchor#screenX} and
 *  {@link Anchor#screenY} turn them into pixels for a drawn doll rect. No file or missing entry =
 *  {@link #get} returns null. A missing or unreadable file is never fatal; the table is just
 *  empty. */
public final class DollAnchors {
    /**
     * Looked up under assetsDir/dolls.
     */
    private static final String FILE = "WEAPON_ANCHORS.json";

    /** A weapon placement: {@code filename} is the doll file it was measured on;
     *  {@code fx}/{@code fy} are the source-image fraction of the anchor point;
     *  {@code estimated} marks entries that were not measured. */
    public record Anchor(String filename, CharacterClass klass, ArmorTier look,
            float fx, float fy, boolean estimated) {
        /**
         * fx is a fraction of the width from the left. fy is measured from the top while screen y
         * grows upward, hence 1 - fy in screenY. With fy=0.25, dy=0 and dh=400, screenY is 300.
         */
        public float screenX(float dx, float dw) { return dx + fx * dw; }
        /** @param dy the doll rect's screen bottom-left y; @param dh its height */
        public float screenY(float dy, float dh) { return dy + (1f - fy) * dh; }
    }

    /**
     * Filled lazily and cached, including when empty. The counters and status are only meaningful
     * after load() has run.
     */
    private static Map<String, Anchor> table; // null until loaded
    private static int measured;
    private static int estimated;
    private static String status = "not loaded"; // what the load logged, for diagnostics

    private DollAnchors() {}

    public static Anchor get(CharacterClass klass, ArmorTier look) {
        // The key is the lower-cased class name, an underscore, then the look token, matching the
        // keys built in load. This lookup never finds gender-specific entries.
        return load().get(klass.name().toLowerCase(Locale.ROOT) + "_" + look.token);
    }

    /** Gender-aware lookup: prefers the per-gender entry, else falls back to the gender-less one. */
    public static Anchor get(CharacterClass klass, Gender gender, ArmorTier look) {
        String k = klass.name().toLowerCase(Locale.ROOT);
        Anchor a = load().get(k + "_" + gender.token + "_" + look.token);
        return a != null ? a : load().get(k + "_" + look.token);
    }

    /** Screen position of the anchor for a doll drawn at (dx, dy, dw, dh), written into out;
     *  null when there is no anchor. */
    public static float[] resolve(CharacterClass klass, ArmorTier look, float dx, float dy, float dw, float dh,
            float[] out) {
        // out needs at least two slots. The same array is returned.
        Anchor a = get(klass, look);
        if (a == null) return null;
        out[0] = a.screenX(dx, dw);
        out[1] = a.screenY(dy, dh);
        return out;
    }

    /** As above, using the gender-aware lookup when gender is known. */
    public static float[] resolve(CharacterClass klass, Gender gender, ArmorTier look, float dx, float dy, float dw,
            float dh, float[] out) {
        // A null gender falls back to the gender-less lookup.
        Anchor a = gender != null ? get(klass, gender, look) : get(klass, look);
        if (a == null) return null;
        out[0] = a.screenX(dx, dw);
        out[1] = a.screenY(dy, dh);
        return out;
    }

    public static Map<String, Anchor> all() {
        // The returned map is unmodifiable.
        return load();
    }

    public static int count() {
        return load().size();
    }

    public static int measuredCount() {
        load();
        return measured;
    }

    public static int estimatedCount() {
        load();
        return estimated;
    }

    public static String status() {
        load();
        return status;
    }

    public static synchronized void reset() {
        // The next access reloads the file from disk.
        table = null;
        status = "not loaded";
    }

    private static synchronized Map<String, Anchor> load() {
        if (table != null) return table;
        Map<String, Anchor> m = new HashMap<>();
        // Counters are reset so a reload after reset() does not add to the old counts.
        measured = estimated = 0;
        Path p = AppDirs.assetsDir().resolve("dolls").resolve(FILE);
        try {
            if (!Files.isRegularFile(p)) {
                status = "absent: " + p;
                System.out.println("[Dolls] no weapon anchors (" + p + ")");
                // A missing file is cached as an empty table, so it is not looked for again until
                // reset().
                table = Collections.unmodifiableMap(m);
                return table;
            }
            String text = new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
            JsonValue root = new JsonReader().parse(text);
            JsonValue files = root.get("files");
            int skipped = 0;
            // If "files" is missing, there are zero entries.
            for (JsonValue e = files != null ? files.child : null; e != null; e = e.next) {
                String fn = e.getString("filename", null);
                JsonValue frac = e.get("anchor_frac");
                // Entries without a filename or anchor_frac are counted as skipped.
                if (fn == null || frac == null) { skipped++; continue; }
                CharacterClass k = parseClass(e.getString("cls", null));
                ArmorTier look = parseLook(e.getString("look", null));
                if (k == null || look == null) { skipped++; continue; }
                // method defaults to measured. Only the exact string "estimated" marks an entry as
                // estimated.
                boolean est = "estimated".equals(e.getString("method", "measured"));
                Gender gen = Gender.parse(e.getString("gender", null));
                String key = k.name().toLowerCase(Locale.ROOT)
                        + (gen != null ? "_" + gen.token : "") + "_" + look.token;
                // A duplicate key overwrites the earlier entry while the counters still increase,
                // so measured + estimated can exceed count(). A missing x or y throws, and the
                // whole file is then treated as unreadable.
                m.put(key, new Anchor(fn, k, look, frac.getFloat("x"), frac.getFloat("y"), est));
                if (est) estimated++; else measured++;
            }
            status = m.size() + " anchors (" + measured + " measured, " + estimated + " estimated"
                    + (skipped > 0 ? ", " + skipped + " skipped" : "") + ")";
            System.out.println("[Dolls] weapon anchors: " + status);
        } catch (Exception ex) {
            // Any failure discards entries already parsed. The empty table is still cached.
            m.clear();
            measured = estimated = 0;
            status = "unreadable: " + ex.getMessage();
            System.out.println("[Dolls] weapon anchors unreadable: " + ex);
        }
        table = Collections.unmodifiableMap(m);
        return table;
    }

    private static CharacterClass parseClass(String s) {
        if (s == null) return null;
        // The class name is matched case-insensitively. An unknown name yields null, and the entry
        // is skipped.
        try { return CharacterClass.valueOf(s.toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException e) { return null; }
    }

    private static ArmorTier parseLook(String s) {
        if (s == null) return null;
        // The look must match a token exactly, including case.
        for (ArmorTier t : ArmorTier.values()) if (t.token.equals(s)) return t;
        return null;
    }
}
