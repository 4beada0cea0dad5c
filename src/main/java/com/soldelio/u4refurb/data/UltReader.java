/*
 * Turns a settlement's .ULT file into a SettlementMap, whose people are linked to entries of an
 * already-loaded dialogue list. The file is located case-insensitively through U4DataLocator, its
 * size is checked, and then it is split into the tile grid and a column-wise table of people.
 */
package com.soldelio.u4refurb.data;

import com.soldelio.u4refurb.world.Dialogue;
import com.soldelio.u4refurb.world.Npc;
import com.soldelio.u4refurb.world.NpcBehavior;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Parses towne/castle .ULT maps: 32x32 tile grid followed by a table of up to 32 persons. */
public final class UltReader {

    private static final int MAP_BYTES = 1024;
    private static final int MAX_PERSONS = 32;
    /**
     * 1280 is the 1024 tile bytes plus 256 bytes of person table, which is eight 32-byte columns.
     */
    private static final int FILE_SIZE = 1280;

    private UltReader() {}

    public static SettlementMap load(Path dataDir, Settlement settlement, List<Dialogue> dialogues) throws IOException {
        Path ult = U4DataLocator.findFileIgnoreCase(dataDir, settlement.ultFile());
        if (ult == null) throw new IOException("Missing " + settlement.ultFile() + " in " + dataDir);
        byte[] raw = Files.readAllBytes(ult);
        if (raw.length != FILE_SIZE) {
            throw new IOException(settlement.ultFile() + " has unexpected size " + raw.length + " (expected " + FILE_SIZE + ")");
        }
        byte[] tiles = new byte[MAP_BYTES];
        System.arraycopy(raw, 0, tiles, 0, MAP_BYTES);
        List<Npc> npcs = new ArrayList<>();
        int npcBase = MAP_BYTES;
        // Each field is a column of 32 bytes, indexed by slot: the tile is at +0, x at +32, y at
        // +64, behaviour at +192 and conversation at +224. The columns from +96 to +191 are not
        // read.
        for (int i = 0; i < MAX_PERSONS; i++) {
            int tile = raw[npcBase + i] & 0xFF;
            // A tile of 0 marks an empty slot. Later people still get i + 1, so each keeps its
            // original 1-based slot number.
            if (tile == 0) continue;
            int x = raw[npcBase + 32 + i] & 0xFF;
            int y = raw[npcBase + 64 + i] & 0xFF;
            NpcBehavior behavior = NpcBehavior.fromUlt(raw[npcBase + 192 + i] & 0xFF);
            int convIdx = raw[npcBase + 224 + i] & 0xFF;
            Dialogue dialogue = null;
            // The conversation index is 1-based, so index 3 maps to dialogues.get(2). An index of
            // 0, one past the end of the list, or an unusable dialogue leaves the person without
            // dialogue.
            if (convIdx >= 1 && convIdx <= dialogues.size() && dialogues.get(convIdx - 1).isUsable()) {
                dialogue = dialogues.get(convIdx - 1);
            }
            npcs.add(new Npc(tile, x, y, behavior, dialogue, i + 1));
        }
        return new SettlementMap(settlement, tiles, npcs);
    }
}
