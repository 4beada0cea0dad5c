package com.soldelio.u4refurb.data;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The character-creation text read from {@code TITLE.EXE}: 28 question
 * strings, 24 story strings and 15 gypsy strings, stored as consecutive
 * NUL-terminated strings starting at {@link #TEXT_OFFSET}.
 */
public final class TitleExe {

    /** File offset of the first text string. */
    public static final int TEXT_OFFSET = 17444;

    private static List<String> questions;
    private static List<String> story;
    private static List<String> gypsy;
    private static Path loadedFrom;

    private TitleExe() {}

    public static void load(Path dataDir) throws IOException {
        // A repeat load for the same directory returns early; a different directory reloads
        // everything.
        if (loadedFrom != null && loadedFrom.equals(dataDir)) return;
        Path exe = U4DataLocator.findFileIgnoreCase(dataDir, "TITLE.EXE");
        if (exe == null) throw new IOException("TITLE.EXE not found in " + dataDir);
        byte[] bytes = Files.readAllBytes(exe);
        // A one-element array serves as a shared cursor, so each read continues where the previous
        // one stopped. The three reads must stay in file order.
        int[] pos = {TEXT_OFFSET};
        questions = readStrings(bytes, pos, 28);
        story = readStrings(bytes, pos, 24);
        gypsy = readStrings(bytes, pos, 15);
        // Set only after all three lists are filled, so a failed read leaves no cache key behind.
        loadedFrom = dataDir;
    }

    /**
     * The question string for a pair of virtues: questions are stored as a
     * triangular table, each row one entry shorter than the previous (7, 6, 5, ...).
     */
    public static String question(int row, int col) {
        int i = 0, step = 7;
        // Each row skips that row's width and shifts col down by one. e.g. row 2, col 4: i = 7 + 6
        // = 13, col = 2, idx = 14; row 0, col 1 gives idx 0.
        while (row > 0) { i += step; step--; row--; col--; }
        int idx = i + col - 1;
        return (questions != null && idx >= 0 && idx < questions.size()) ? clean(questions.get(idx)) : "";
    }

    public static String story(int index) {
        return (story != null && index < story.size()) ? clean(story.get(index)) : "";
    }

    public static String gypsy(int index) {
        return (gypsy != null && index < gypsy.size()) ? clean(gypsy.get(index)) : "";
    }

    private static List<String> readStrings(byte[] bytes, int[] pos, int count) {
        List<String> out = new ArrayList<>(count);
        int p = pos[0];
        // Stops early at end of file and returns fewer strings; the accessors then give "" for the
        // missing indexes.
        for (int i = 0; i < count && p < bytes.length; i++) {
            StringBuilder sb = new StringBuilder();
            while (p < bytes.length && bytes[p] != 0) sb.append((char) (bytes[p++] & 0xFF));
            p++; // terminator
            out.add(sb.toString());
        }
        pos[0] = p;
        return out;
    }

    /**
     * TITLE.EXE strings carry hard line wraps; these are collapsed to single
     * spaces so the renderer can do its own line-breaking.
     */
    private static String clean(String s) {
        return s.replace("\r", "").replace('\n', ' ').replaceAll("\\s+", " ").trim();
    }
}
