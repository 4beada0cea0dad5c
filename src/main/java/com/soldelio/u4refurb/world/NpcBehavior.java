package com.soldelio.u4refurb.world;

/**
 * NPC movement behaviors keyed by their byte value in the map data;
 * unknown values fall back to FIXED.
 */
public enum NpcBehavior {
    FIXED(0x00),
    WANDER(0x01),
    FOLLOW(0x80),
    ATTACK(0xff);

    public final int ultValue;

    NpcBehavior(int ultValue) {
        this.ultValue = ultValue;
    }

    /**
     * Only exact byte values match; anything else, such as 0x02, becomes FIXED.
     */
    public static NpcBehavior fromUlt(int value) {
        for (NpcBehavior b : values()) {
            if (b.ultValue == value) return b;
        }
        return FIXED;
    }
}
