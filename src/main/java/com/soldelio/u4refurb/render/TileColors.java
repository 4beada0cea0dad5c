/*
 * Turns a tile id into a packed 0xRRGGBB color by looking it up in a 256-entry table that is
 * filled once when the class loads.
 */
package com.soldelio.u4refurb.render;

import java.util.Arrays;

public final class TileColors {
    public static final int FALLBACK = 0xff3eb8;

    /**
     * Has one slot for each possible low byte of a tile id, so any masked index is in range.
     */
    private static final int[] RGB = new int[256];
    static {
        // Tiles without an entry below keep FALLBACK.
        Arrays.fill(RGB, FALLBACK);
        RGB[0] = 0x143855; RGB[1] = 0x378795; RGB[2] = 0x65a7a7;
        RGB[3] = 0x535825; RGB[4] = 0x4b7410; RGB[5] = 0x3d660a;
        RGB[6] = 0x285408; RGB[7] = 0x506518; RGB[8] = 0x666568;
        RGB[9] = 0xff8000; RGB[10] = 0xffe040; RGB[11] = 0xffffff;
        RGB[12] = 0xffa030; RGB[13] = 0xff00ff; RGB[14] = 0xffb4ff; RGB[15] = 0xff00ff;
        RGB[29] = 0xb450d2; RGB[30] = 0x00ffd0;
        RGB[16] = 0x784614; RGB[17] = 0x784614; RGB[18] = 0x784614;
        RGB[19] = 0x784614; RGB[20] = 0x966432; RGB[21] = 0x966432;
        RGB[23] = 0x9c6b30; RGB[25] = 0x9c6b30; RGB[26] = 0x9c6b30;
        RGB[24] = 0xe0e0e0;
        RGB[27] = 0xc0c0c0; RGB[28] = 0xc0c0c0;
        RGB[61] = 0xffd700;
        RGB[68] = 0x50d050;
        RGB[69] = 0x5078ff;
        RGB[70] = 0xff6432;
        RGB[71] = 0xb4b4ff;
        RGB[76] = 0xe03214;
    }

    private TileColors() {}

    /**
     * Masks the id to its low 8 bits, so no id can index out of bounds. For example, 257 gives
     * RGB[1], and -1 gives RGB[255], which still holds FALLBACK.
     */
    public static int rgb(int tileId) {
        return RGB[tileId & 0xFF];
    }
}
