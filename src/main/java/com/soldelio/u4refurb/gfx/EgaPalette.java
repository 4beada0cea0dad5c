/*
 * Maps 4-bit palette indices to the fixed RGB table and packs an index into libGDX's RGBA8888
 * layout: colour shifted up one byte with full alpha in the low byte.
 */
package com.soldelio.u4refurb.gfx;

/** The 16-colour standard EGA palette. */
public final class EgaPalette {

    /** 0xRRGGBB per palette index, 0 black ... 15 white. */
    public static final int[] RGB = {
        0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xAA5500, 0xAAAAAA,
        0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF,
    };

    private EgaPalette() {}

    /** libGDX RGBA8888 (opaque) of a palette index. */
    public static int rgba8888(int index) {
        // The mask keeps any index in 0..15, so e.g. 17 reads entry 1 instead of throwing.
        return (RGB[index & 0xF] << 8) | 0xFF;
    }
}
