package com.soldelio.u4refurb.world;

/**
 * The five armor tiers - cloth, leather, chain, plate, mystic. Skin folds into
 * cloth, and the magic chain and magic plate share the tiers of their mundane
 * counterparts.
 */
public enum ArmorTier {
    CLOTH("cloth"), LEATHER("leather"), CHAIN("chain"), PLATE("plate"), MYSTIC("mystic");

    /** Lowercase token for this tier. */
    public final String token;

    ArmorTier(String token) { this.token = token; }

    /** The tier an armor belongs to. */
    public static ArmorTier of(Armor a) {
        // There is no default, so a new Armor constant won't compile until it is mapped to a tier
        // here.
        return switch (a) {
            case SKIN, CLOTH -> CLOTH;
            case LEATHER -> LEATHER;
            case CHAIN, MAGIC_CHAIN -> CHAIN;
            case PLATE, MAGIC_PLATE -> PLATE;
            case MYSTIC_ROBE -> MYSTIC;
        };
    }

    /** Whether this armor glows, as defined by {@link EnchantGlow#of}. */
    public static boolean isEnchanted(Armor a) {
        return EnchantGlow.of(a).glows();
    }

    /** Whether {@code klass} can wear any armor of this tier. */
    public boolean reachableBy(CharacterClass klass) {
        // A tier counts if any of its armors fits. A Mage reaches neither LEATHER nor CHAIN, but
        // reaches CLOTH and MYSTIC.
        for (Armor a : Armor.values())
            if (of(a) == this && a.usableBy(klass)) return true;
        return false;
    }
}
