package com.soldelio.u4refurb.data;

/**
 * A settlement (town/city/castle) descriptor: its name, the .ULT map and
 * .TLK dialogue files, its position on the world map and the start cell
 * inside the interior.
 */
public record Settlement(
        String name,
        String ultFile,
        String tlkFile,
        int worldX, int worldY,
        int startX, int startY) {}
