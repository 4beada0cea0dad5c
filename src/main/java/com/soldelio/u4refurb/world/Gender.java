package com.soldelio.u4refurb.world;

import java.util.Locale;

/**
 * An avatar's gender.  The canonical gender is derived from the character
 * class:
 *
 * <ul>
 * <li>male: Bard, Fighter, Paladin, Ranger
 * <li>female: Druid, Mage, Shepherd, Tinker
 * </ul>
 */
public enum Gender {
    /**
     * The tokens are the codes written to saves; parse reads them back by first letter.
     */
    MALE("m", "Male"),
    FEMALE("f", "Female");

    /** Single-character code used in saves. */
    public final String token;
    public final String displayName;

    Gender(String token, String displayName) {
        this.token = token;
        this.displayName = displayName;
    }

    /** The canonical gender for a character of this class. */
    public static Gender canonicalFor(CharacterClass klass) {
        // This switch expression has no default, so a new CharacterClass constant will not compile
        // until it is listed here.
        return switch (klass) {
            case MAGE, DRUID, TINKER, SHEPHERD -> FEMALE;
            case BARD, FIGHTER, PALADIN, RANGER -> MALE;
        };
    }

    public Gender opposite() {
        return this == MALE ? FEMALE : MALE;
    }

    /** The avatar's gender assumed for saves that do not record one. */
    public static final Gender OLD_SAVE_AVATAR_DEFAULT = MALE;

    /** Parses saves (tolerant of case and whitespace; null on unknown). */
    public static Gender parse(String s) {
        if (s == null) {
            return null;
        }
        // Locale.ROOT keeps lower-casing independent of the user's locale.
        String t = s.trim().toLowerCase(Locale.ROOT);
        if (t.isEmpty()) {
            return null;
        }
        // Only the first letter is checked, so "m", "Male" and " MAN " all give MALE.
        if (t.startsWith("m")) {
            return MALE;
        }
        if (t.startsWith("f")) {
            return FEMALE;
        }
        // Unrecognised text gives null and the caller picks a fallback.
        return null;
    }
}
