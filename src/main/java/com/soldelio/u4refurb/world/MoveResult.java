package com.soldelio.u4refurb.world;

/** Outcome of attempting a move onto a tile. */
public enum MoveResult {
    /** Moved normally. */
    MOVED,
    /** The tile cannot be entered. */
    BLOCKED,
    /** Slowed by the terrain. */
    SLOW_PROGRESS,
    /** Time passed without moving. */
    PASSED
}
