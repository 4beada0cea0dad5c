package com.soldelio.u4refurb.data;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Dialogue text read from AVATAR.EXE — shrine advice, Hawkwind's counsel,
 * codex questions and endgame text, and Lord British's conversation. Each
 * table is a run of NUL-terminated strings in file order starting at a fixed
 * offset; the string counts are passed explicitly.
 */
public final class AvatarExe {

    /**
     * Keywords are entries 0-23. Entry 24 lies between the keywords and the replies, which
     * lbResponse skips with its +1.
     */
    public static final int LB_KEYWORD_COUNT = 24;
    /**
     * Indexes into the Hawkwind table past the 40 counsel entries. Read them with hawkwindLine.
     */
    public static final int HW_SPEAKONLYWITH = 40, HW_RETURNWHEN = 41,
            HW_ISREVIVED = 42, HW_WELCOME = 43, HW_GREETING = 44,
            HW_PROMPT_FIRST = 45, HW_PROMPT = 46, HW_DEFAULT = 49,
            HW_ALREADYAVATAR = 50, HW_GOTOSHRINE = 51, HW_FAREWELL = 52;
    private static List<String> shrineAdvice;         //24 entries
    private static List<String> hawkwind;             //53 entries
    private static List<String> codexQuestions;
    private static List<String> codexEndgame1;
    private static List<String> codexEndgame2;
    private static List<String> lordBritish;
    /**
     * Data folder of the last completed load. It is set last, so a failed read leaves it unchanged
     * and the next call retries.
     */
    private static Path loadedFrom;

    private AvatarExe() {}

    public static void load(Path dataDir) throws IOException {
        // A repeat call for the same folder returns without rereading the file.
        if (loadedFrom != null && loadedFrom.equals(dataDir)) return;
        Path exe = U4DataLocator.findFileIgnoreCase(dataDir, "AVATAR.EXE");
        if (exe == null) throw new IOException("AVATAR.EXE not found in " + dataDir);
        byte[] bytes = Files.readAllBytes(exe);
        shrineAdvice = readStringTable(bytes, 0x16DF2, 24);
        hawkwind = readStringTable(bytes, 0x123E9, 53);
        codexQuestions = readStringTable(bytes, 0xFC7B, 11);
        codexEndgame1 = readStringTable(bytes, 0xFEE4, 7);
        codexEndgame2 = readStringTable(bytes, 0x10187, 5);
        lordBritish = readStringTable(bytes, 0x1561D, 49);
        loadedFrom = dataDir;
    }

    /** Lord British keyword {@code index}, surrounding whitespace trimmed.
     * Empty when unknown. */
    public static String lbKeyword(int index) {
        // The index must be non-negative; only the upper bound is checked.
        return lordBritish != null && index < lordBritish.size()
                ? lordBritish.get(index).trim() : "";
    }

    /**
     * Lord British's reply for keyword {@code index}: the replies follow the
     * keywords in the table, so the response for word N is entry N + 25.
     * Empty when the word has no response.
     */
    public static String lbResponse(int index) {
        // Keyword 0 maps to entry 25, and keyword 23 maps to entry 48, the last of the 49.
        int idx = LB_KEYWORD_COUNT + 1 + index;
        return lordBritish != null && idx < lordBritish.size()
                ? clean(lordBritish.get(idx)) : "";
    }

    public static String codexQuestion(int index) {
        return codexQuestions != null && index < codexQuestions.size()
                ? clean(codexQuestions.get(index)) : "";
    }

    public static String codexEndgame1(int index) {
        return codexEndgame1 != null && index < codexEndgame1.size()
                ? clean(codexEndgame1.get(index)) : "";
    }

    public static String codexEndgame2(int index) {
        return codexEndgame2 != null && index < codexEndgame2.size()
                ? clean(codexEndgame2.get(index)) : "";
    }

    /** Shrine advice for a virtue: three entries per virtue, selected by
     * {@code completedCycles} clamped to 1-3. */
    public static String shrineAdvice(int virtueOrdinal, int completedCycles) {
        // For example, virtue 2 with 5 cycles clamps to 3, giving index 2*3 + 3 - 1 = 8. Zero or
        // negative cycles behave like 1.
        int idx = virtueOrdinal * 3 + Math.min(3, Math.max(1, completedCycles)) - 1;
        return shrineAdvice != null && idx < shrineAdvice.size()
                ? clean(shrineAdvice.get(idx)) : "";
    }

    /** Hawkwind's counsel for a virtue: eight entries per {@code band},
     * covering the first 40 entries of the table. */
    public static String hawkwindCounsel(int virtueOrdinal, int band) {
        // Band 1 with virtue 3 gives index 11. Valid bands are 0-4, since 5*8 = 40.
        int idx = band * 8 + virtueOrdinal;
        return hawkwind != null && idx < 40 && idx < hawkwind.size() ? clean(hawkwind.get(idx)) : "";
    }

    /** Raw Hawkwind entry (for the tail entries — prompts, welcomes, farewell). */
    public static String hawkwindLine(int index) {
        return hawkwind != null && index < hawkwind.size() ? clean(hawkwind.get(index)) : "";
    }

    private static List<String> readStringTable(byte[] bytes, int offset, int count) {
        List<String> out = new ArrayList<>(count);
        int pos = offset;
        // Stops at end of file, so a truncated file yields fewer than count entries. Callers guard
        // with size().
        for (int i = 0; i < count && pos < bytes.length; i++) {
            StringBuilder sb = new StringBuilder();
            while (pos < bytes.length && bytes[pos] != 0) {
                // Each byte maps directly to a char 0-255, with no charset decoding.
                sb.append((char) (bytes[pos] & 0xFF));
                pos++;
            }
            pos++;                 //skip the NUL
            out.add(sb.toString());
        }
        return out;
    }

    private static String clean(String s) {
        // CR is dropped and LF becomes a space. Whitespace runs then collapse to one space.
        return s.replace("\r", "").replace('\n', ' ').replaceAll("\\s+", " ").trim();
    }
}
