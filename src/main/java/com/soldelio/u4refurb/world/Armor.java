/*
 * Maps each armor to a display name, a base price, a defense value and the set of character
 * classes that may wear it, and answers wear checks by looking the class up in that set.
 */
package com.soldelio.u4refurb.world;

import java.util.EnumSet;
import java.util.Set;

public enum Armor {
    SKIN("Skin", 0, 96, EnumSet.allOf(CharacterClass.class)),
    CLOTH("Cloth", 50, 128, EnumSet.allOf(CharacterClass.class)),
    /**
     * Leather is open to every class but the mage.
     */
    LEATHER("Leather", 200, 144, allExcept(CharacterClass.MAGE)),
    CHAIN("Chain Mail", 600, 160, EnumSet.of(CharacterClass.FIGHTER, CharacterClass.TINKER, CharacterClass.PALADIN)),
    PLATE("Plate Mail", 2000, 176, EnumSet.of(CharacterClass.FIGHTER, CharacterClass.TINKER, CharacterClass.PALADIN)),
    MAGIC_CHAIN("Magic Chain", 4000, 192, EnumSet.of(CharacterClass.FIGHTER, CharacterClass.PALADIN)),
    MAGIC_PLATE("Magic Plate", 7000, 208, EnumSet.of(CharacterClass.PALADIN)),
    /**
     * Skin and the Mystic Robe both have a base price of 0, while defense climbs from 96 for skin
     * to 248 for the robe.
     */
    MYSTIC_ROBE("Mystic Robe", 0, 248, EnumSet.allOf(CharacterClass.class));

    public final String displayName;
    public final int basePrice;
    public final int defense;
    private final Set<CharacterClass> usableBy;

    Armor(String displayName, int basePrice, int defense, Set<CharacterClass> usableBy) {
        this.displayName = displayName;
        this.basePrice = basePrice;
        this.defense = defense;
        this.usableBy = usableBy;
    }

    public boolean usableBy(CharacterClass klass) {
        return usableBy.contains(klass);
    }

    /**
     * Starts from every class and removes each excluded one, so an empty argument list yields all
     * classes and a repeated class has no further effect.
     */
    private static Set<CharacterClass> allExcept(CharacterClass... excluded) {
        EnumSet<CharacterClass> set = EnumSet.allOf(CharacterClass.class);
        for (CharacterClass c : excluded) {
            set.remove(c);
        }
        return set;
    }
}
