package com.soldelio.u4refurb.data;

import com.soldelio.u4refurb.world.Dialogue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a settlement {@code .TLK} dialogue file (16 × 288-byte records,
 * 4608 bytes) straight from disk.
 *
 * <p>Record layout: 3 header bytes — ask-after, humility flag, turn-away —
 * followed by 12 NUL-terminated strings: name, pronoun, look, and nine
 * further dialogue strings.
 *
 * <p>Fixups: four records get "a " prepended to their look text, and
 * Alkerion's ask-after value of 10 becomes 6.
 */
public final class TlkReader {

    public static final int RECORD_SIZE = 288;
    public static final int RECORD_COUNT = 16;

    private TlkReader() {}

    /**
     * Parse every dialogue record in a .TLK file.
     *
     * @throws IOException if the file is missing or not exactly 4608 bytes
     */
    public static List<Dialogue> load(Path tlkFile) throws IOException {
        byte[] raw = Files.readAllBytes(tlkFile);
        // Every file must be exactly 16 × 288 = 4608 bytes; anything else is rejected before
        // parsing.
        if (raw.length != RECORD_COUNT * RECORD_SIZE) {
            throw new IOException("TLK file has unexpected size " + raw.length
                    + " (expected " + (RECORD_COUNT * RECORD_SIZE) + "): " + tlkFile);
        }
        List<Dialogue> dialogues = new ArrayList<>(RECORD_COUNT);
        for (int i = 0; i < RECORD_COUNT; i++) {
            // Record i starts at i × 288, e.g. record 2 at byte 576.
            dialogues.add(parse(raw, i * RECORD_SIZE));
        }
        return dialogues;
    }

    private static Dialogue parse(byte[] raw, int base) {
        // Header bytes are read unsigned, 0..255.
        int askAfter = raw[base] & 0xFF;
        boolean humility = (raw[base + 1] & 0xFF) != 0;
        int turnAway = raw[base + 2] & 0xFF;

        String[] s = new String[12];
        int pos = base + 3;
        int end = base + RECORD_SIZE;
        for (int i = 0; i < 12; i++) {
            StringBuilder sb = new StringBuilder();
            while (pos < end && raw[pos] != 0) sb.append((char) (raw[pos++] & 0xFF));
            pos++; // step past the NUL separator
            s[i] = sb.toString();
        }

        // cleanLook runs before the "a " prefix, so those looks read "a " plus the lowercased
        // text.
        String look = cleanLook(s[2]);
        String name = s[0];
        // These records get "a " prepended to their look text.
        if (name.equals("Iolo") || name.equals("Tracie")
                || name.equals("Dupre") || name.equals("Traveling Dan")) {
            look = "a " + look;
        }
        // Alkerion's ask-after value of 10 is replaced by the second topic.
        if (name.equals("Alkerion") && askAfter == 10) {
            askAfter = Dialogue.ASK_AFTER_TOPIC2;
        }

        return new Dialogue(
                name, s[1], look,
                s[3], s[4], s[5], s[6], s[7], s[8],
                s[9], s[10], s[11],
                askAfter, humility, turnAway);
    }

    /**
     * Lowercases the first letter of the look text, turns line breaks into
     * spaces, and ends it with a full stop when it ends in a letter or digit.
     * The look string may be empty.
     */
    private static String cleanLook(String look) {
        if (look.isEmpty()) return look;
        // e.g. "A ragged beggar" becomes "a ragged beggar."; a look ending in punctuation gets no
        // extra full stop.
        String cleaned = (Character.toLowerCase(look.charAt(0)) + look.substring(1))
                .replace('\n', ' ').trim();
        if (!cleaned.isEmpty() && Character.isLetterOrDigit(cleaned.charAt(cleaned.length() - 1))) {
            cleaned = cleaned + ".";
        }
        return cleaned;
    }
}
