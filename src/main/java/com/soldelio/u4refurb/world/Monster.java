/*
 * A mutable position and calm counter for one creature on the map; it overrides no equals or
 * hashCode, so two monsters are equal only when they are the same object.
 */
package com.soldelio.u4refurb.world;

/**
 * A wandering creature on the world map. Equality is identity: screens key maps by the object.
 */
public final class Monster {
    public final Creature creature;
    public int x;
    public int y;
    /** Turns left in which a fled-from or spared monster does not close in again. */
    public int calmTurns;

    public Monster(Creature creature, int x, int y) {
        this.creature = creature;
        this.x = x;
        this.y = y;
    }
}
