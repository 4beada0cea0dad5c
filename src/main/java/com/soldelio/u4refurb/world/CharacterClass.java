/*
 * Lists the eight classes in an order whose ordinals line up with the virtues, and gives each one
 * a title-case name for messages.
 */
package com.soldelio.u4refurb.world;

import java.util.Locale;

/**
 * The eight character classes, in Virtue order: the class of a virtue has that virtue's ordinal
 * (Mage/Honesty ... Shepherd/Humility).
 */
public enum CharacterClass {
    MAGE, BARD, FIGHTER, DRUID, TINKER, PALADIN, RANGER, SHEPHERD;

    /** Title case for messages, e.g. "Mage". */
    public String displayName() {
        // The first letter stays upper case and the rest is lowered with the root locale, e.g.
        // PALADIN gives "Paladin".
        return name().charAt(0) + name().substring(1).toLowerCase(Locale.ROOT);
    }
}
