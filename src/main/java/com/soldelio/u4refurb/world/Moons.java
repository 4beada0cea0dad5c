package com.soldelio.u4refurb.world;

/**
 * Moon phases. Trammel completes a full cycle every {@value #CYCLE_MOVES}
 * moves, each phase spanning 12 moves; Felucca changes phase every
 * {@value #MOVES_PER_SUBPHASE} moves.
 */
public final class Moons {
    /** Moves per full moon cycle. */
    public static final int CYCLE_MOVES = 96;
    /** Moves per sub-phase. */
    private static final int MOVES_PER_SUBPHASE = 4;
    private static final int TRAMMEL_SUBCYCLE = 12;

    /** Display names of the eight phases. */
    private static final String[] PHASE_NAMES = {
        "New", "Wax Crescent", "1st Quarter", "Wax Gibbous",
        "Full", "Wane Gibbous", "3rd Quarter", "Wane Crescent"
    };

    private Moons() {}

    /** Trammel phase 0-7 (0 = New, 4 = Full). */
    public static int trammelPhase(long moves) {
        // tick 0-95 divided by 12 already lies in 0-7, e.g. 50 moves gives 4, Full.
        return Math.min(tick(moves) / MOVES_PER_SUBPHASE / 3, 7);
    }

    public static int feluccaPhase(long moves) {
        // Changes every 4 moves and cycles three times per 96 moves: 50 moves gives 12 % 8 = 4.
        return (tick(moves) / MOVES_PER_SUBPHASE) % 8;
    }

    /** Moongate animation tile 64-67: opens and closes again over each
     *  12-move sub-cycle. */
    public static int gateTileId(long moves) {
        int sub = tick(moves) % TRAMMEL_SUBCYCLE;
        // Sub 0 and 11 give 64, 1 and 10 give 65, 2 and 9 give 66, and 3-8 give 67.
        return sub == 0 || sub == TRAMMEL_SUBCYCLE - 1 ? 64
                : sub == 1 || sub == TRAMMEL_SUBCYCLE - 2 ? 65
                : sub == 2 || sub == TRAMMEL_SUBCYCLE - 3 ? 66
                : 67;
    }

    public static String phaseName(int phase) {
        return PHASE_NAMES[phase & 7];
    }

    private static int tick(long moves) {
        // Assumes moves is not negative; a negative count gives a negative tick.
        return (int) (moves % CYCLE_MOVES);
    }
}
