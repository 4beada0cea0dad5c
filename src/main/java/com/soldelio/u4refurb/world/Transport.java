package com.soldelio.u4refurb.world;

/**
 * The party's current mode of travel, with a short label for display.
 */
public enum Transport {
    /**
     * Each label is a phrase that follows a verb, not a bare noun.
     */
    FOOT("on foot"),
    HORSE("on horse"),
    SHIP("by ship"),
    BALLOON("by balloon");

    public final String label;
    Transport(String label) { this.label = label; }
}
