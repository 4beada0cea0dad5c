package com.soldelio.u4refurb.data;

import com.soldelio.u4refurb.map.TileGrid;
import com.soldelio.u4refurb.world.Npc;

import java.util.List;

/**
 * A 32×32 settlement interior: the tile layer of a {@link Settlement}
 * plus its NPCs.
 */
public final class SettlementMap implements TileGrid {

    public static final int SIZE = 32;

    public final Settlement settlement;
    /** Tile ids, indexed {@code [y*32 + x]}. */
    private final byte[] tiles;
    /** NPCs present in this settlement. */
    public final List<Npc> npcs;

    /**
     * The array is kept as passed, not copied, so setTile writes through to it; it needs 32 × 32 =
     * 1024 entries.
     */
    SettlementMap(Settlement settlement, byte[] tiles, List<Npc> npcs) {
        this.settlement = settlement;
        this.tiles = tiles;
        this.npcs = npcs;
    }

    @Override public int width()  { return SIZE; }
    @Override public int height() { return SIZE; }

    /**
     * Read unsigned, 0..255. x and y must stay within 0..31: an out-of-range x lands in a
     * neighbouring row instead of throwing.
     */
    @Override public int tileAt(int x, int y) { return tiles[y * SIZE + x] & 0xFF; }

    /** Overwrite a cell of the tile layer. */
    @Override public void setTile(int x, int y, int tileId) {
        tiles[y * SIZE + x] = (byte) tileId;
    }
}
