/*
 * Defines each weapon as a fixed row of name, abbreviation, base price, range, damage ceiling, a
 * flag and the character classes allowed to wield it. Class limits are built as the constants are
 * created, either with EnumSet.of or with allExcept, which starts from every class and removes the
 * listed ones. usableBy answers permission checks by membership in that set.
 */
package com.soldelio.u4refurb.world;

import java.util.EnumSet;
import java.util.Set;

/**
 * Combat weapons. {@code range} = 1 for melee only, 9 or 10 for ranged,
 * 2 for the Halberd's reach. {@code damage} is the per-hit ceiling.
 */
public enum Weapon {
    /**
     * Arguments follow the constructor order: price, range, damage, then the flag; DAGGER and OIL
     * are the only rows with the flag true.
     */
    HANDS("Hands", "HND", 0, 1, 8, false, EnumSet.allOf(CharacterClass.class)),
    STAFF("Staff", "STF", 20, 1, 16, false, EnumSet.allOf(CharacterClass.class)),
    DAGGER("Dagger", "DAG", 2, 10, 24, true, EnumSet.allOf(CharacterClass.class)),
    SLING("Sling", "SLN", 25, 10, 32, false, EnumSet.allOf(CharacterClass.class)),
    MACE("Mace", "MAC", 100, 1, 40, false, allExcept(CharacterClass.MAGE)),
    AXE("Axe", "AXE", 225, 1, 48, false, allExcept(CharacterClass.MAGE, CharacterClass.DRUID)),
    SWORD("Sword", "SWD", 300, 1, 64, false, allExcept(CharacterClass.MAGE, CharacterClass.DRUID)),
    BOW("Bow", "BOW", 250, 10, 40, false, allExcept(CharacterClass.MAGE, CharacterClass.SHEPHERD)),
    CROSSBOW("Crossbow", "XBO", 600, 10, 56, false, allExcept(CharacterClass.MAGE, CharacterClass.SHEPHERD)),
    OIL("Flaming Oil", "OIL", 5, 9, 64, true, EnumSet.allOf(CharacterClass.class)),

    HALBERD("Halberd", "HAL", 350, 2, 96, false, EnumSet.of(
            CharacterClass.FIGHTER, CharacterClass.TINKER, CharacterClass.PALADIN)),

    MAGIC_AXE("Magic Axe", "+AX", 1500, 10, 96, false, EnumSet.of(
            CharacterClass.TINKER, CharacterClass.PALADIN)),
    MAGIC_SWORD("Magic Sword", "+SW", 2500, 1, 128, false, EnumSet.of(
            CharacterClass.FIGHTER, CharacterClass.TINKER, CharacterClass.PALADIN,
            CharacterClass.RANGER)),
    /**
     * Every class but the three listed may use this, so usableBy(FIGHTER) returns false while
     * usableBy(RANGER) returns true.
     */
    MAGIC_BOW("Magic Bow", "+BO", 2000, 10, 80, false, allExcept(
            CharacterClass.MAGE, CharacterClass.FIGHTER, CharacterClass.SHEPHERD)),
    MAGIC_WAND("Magic Wand", "WND", 5000, 10, 160, false, EnumSet.of(
            CharacterClass.MAGE, CharacterClass.BARD, CharacterClass.DRUID)),
    MYSTIC_SWORD("Mystic Sword", "^SW", 0, 1, 255, false,
            EnumSet.allOf(CharacterClass.class));

    public final String displayName;
    public final String abbr;
    public final int basePrice;
    public final int range;
    public final int damage;
    public final boolean loseOnRanged;
    /**
     * Each constant holds its own set, built at construction and not changed afterwards in this
     * enum.
     */
    private final Set<CharacterClass> usableBy;

    Weapon(String displayName, String abbr, int basePrice, int range, int damage,
           boolean loseOnRanged, Set<CharacterClass> usableBy) {
        this.displayName = displayName;
        this.abbr = abbr;
        this.basePrice = basePrice;
        this.range = range;
        this.damage = damage;
        this.loseOnRanged = loseOnRanged;
        this.usableBy = usableBy;
    }

    public boolean usableBy(CharacterClass klass) { return usableBy.contains(klass); }

    /**
     * Reads no static state of Weapon, so the constant initializers can call it; with no arguments
     * it yields every class.
     */
    private static Set<CharacterClass> allExcept(CharacterClass... excluded) {
        EnumSet<CharacterClass> set = EnumSet.allOf(CharacterClass.class);
        for (CharacterClass c : excluded) set.remove(c);
        return set;
    }
}
