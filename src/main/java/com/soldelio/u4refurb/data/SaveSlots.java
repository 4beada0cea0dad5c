package com.soldelio.u4refurb.data;

import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonWriter;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

/**
 * The slot-based save catalog. Eight fixed slots: two reserved ones
 * (Autosave, Quicksave) plus six manual slots.
 *
 * <p>Each slot is one file in the saves directory:</p>
 * <ul>
 *   <li>manual: {@code slot-N.json} for untitled, {@code slot-N <title>.json}
 *       once titled (titled slots are found by the {@code slot-N} prefix);</li>
 *   <li>autosave / quicksave: {@code autosave.json} / {@code quicksave.json}.</li>
 * </ul>
 * Each file carries the save blob plus {@link SlotMeta} for the picker UI.
 */
public final class SaveSlots {

    /**
     * Manual ids run slot-1 to slot-6; with the two reserved slots this makes the eight entries of
     * slotIds().
     */
    public static final int MANUAL_SLOTS = 6;
    public static final String AUTOSAVE = "autosave";
    public static final String QUICKSAVE = "quicksave";

    /** Per-slot metadata shown in the slot picker. */
    public static class SlotMeta {
        public String slotId = "";
        public String kind = "MANUAL";   // AUTOSAVE | QUICKSAVE | MANUAL
        /** Slot title: the given display name, or the slot's default label. */
        public String displayName = "";
        public long savedAtEpochMs;
        public String savedAt = "";       // "yyyy-MM-dd HH:mm"
        public long moves;
        public String location = "";      // "Britain", "Dungeon <name>", "Britannia"
        public String avatarName = "";
        public String avatarClass = "";
        public int schemaVersion;
        public String summary = "";       // one-line card text
    }

    /** On-disk file format: meta + the full save blob. */
    public static class SlotFile {
        public SlotMeta meta = new SlotMeta();
        public SaveGame.SaveData game;
    }

    /**
     * occupied is true only when the file parsed and held a game blob, so a corrupt file shows as
     * an empty slot.
     */
    public record SlotInfo(String id, String kind,
                             boolean occupied, SlotMeta meta) {}

    private SaveSlots() {}

    /** All slot ids in display order. */
    public static List<String> slotIds() {
        List<String> ids = new ArrayList<>();
        ids.add(AUTOSAVE);
        ids.add(QUICKSAVE);
        for (int i = 1; i <= MANUAL_SLOTS; i++) ids.add("slot-" + i);
        return ids;
    }

    /**
     * Anything that is not a reserved name counts as MANUAL, null included.
     */
    public static String kindOf(String id) {
        if (AUTOSAVE.equals(id)) return "AUTOSAVE";
        if (QUICKSAVE.equals(id)) return "QUICKSAVE";
        return "MANUAL";
    }

    /** Human label for a slot without a title. */
    public static String defaultLabel(String id) {
        return switch (kindOf(id)) {
            case "AUTOSAVE" -> "Autosave";
            case "QUICKSAVE" -> "Quicksave";
            // e.g. "slot-3" gives "Slot 3".
            default -> "Slot " + id.substring("slot-".length());
        };
    }

    /** True for the manual slots (the only ones whose title goes into the file name). */
    public static boolean isManual(String id) {
        return id != null && id.startsWith("slot-");
    }

    private static Path dir() { return AppDirs.savesDir(); }

    /**
     * Resolve a player-facing slot reference to a slot id. Accepts the
     * reserved names, a manual number ("3"), a full id ("slot-3"), or part of
     * an existing slot's file name; matching is case-insensitive. A valid id
     * resolves even when that slot is empty. Returns null if nothing matches.
     */
    public static String resolveRef(String raw) {
        if (raw == null || raw.isBlank()) return null;
        String s = raw.trim();
        // Reserved names are checked first, so a manual slot titled "autosave" cannot be reached
        // by that word.
        if (s.equalsIgnoreCase("autosave")) return AUTOSAVE;
        if (s.equalsIgnoreCase("quicksave")) return QUICKSAVE;
        // A bare number "3" targets manual slot 3.
        if (s.matches("\\d+")) s = "slot-" + s;
        // Case-insensitive id match against occupied slots (catches "Slot-2").
        for (String id : slotIds()) {
            // Only occupied ids win here; an empty slot's id resolves only after the title search
            // below finds nothing.
            if (id.equalsIgnoreCase(s) && exists(id)) return id;
        }
        // Match by title: the slot's on-disk file name contains the player's words.
        String needle = s.toLowerCase();
        for (String id : slotIds()) {
            Path f = existingFile(id);
            if (f == null) continue;
            // The needle is tested against the whole file name, including the "slot-N" prefix and
            // ".json". The first slot in display order that contains it wins.
            if (f.getFileName().toString().toLowerCase().contains(needle)) return id;
        }
        // No save yet — still resolve a valid slot id so the caller can create it.
        for (String id : slotIds()) if (id.equalsIgnoreCase(s)) return id;
        return null;
    }

    /** Find the on-disk file for a slot id, or null if the slot is empty.
     *  Handles both the plain and titled manual-slot filename forms. */
    static Path existingFile(String id) {
        Path dir = dir();
        if (!Files.isDirectory(dir)) return null;
        // Reserved slots have one fixed file name, so no directory scan is needed.
        if (!isManual(id)) {
            Path f = dir.resolve(id + ".json");
            return Files.isRegularFile(f) ? f : null;
        }
        try (Stream<Path> stream = Files.list(dir)) {
            // With more than one matching file, the directory listing order picks the one
            // returned.
            return stream
                    .filter(Files::isRegularFile)
                    .filter(p -> {
                        String n = p.getFileName().toString();
                        return n.equals(id + ".json")
                                || n.startsWith(id + " ");  // "slot-3 <title>.json"
                    })
                    .findFirst()
                    .orElse(null);
        } catch (IOException e) {
            // A listing failure reads as an empty slot.
            return null;
        }
    }

    /** The file path a save into this slot should write to: manual slots
     *  carry the sanitized title in the file name when there is one; all
     *  other slots use the plain fixed-name form. */
    private static Path targetFile(String id, String displayName) {
        if (!isManual(id)) return dir().resolve(id + ".json");
        String clean = sanitize(displayName);
        // A title that sanitizes to nothing falls back to the plain slot-N.json name.
        return dir().resolve(clean.isEmpty() ? id + ".json" : (id + " " + clean + ".json"));
    }

    /** Strip characters that are unsafe in filenames (Windows + POSIX) and
     *  cap length, so the slot title becomes a usable file-name suffix. */
    private static String sanitize(String s) {
        if (s == null) return "";
        // e.g. "Ye:Olde/Save" becomes "Ye Olde Save"; runs of whitespace collapse to one space.
        String cleaned = s.replaceAll("[\\\\/:*?\"<>|]", " ")
                          .replaceAll("\\s+", " ").trim();
        // Trimmed again after the 40-character cut so the name never ends in a space before
        // ".json".
        return cleaned.length() > 40 ? cleaned.substring(0, 40).trim() : cleaned;
    }

    public static boolean exists(String id) { return existingFile(id) != null; }

    public static boolean anyExist() {
        for (String id : slotIds()) if (exists(id)) return true;
        return false;
    }

    /** Read the save blob in a slot, or null if empty/invalid. */
    public static SaveGame.SaveData read(String id) {
        SlotFile sf = readFile(id);
        return sf == null ? null : sf.game;
    }

    /** Read just the metadata for a slot card, or null if empty/invalid. */
    public static SlotMeta readMeta(String id) {
        SlotFile sf = readFile(id);
        return sf == null ? null : sf.meta;
    }

    private static SlotFile readFile(String id) {
        Path file = existingFile(id);
        if (file == null) return null;
        try {
            String text = Files.readString(file);
            Json json = new Json();
            // Files carrying fields this class lacks still load.
            json.setIgnoreUnknownFields(true);
            SlotFile sf = json.fromJson(SlotFile.class, text);
            // A file without a game blob reads as empty, the same as a missing file.
            if (sf == null || sf.game == null) return null;
            return sf;
        } catch (Exception e) {
            // Corrupt slots read as empty; callers pick a fallback.
            return null;
        }
    }

    public static SlotInfo info(String id) {
        SlotMeta meta = readMeta(id);
        return new SlotInfo(id, kindOf(id), meta != null, meta);
    }

    /** All slot infos in display order. */
    public static List<SlotInfo> list() {
        List<SlotInfo> out = new ArrayList<>();
        for (String id : slotIds()) out.add(info(id));
        return out;
    }

    /**
     * Write the save game into the slot with the given title (blank means the
     * slot's default label). Atomic via tmp-write + move-replace; the metadata
     * block is built from the same {@code sd}. If the title changes a manual
     * slot's file name, the old file is removed.
     *
     * @throws IOException if the write fails
     */
    public static void write(String id, SaveGame.SaveData sd, String displayName) throws IOException {
        SlotFile sf = new SlotFile();
        sf.game = sd;
        sf.meta = buildMeta(id, sd, displayName);
        Path dir = dir();
        Files.createDirectories(dir);
        // The title may change the target file name; the stale file for this
        // slot is dropped after the write so a slot can't leave two files behind.
        Path old = existingFile(id);
        // Uses the meta's displayName, so a blank title becomes the default label first. For
        // slot-3 the target is then "slot-3 Slot 3.json", not "slot-3.json".
        Path target = targetFile(id, sf.meta.displayName);
        Json json = new Json(JsonWriter.OutputType.json);
        String text = json.prettyPrint(sf);
        // Writing a sibling file and then moving it means the target holds either its previous
        // content or the complete new text, never a partial write.
        Path temp = target.resolveSibling(target.getFileName() + ".tmp");
        Files.writeString(temp, text);
        try {
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            // Filesystems without atomic moves get a plain replace instead.
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
        }
        // The old file is removed only once the new one is in place, so a failed write keeps it.
        if (old != null && !old.equals(target)) Files.deleteIfExists(old);
    }

    /** Delete a slot's file. No error if empty. */
    public static void delete(String id) throws IOException {
        Path file = existingFile(id);
        if (file != null) Files.deleteIfExists(file);
    }

    /** Most recent occupied slot id (by write time in the saved meta), or null. */
    public static String mostRecentId() {
        String best = null;
        // Strict > keeps the earlier slot in display order on equal times, so autosave beats a
        // manual slot saved in the same millisecond.
        long bestTime = Long.MIN_VALUE;
        for (String id : slotIds()) {
            SlotMeta m = readMeta(id);
            if (m == null) continue;
            if (m.savedAtEpochMs > bestTime) {
                bestTime = m.savedAtEpochMs;
                best = id;
            }
        }
        return best;
    }

    private static SlotMeta buildMeta(String id, SaveGame.SaveData sd, String displayName) {
        SlotMeta m = new SlotMeta();
        m.slotId = id;
        m.kind = kindOf(id);
        m.savedAtEpochMs = System.currentTimeMillis();
        // Locale.ROOT fixes the digits, but the time zone is the JVM default. Ordering uses
        // savedAtEpochMs only.
        m.savedAt = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT)
                .format(new Date(m.savedAtEpochMs));
        m.moves = sd.moves;
        m.schemaVersion = sd.schemaVersion;
        m.location = locationOf(sd);
        // Prefer the roster's leader; fall back to the scalar avatar fields
        // when there is no roster.
        String name = (sd.roster != null && !sd.roster.isEmpty() && sd.roster.get(0).name != null)
                ? sd.roster.get(0).name
                : (sd.avatarName != null ? sd.avatarName : "Avatar");
        String klass = (sd.roster != null && !sd.roster.isEmpty() && sd.roster.get(0).klass != null)
                ? prettyClass(sd.roster.get(0).klass)
                : (sd.avatarClass != null ? prettyClass(sd.avatarClass) : "Avatar");
        m.avatarName = name;
        m.avatarClass = klass;
        // The roster leader's level is used as stored; only the scalar fallback is raised to at
        // least 1.
        int level = sd.roster != null && !sd.roster.isEmpty()
                ? sd.roster.get(0).level : Math.max(1, sd.level);
        // Without a given title the slot's default label is used.
        m.displayName = displayName != null && !displayName.isBlank() ? displayName.trim() : defaultLabel(id);
        // e.g. "Avatar the Mage, Lv3 - Britain (120 moves)".
        m.summary = name + " the " + klass + ", Lv" + level
                + " - " + m.location
                + " (" + sd.moves + " moves)";
        return m;
    }

    private static String locationOf(SaveGame.SaveData sd) {
        // A dungeon name takes precedence over a settlement.
        if (sd.dungeonName != null) return "Dungeon " + sd.dungeonName;
        if (sd.settlement != null) return sd.settlement;
        return "Britannia";
    }

    private static String prettyClass(String enumName) {
        if (enumName == null || enumName.isEmpty()) return "Avatar";
        // e.g. "MAGE" becomes "Mage"; the first character is kept as is.
        return enumName.charAt(0) + enumName.substring(1).toLowerCase(Locale.ROOT);
    }

    // ------------------------------------------------------------------
    // Boot-time migration
    // ------------------------------------------------------------------

    /**
     * If the legacy single save file exists and the autosave slot doesn't,
     * migrate the legacy save into the autosave slot. The legacy file is
     * backed up to {@code save_pre_m17_backup.json} first.
     *
     * @return a one-line message to surface (null when no migration was
     *         needed — autosave already present or no legacy save); on
     *         failure, a message saying the migration was skipped.
     */
    public static String migrateLegacyIfNeeded() {
        // Any existing autosave skips migration, so it runs only while the autosave slot is empty.
        if (exists(AUTOSAVE)) return null;
        Path legacy = SaveGame.savePath();
        if (!Files.isRegularFile(legacy)) return null;
        try {
            Path backup = legacy.resolveSibling("save_pre_m17_backup.json");
            // The backup is taken before reading, and the legacy file itself is left in place.
            Files.copy(legacy, backup, StandardCopyOption.REPLACE_EXISTING);
            SaveGame.SaveData sd = SaveGame.read(legacy);
            // Autosave is not a manual slot, so this title goes only into the meta; the file stays
            // autosave.json.
            write(AUTOSAVE, sd, "Autosave (migrated)");
            return "Migrated the existing save to the Autosave slot (backup at "
                    + backup.getFileName() + ").";
        } catch (Exception e) {
            // Failures are reported rather than thrown. If no autosave was written, the next call
            // tries again.
            return "Save migration skipped: " + e.getMessage();
        }
    }
}
