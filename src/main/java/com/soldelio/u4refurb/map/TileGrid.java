package com.soldelio.u4refurb.map;

/** A tile grid addressed by (x, y). Implemented by {@link WorldMap} (256×256). */
public interface TileGrid {
    int width();

    int height();

    /**
     * x is the column and y the row. WorldMap returns ids 0..255.
     */
    int tileAt(int x, int y);

    /** Overwrites the tile at (x, y). */
    void setTile(int x, int y, int tileId);
}
