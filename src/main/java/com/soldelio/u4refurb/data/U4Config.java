package com.soldelio.u4refurb.data;

import com.soldelio.u4refurb.dev.DevBridge;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The settings file the game keeps outside its own directory: {@code u4refurb.json} in the config
 * dir ({@link AppDirs#configDir()}). Holds:
 *
 * <ul>
 *   <li>{@code dataDir} — where the original Ultima IV PC data lives.</li>
 *   <li>{@code textSize} — dialogue text size; written by {@link #save()} only when set.</li>
 *   <li>{@code zoomPpt} — display zoom in per-mille (1000 = native); written only when set.</li>
 *   <li>{@code audioMuted} — nonzero when audio is muted; written only when set.</li>
 *   <li>{@code tileset} — the selected tileset key; written only when set.</li>
 * </ul>
 *
 * <p>Hand-rolled minimal JSON so {@code core} needs no json dependency.</p>
 */
public final class U4Config {

    /** Absolute path to the directory holding the Ultima IV .EGA/.MAP/.TLK files, or null/blank = unset. */
    public String dataDir;
    /** Dialogue text size; 0 = never set (keep the built-in default). */
    public int textSize;
    /** Display zoom in per-mille (1000 = native); 0 = never set (keep the built-in native default). */
    public int zoomPpt;
    /** Nonzero when audio is muted; 0 = not set. */
    public int audioMuted;
    /** Key of the selected tileset; null = not set. */
    public String tileset;

    /**
     * Fixed file name in the config dir; save() and load() both go through it.
     */
    public static Path configPath() { return AppDirs.configDir().resolve("u4refurb.json"); }

    /** Loads the config, or returns an empty one if missing/unreadable (callers treat absent keys as "unset").
     *  A dev build with no dataDir of its own inherits the production config's data folder, read-only. */
    public static U4Config load() {
        U4Config c = new U4Config();
        Path file = configPath();
        // A missing file still gets the dev-build fallback for dataDir, so a fresh dev checkout
        // can find the game data.
        if (!Files.isRegularFile(file)) {
            return borrowDataDirForDev(c);
        }
        try {
            // If readString throws, no field has been read yet, so every field keeps its zero/null
            // default.
            String json = Files.readString(file);
            c.dataDir = readStringField(json, "dataDir");
            c.textSize = readIntField(json, "textSize");
            c.zoomPpt = readIntField(json, "zoomPpt");
            c.audioMuted = readIntField(json, "audioMuted");
            c.tileset = readStringField(json, "tileset");
        } catch (IOException e) {
            System.err.println("[U4Config] Could not read " + file + ": " + e.getMessage());
        }
        // Runs after both a good read and a failed one, so any blank dataDir gets the dev
        // fallback.
        if (c.dataDir == null || c.dataDir.isBlank()) borrowDataDirForDev(c);
        return c;
    }

    /** Dev builds read the production config file from %APPDATA%, taking only dataDir out of it —
     *  see {@link #load()}. Nothing is written back to it. */
    private static U4Config borrowDataDirForDev(U4Config c) {
        if (!DevBridge.isDevBuild()) return c;
        // Only fills a blank dataDir; a dataDir the dev config already has is never replaced.
        if (c.dataDir != null && !c.dataDir.isBlank()) return c;
        String appData = System.getenv("APPDATA");
        if (appData == null || appData.isBlank()) return c;
        // Fixed layout under APPDATA, built here rather than through AppDirs.
        Path prod = Path.of(appData, AppDirs.APP_FOLDER_RELEASE, "config", "u4refurb.json");
        if (!Files.isRegularFile(prod)) return c;
        try {
            String borrowed = readStringField(Files.readString(prod), "dataDir");
            if (borrowed != null && !borrowed.isBlank()) {
                c.dataDir = borrowed;
                System.out.println("[U4Config] dev build: borrowed the Ultima IV data directory from the production config (read-only): " + borrowed);
            }
        } catch (IOException ignored) {} // an unreadable prod config just falls through
        return c;
    }

    public void save() {
        Path file = configPath();
        try {
            Files.createDirectories(file.getParent());
            // dataDir is always written, as the literal null when unset. The other keys are
            // written only when positive, so a zero or negative value is dropped and reads back as
            // 0.
            String json = "{\n"
                + "  \"dataDir\": " + quote(dataDir) + (textSize > 0 ? ",\n  \"textSize\": " + textSize : "")
                + (zoomPpt > 0 ? ",\n  \"zoomPpt\": " + zoomPpt : "")
                + (audioMuted > 0 ? ",\n  \"audioMuted\": " + audioMuted : "")
                + (tileset != null && !tileset.isBlank() ? ",\n  \"tileset\": " + quote(tileset) : "")
                + "\n}\n";
            // writeString with no options creates or truncates the file, so keys not written above
            // are gone from disk.
            Files.writeString(file, json);
        } catch (IOException e) {
            System.err.println("[U4Config] Could not write " + file + ": " + e.getMessage());
        }
    }

    private static String quote(String s) {
        // Written as bare null, which readStringField returns as null because it is not a quoted
        // string.
        if (s == null) return "null";
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '\\' -> sb.append("\\\\");
                case '"'  -> sb.append("\\\"");
                // Only backslash, quote and newline are escaped. Other characters are written raw
                // and read back unchanged.
                case '\n' -> sb.append("\\n");
                default   -> sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    private static int readIntField(String json, String field) {
        int keyAt = json.indexOf("\"" + field + "\"");
        if (keyAt < 0) return 0;
        int colon = json.indexOf(':', keyAt);
        if (colon < 0) return 0;
        int i = colon + 1;
        while (i < json.length() && Character.isWhitespace(json.charAt(i))) i++;
        int start = i;
        while (i < json.length() && Character.isDigit(json.charAt(i))) i++;
        try { return Integer.parseInt(json.substring(start, i)); } catch (Exception ignored) { return 0; }
    }

    /** Reads a JSON string field, handling the escapes {@link #quote} writes; null when the value is not a string. */
    private static String readStringField(String json, String field) {
        int keyAt = json.indexOf("\"" + field + "\"");
        if (keyAt < 0) return null;
        int colon = json.indexOf(':', keyAt);
        if (colon < 0) return null;
        int start = colon + 1;
        while (start < json.length() && Character.isWhitespace(json.charAt(start))) start++;
        if (start >= json.length() || json.charAt(start) != '"') return null;
        StringBuilder sb = new StringBuilder();
        for (int i = start + 1; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '\\' && i + 1 < json.length()) {
                char n = json.charAt(++i);
                // Only \n is translated. Any other escaped character is kept as is, so \" gives "
                // and \\ gives \, which is the reverse of quote().
                sb.append(switch (n) { case 'n' -> '\n'; default -> n; });
            } else if (c == '"') return sb.toString();
            else sb.append(c);
        }
        // An unterminated string counts as absent.
        return null;
    }
}
