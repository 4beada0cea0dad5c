package com.soldelio.u4refurb.world;

/**
 * Moongate network: eight gate locations, one per moon phase.
 */
public final class Moongates {
    // (x, y) per moon phase.
    private static final int[][] GATES = {
        {224, 133}, {96, 102}, {38, 224}, {50, 37},
        {166, 19},  {104, 194}, {23, 126}, {187, 167}
    };

    private Moongates() {}

    public static int[] position(int phase) {
        // Any phase, even a negative one, is masked into 0-7. The shared row is returned, so
        // callers must not modify it.
        return GATES[phase & 7];
    }

    /** The gate for the current Trammel phase. */
    public static int[] activeGate(long moves) {
        return position(Moons.trammelPhase(moves));
    }
}
