/*
 * Declares a fixed set of reagent constants, each with a display label; Spell builds its reagent
 * recipes as enum sets of these constants.
 */
package com.soldelio.u4refurb.world;

/** The eight reagents of Ultima IV. */
public enum Reagent {
    SULFUROUS_ASH("Sulfurous Ash"),
    GINSENG("Ginseng"),
    GARLIC("Garlic"),
    SPIDER_SILK("Spider Silk"),
    BLOOD_MOSS("Blood Moss"),
    BLACK_PEARL("Black Pearl"),
    NIGHTSHADE("Nightshade"),
    MANDRAKE("Mandrake Root");

    public final String displayName;

    Reagent(String displayName) {
        this.displayName = displayName;
    }
}
