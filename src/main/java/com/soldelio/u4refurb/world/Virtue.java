package com.soldelio.u4refurb.world;

import java.util.Locale;

/**
 * The eight virtues. {@code displayName} for UI/meditation matching;
 * {@code adjective} describes someone holding the virtue; {@code mantra}
 * is the virtue's mantra word.
 */
public enum Virtue {
    HONESTY("Honesty", "honest", "AHM"),
    COMPASSION("Compassion", "compassionate", "MU"),
    VALOR("Valor", "valiant", "RA"),
    JUSTICE("Justice", "just", "BEH"),
    SACRIFICE("Sacrifice", "sacrificial", "CAH"),
    HONOR("Honor", "honorable", "SUMM"),
    SPIRITUALITY("Spirituality", "spiritual", "OM"),
    HUMILITY("Humility", "humble", "LUM");

    public final String displayName;
    public final String adjective;
    public final String mantra;

    Virtue(String displayName, String adjective, String mantra) {
        this.displayName = displayName;
        this.adjective = adjective;
        this.mantra = mantra;
    }

    /**
     * True when {@code input} matches this virtue for meditation. Names of
     * six or more letters match on the first six letters (so "humili" or
     * "spirit" work); virtues whose displayName is shorter than six letters
     * fall back to exact-name matching.
     */
    public boolean matchesMeditation(String input) {
        if (input == null) return false;
        // ROOT lowercasing keeps matching independent of the default locale.
        String in = input.trim().toLowerCase(Locale.ROOT);
        String name = displayName.toLowerCase(Locale.ROOT);
        // Letters past the sixth are ignored, so "honestly" matches HONESTY. Only Valor and Honor
        // are shorter and need the exact name, so "valorous" fails.
        if (name.length() >= 6) return in.length() >= 6
                && in.substring(0, 6).equals(name.substring(0, 6));
        return in.equals(name);
    }

    /** Case-insensitive match by exact displayName; null when no virtue matches. */
    public static Virtue byExactName(String input) {
        if (input == null) return null;
        String in = input.trim();
        // Display names are distinct, so at most one virtue can match.
        for (Virtue v : values()) if (v.displayName.equalsIgnoreCase(in)) return v;
        return null;
    }

    /**
     * Case-insensitive match by displayName prefix (3+ chars). Returns the
     * first (declaration-order) virtue whose name starts with the input
     * ("humi" = HUMILITY), or null when none does.
     */
    public static Virtue byPrefix(String input) {
        // Three or more non-blank characters are required. Declaration order decides ties: "hon"
        // returns HONESTY, never HONOR.
        if (input == null || input.trim().length() < 3) return null;
        String in = input.trim().toLowerCase(Locale.ROOT);
        for (Virtue v : values()) {
            if (v.displayName.toLowerCase(Locale.ROOT).startsWith(in)) return v;
        }
        return null;
    }
}
