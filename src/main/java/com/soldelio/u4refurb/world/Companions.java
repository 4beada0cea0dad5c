/*
 * Lists the eight joinable companions with their class, stats, level, experience, gear and home
 * town, and builds a party member from a record on request.
 */
package com.soldelio.u4refurb.world;

/**
 * The eight companions who can join the party, with their starting stats,
 * gear and home town.
 */
public final class Companions {

    private Companions() {}

    /**
     * Stat arguments follow the record order str, dex, intel, level, xp.
     */
    public static final Companion[] ALL = {
            new Companion("Mariah", CharacterClass.MAGE, 9, 12, 20, 2, 125, Weapon.STAFF, Armor.CLOTH, "Moonglow"),
            new Companion("Iolo", CharacterClass.BARD, 16, 19, 13, 3, 240, Weapon.SLING, Armor.CLOTH, "Britain"),
            new Companion("Geoffrey", CharacterClass.FIGHTER, 20, 15, 11, 3, 205, Weapon.AXE, Armor.LEATHER, "Jhelom"),
            new Companion("Jaana", CharacterClass.DRUID, 17, 16, 13, 2, 175, Weapon.DAGGER, Armor.CLOTH, "Yew"),
            new Companion("Julia", CharacterClass.TINKER, 15, 16, 12, 2, 110, Weapon.MACE, Armor.LEATHER, "Minoc"),
            new Companion("Dupre", CharacterClass.PALADIN, 17, 14, 17, 3, 325, Weapon.SWORD, Armor.CHAIN, "Trinsic"),
            new Companion("Shamino", CharacterClass.RANGER, 16, 15, 15, 2, 150, Weapon.SWORD, Armor.LEATHER, "Skara Brae"),
            new Companion("Katrina", CharacterClass.SHEPHERD, 11, 12, 10, 1, 5, Weapon.STAFF, Armor.CLOTH, "Magincia"),
    };

    /**
     * Returns the first companion whose name matches case-insensitively, or null when none
     * matches.
     */
    public static Companion byName(String name) {
        for (Companion c : ALL)
            if (c.name().equalsIgnoreCase(name)) return c;
        return null;
    }

    /**
     * Keeps town on the record only, since create does not pass it on.
     */
    public record Companion(String name, CharacterClass klass, int str, int dex, int intel, int level, int xp,
            Weapon weapon, Armor armor, String town) {
        /** Build the party member with this companion's stats and gear. */
        public PartyMember create() {
            // Each call builds a new PartyMember, so repeated calls give separate members.
            return new PartyMember(name, klass, str, dex, intel, level, xp, weapon, armor);
        }
    }
}
