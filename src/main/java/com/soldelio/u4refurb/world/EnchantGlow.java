package com.soldelio.u4refurb.world;

/**
 * An enchanted gear's glow colour; plain gear never glows.
 */
public enum EnchantGlow {
    /** Plain gear - never pulses. */
    NONE(0f, 0f, 0f),
    /**
     * Colour components run from 0 to 1.
     */
    BLUE(0.35f, 0.62f, 1f),
    PURPLE(0.72f, 0.42f, 1f),
    RED(1f, 0.35f, 0.3f);

    public final float r, g, b;

    EnchantGlow(float r, float g, float b) {
        this.r = r;
        this.g = g;
        this.b = b;
    }

    /** Whether this glow is visible at all. */
    public boolean glows() { return this != NONE; }

    /** Glow colour for an armour; only magic chain and magic plate glow. */
    public static EnchantGlow of(Armor armor) {
        // There is no default branch, so adding an Armor constant fails to compile until it is
        // listed here.
        return switch (armor) {
            case MAGIC_CHAIN -> BLUE;
            case MAGIC_PLATE -> BLUE;
            case SKIN, CLOTH, LEATHER, CHAIN, PLATE, MYSTIC_ROBE -> NONE;
        };
    }

    public static EnchantGlow of(Weapon weapon) {
        // There is no default branch, so adding a Weapon constant fails to compile until it is
        // listed here.
        return switch (weapon) {
            case HANDS, STAFF, DAGGER, SLING, MACE, AXE, SWORD, BOW, CROSSBOW,
                 OIL, HALBERD, MYSTIC_SWORD -> NONE;
            case MAGIC_AXE -> BLUE;
            case MAGIC_SWORD -> BLUE;
            case MAGIC_BOW -> BLUE;
            case MAGIC_WAND -> BLUE;
        };
    }

    /** Parses a glow by its constant name, ignoring case; null if unknown. */
    public static EnchantGlow byName(String s) {
        if (s == null) return null;
        for (EnchantGlow g : values()) {
            // The input is trimmed, so " blue " parses to BLUE.
            if (g.name().equalsIgnoreCase(s.trim())) return g;
        }
        return null;
    }
}
