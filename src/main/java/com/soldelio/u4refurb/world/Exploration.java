package com.soldelio.u4refurb.world;

import com.soldelio.u4refurb.map.WorldMap;

import java.util.Base64;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Remembers what the party has explored: overworld tiles, settlement tiles,
 * dungeon cells, discovered settlements and moongate phases seen.
 *
 * <p>The overworld is remembered per tile on a 256x256 bitset, which wraps
 * around.  Settlements keep one {@code BitSet} per settlement name.
 */
public class Exploration {

    /**
     * Overworld tile (x, y) lives at bit y * 256 + x, so all 65536 tiles fit in this one set.
     */
    private final BitSet world = new BitSet(WorldMap.SIZE * WorldMap.SIZE);
    private final Map<String, BitSet> settlements = new HashMap<>();
    private final Set<String> discoveredSettlements = new HashSet<>();
    /** Moongate phases the party has seen. */
    private final Set<Integer> seenMoongatePhases = new HashSet<>();

    /** Dungeon exploration, one 64-bit word per level (an 8x8 grid), keyed by
     *  dungeon name. */
    private final Map<String, long[]> dungeonSeen = new HashMap<>();

    /**
     * Marks every tile in the given viewport as explored.  On the overworld
     * the coordinates wrap; in a settlement they are clipped to the map.
     */
    public void markViewport(MapContext ctx, int minC, int maxC, int minR, int maxR) {
        if (ctx.isWorld()) {
            for (int r = minR; r <= maxR; r++) {
                // floorMod wraps negative rows as well, so r = -1 maps to row 255 instead of a
                // negative index.
                int my = Math.floorMod(r, WorldMap.SIZE);
                for (int c = minC; c <= maxC; c++) {
                    // Columns wrap the same way. Row 2, column 300 sets bit 2 * 256 + 44 = 556.
                    world.set(my * WorldMap.SIZE + Math.floorMod(c, WorldMap.SIZE));
                }
            }
        } else {
            // A settlement's set is created on first visit. 1024 is only a starting size; a BitSet
            // grows past it on demand.
            BitSet bits = settlements.computeIfAbsent(ctx.name, k -> new BitSet(1024));
            // Rows and columns are clipped to the grid. A viewport wholly outside the map marks
            // nothing but still creates the empty set.
            for (int r = Math.max(0, minR); r <= Math.min(ctx.grid.height() - 1, maxR); r++) {
                for (int c = Math.max(0, minC); c <= Math.min(ctx.grid.width() - 1, maxC); c++) {
                    // Settlement tiles are row-major by grid width. With width 32, row 3 column 5
                    // is bit 101.
                    bits.set(r * ctx.grid.width() + c);
                }
            }
        }
    }

    /** True if the tile has been marked explored. */
    public boolean isExplored(MapContext ctx, int x, int y) {
        if (ctx.isWorld()) {
            // Unlike markViewport, nothing wraps here, so x and y must already be in 0..255.
            return world.get(y * WorldMap.SIZE + x);
        }
        BitSet bits = settlements.get(ctx.name);
        // A settlement never marked has no set and reads as unexplored.
        return bits != null && bits.get(y * ctx.grid.width() + x);
    }

    /** Marks a settlement as discovered; false if it already was. */
    public boolean discover(String settlementName) {
        // Set.add reports false for a name already present, so repeated discovery is harmless.
        return discoveredSettlements.add(settlementName);
    }

    public boolean isDiscovered(String settlementName) {
        return discoveredSettlements.contains(settlementName);
    }

    // -----------------------------------------------------------------------
    // Moongates
    // -----------------------------------------------------------------------

    /** Records a seen moongate phase. */
    public void seeMoongate(int phase) {
        seenMoongatePhases.add(phase);
    }

    public Set<Integer> seenMoongates() {
        // This returns the live set, so changes made by callers alter the recorded phases.
        return seenMoongatePhases;
    }

    public Set<String> discoveredSettlements() {
        return discoveredSettlements;
    }

    // -----------------------------------------------------------------------
    // Dungeons (64 bits per level)
    // -----------------------------------------------------------------------

    /** Marks one dungeon cell as seen. */
    public void markDungeonCell(String dungeonName, int level, int x, int y) {
        // Each dungeon gets 8 levels, so level must be 0..7; x and y must be 0..7 within the 8x8
        // grid.
        long[] levels = dungeonSeen.computeIfAbsent(dungeonName, k -> new long[8]);
        // The cell's bit is y * 8 + x, so x = 3, y = 2 is bit 19. 1L keeps the shift in 64 bits.
        levels[level] |= 1L << (y * 8 + x);
    }

    public boolean isDungeonCellSeen(String dungeonName, int level, int x, int y) {
        long[] levels = dungeonSeen.get(dungeonName);
        return levels != null && (levels[level] & (1L << (y * 8 + x))) != 0;
    }

    /** True once any cell of this level has been seen. */
    public boolean isDungeonLevelSeen(String dungeonName, int level) {
        long[] levels = dungeonSeen.get(dungeonName);
        // The level counts as seen if its word has any bit set.
        return levels != null && levels[level] != 0;
    }

    /** Base64 packing: eight little-endian bytes per level. */
    public Map<String, String> dungeonsToBase64() {
        Map<String, String> out = new HashMap<>();
        dungeonSeen.forEach((name, levels) -> {
            // 64 bytes, eight per level.
            byte[] bytes = new byte[64];
            for (int l = 0; l < 8; l++) {
                for (int b = 0; b < 8; b++) {
                    // Byte b carries bits 8b..8b+7 of the level's word. The cast keeps those low
                    // eight bits.
                    bytes[l * 8 + b] = (byte) (levels[l] >>> (8 * b));
                }
            }
            out.put(name, Base64.getEncoder().encodeToString(bytes));
        });
        return out;
    }

    /** Replaces all dungeon memory from a save. */
    public void loadDungeons(Map<String, String> b64) {
        // Memory is cleared first, so dungeons absent from the save are forgotten. A null map
        // leaves nothing remembered.
        dungeonSeen.clear();
        if (b64 == null) {
            return;
        }
        b64.forEach((name, enc) -> {
            // Invalid Base64 throws here, after the clear, leaving only the dungeons decoded so
            // far.
            byte[] bytes = Base64.getDecoder().decode(enc);
            long[] levels = new long[8];
            // Only complete 8-byte groups are read. A 20-byte entry loads levels 0 and 1; the rest
            // stay unseen.
            for (int l = 0; l < 8 && l * 8 + 7 < bytes.length; l++) {
                for (int b = 0; b < 8; b++) {
                    // Masking with 0xFF stops sign extension, which would turn byte -1 into a word
                    // with every upper bit set.
                    levels[l] |= (long) (bytes[l * 8 + b] & 0xFF) << (8 * b);
                }
            }
            dungeonSeen.put(name, levels);
        });
    }

    public String worldToBase64() {
        // The result has no fixed length because toByteArray drops trailing zero bytes. An
        // unexplored world encodes as an empty string, which load accepts.
        byte[] bytes = world.toByteArray();
        return Base64.getEncoder().encodeToString(bytes);
    }

    public Map<String, String> settlementsToBase64() {
        Map<String, String> out = new HashMap<>();
        settlements.forEach((name, bits) -> out.put(name, Base64.getEncoder().encodeToString(bits.toByteArray())));
        return out;
    }

    /** Replaces all exploration memory from a save. */
    public void load(String worldB64, Map<String, String> settlementsB64,
            Iterable<String> discovered, Iterable<Integer> seenGates) {
        world.clear();
        settlements.clear();
        discoveredSettlements.clear();
        seenMoongatePhases.clear();
        if (worldB64 != null && !worldB64.isEmpty()) {
            // The field is final, so the decoded bits are OR-ed into the just-cleared set instead
            // of replacing it.
            world.or(BitSet.valueOf(Base64.getDecoder().decode(worldB64)));
        }
        if (settlementsB64 != null) {
            // Settlement sets are replaced wholesale by the decoded ones.
            settlementsB64.forEach((name, b64) -> settlements.put(name, BitSet.valueOf(Base64.getDecoder().decode(b64))));
        }
        if (discovered != null) {
            discovered.forEach(discoveredSettlements::add);
        }
        if (seenGates != null) {
            seenGates.forEach(seenMoongatePhases::add);
        }
    }
}
