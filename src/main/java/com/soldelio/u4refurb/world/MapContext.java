/*
 * Bundles one map's tile grid with what movement and talk need: edge wrapping, a display name, its
 * people and, for interiors, the settlement map. The two factories build the two kinds. The world
 * gets an empty NPC list and a null settlementMap, and isWorld relies on that null.
 */
package com.soldelio.u4refurb.world;

import com.soldelio.u4refurb.data.SettlementMap;
import com.soldelio.u4refurb.map.TileGrid;
import com.soldelio.u4refurb.map.WorldMap;

import java.util.List;

/**
 * One playable map: the overworld or an interior.
 */
public final class MapContext {
    public final TileGrid grid;
    /** World map wraps; interiors do not. */
    public final boolean wraps;
    public final String name;
    public final List<Npc> npcs;
    /** Non-null for interior maps. */
    public final SettlementMap settlementMap;

    private MapContext(TileGrid grid, boolean wraps, String name,
                       List<Npc> npcs, SettlementMap settlementMap) {
        this.grid = grid;
        this.wraps = wraps;
        this.name = name;
        this.npcs = npcs;
        this.settlementMap = settlementMap;
    }

    public static MapContext world(WorldMap map) {
        return new MapContext(map, true, "Britannia", List.of(), null);
    }

    public static MapContext settlement(SettlementMap map) {
        // Uses the settlement map's own npcs list, so changes to that list show up here.
        return new MapContext(map, false, map.settlement.name(), map.npcs, map);
    }

    public boolean isWorld() {
        return settlementMap == null;
    }

    /**
     * Linear scan; returns the first person on that tile, or null.
     */
    public Npc npcAt(int x, int y) {
        for (Npc npc : npcs) {
            if (npc.x == x && npc.y == y) return npc;
        }
        return null;
    }

    /**
     * Matches on the dialogue's name, ignoring case, and skips anyone whose dialogue is missing or
     * unusable. Returns the first match or null.
     */
    public Npc npcAtName(String name) {
        for (Npc npc : npcs) {
            if (npc.dialogue != null && npc.dialogue.isUsable()
                    && npc.dialogue.name().equalsIgnoreCase(name)) return npc;
        }
        return null;
    }
}
