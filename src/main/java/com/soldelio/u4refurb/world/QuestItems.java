package com.soldelio.u4refurb.world;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Quest items: the item bits, stones and runes the party carries, and the
 * instruments that open the Abyss.
 */
public final class QuestItems {
    private QuestItems() { }

    // ----- Item bits (Party.items) -----
    public static final int BELL = 0x0001, BOOK = 0x0002, CANDLE = 0x0004,
            HORN = 0x0008, WHEEL = 0x0010, SKULL = 0x0020;
    /**
     * Each flag is a distinct bit in Party.items. KEY_*, *_USED and SKULL_DESTROYED can be set
     * alongside the base items.
     */
    public static final int SKULL_DESTROYED = 0x0040;
    /** The three parts of the Key of Three Parts. */
    public static final int KEY_C = 0x0080, KEY_L = 0x0100, KEY_T = 0x0200;
    /** The three instruments spent at the mouth of the Abyss. */
    public static final int BELL_USED = 0x0400, BOOK_USED = 0x0800, CANDLE_USED = 0x1000;

    /**
     * Stone bits are 1 << index in this array, e.g. White is 1 << 6 = 0x40. This array must stay
     * declared above the STONES_* masks, because static initialisation runs in textual order and
     * stoneBit reads it.
     */
    public static final String[] STONE_NAMES = {
            "Blue", "Yellow", "Red", "Green", "Orange", "Purple", "White", "Black"};

    /** Stone-bit masks for the combinations that demand several stones together. */
    public static final int STONES_TRUTH = stoneBit("White") | stoneBit("Purple") | stoneBit("Green") | stoneBit("Blue");
    public static final int STONES_LOVE = stoneBit("White") | stoneBit("Yellow") | stoneBit("Green") | stoneBit("Orange");
    public static final int STONES_COURAGE = stoneBit("White") | stoneBit("Red") | stoneBit("Purple") | stoneBit("Orange");

    // ----- Base virtue bits -----
    public static final int BV_TRUTH = 1;
    public static final int BV_LOVE = 2;
    public static final int BV_COURAGE = 4;

    /** Mask of the base virtues (Truth, Love, Courage) a virtue derives from. */
    public static int baseVirtues(Virtue v) {
        return switch (v) {
            case HONESTY -> BV_TRUTH;
            case COMPASSION -> BV_LOVE;
            case VALOR -> BV_COURAGE;
            case JUSTICE -> BV_TRUTH | BV_LOVE;
            case SACRIFICE -> BV_LOVE | BV_COURAGE;
            case HONOR -> BV_TRUTH | BV_COURAGE;
            case SPIRITUALITY -> BV_TRUTH | BV_LOVE | BV_COURAGE;
            case HUMILITY -> 0;
        };
    }

    public static String baseVirtueName(int mask) {
        return switch (mask) {
            case BV_TRUTH -> "Truth";
            case BV_LOVE -> "Love";
            case BV_COURAGE -> "Courage";
            case BV_TRUTH | BV_LOVE -> "Truth and Love";
            case BV_TRUTH | BV_COURAGE -> "Courage and Truth";
            case BV_LOVE | BV_COURAGE -> "Love and Courage";
            case BV_TRUTH | BV_LOVE | BV_COURAGE -> "Truth, Love and Courage";
            default -> "???";
        };
    }

    /**
     * Matching trims the input and ignores case. Unknown colours return 0.
     */
    public static int stoneBit(String color) {
        for (int i = 0; i < STONE_NAMES.length; i++) {
            if (STONE_NAMES[i].equalsIgnoreCase(color.trim())) return 1 << i;
        }
        return 0;
    }

    /** The summary lines for items, stones and runes (Party screen). */
    public static List<String> describe(Party party) {
        List<String> out = new ArrayList<>();

        StringBuilder items = new StringBuilder();
        // The "used" suffix appears only when the instrument bit itself is set.
        appendIf(items, party.items, BELL, "Bell of Courage" + used(party, BELL_USED));
        appendIf(items, party.items, BOOK, "Book of Truth" + used(party, BOOK_USED));
        appendIf(items, party.items, CANDLE, "Candle of Love" + used(party, CANDLE_USED));
        appendIf(items, party.items, HORN, "Silver Horn");
        appendIf(items, party.items, WHEEL, "Wheel of the H.M.S. Cape");
        appendIf(items, party.items, SKULL, "Skull of Mondain");
        appendIf(items, party.items, SKULL_DESTROYED, "(Skull of Mondain - destroyed)");
        appendIf(items, party.items, KEY_T, "Key part: Truth");
        appendIf(items, party.items, KEY_L, "Key part: Love");
        appendIf(items, party.items, KEY_C, "Key part: Courage");
        out.add("Items: " + (items.length() == 0 ? "none" : items.toString()));
        if (hasThreePartKey(party)) out.add("THE KEY OF THREE PARTS IS WHOLE!");

        StringBuilder stones = new StringBuilder();
        for (int i = 0; i < STONE_NAMES.length; i++) {
            if ((party.stones & (1 << i)) != 0) {
                if (stones.length() > 0) stones.append(", ");
                stones.append(STONE_NAMES[i]);
            }
        }
        out.add("Stones: " + (stones.length() == 0 ? "none" : stones.toString()));

        StringBuilder runes = new StringBuilder();
        for (Virtue v : Virtue.values()) {
            // Rune bits are indexed by Virtue ordinal, so reordering Virtue changes which runes a
            // saved mask means.
            if ((party.runes & (1 << v.ordinal())) != 0) {
                if (runes.length() > 0) runes.append(", ");
                runes.append(v.displayName);
            }
        }
        out.add("Runes: " + (runes.length() == 0 ? "none" : runes.toString()));
        return out;
    }

    private static String used(Party party, int usedBit) {
        return (party.items & usedBit) != 0 ? " (used at the Abyss)" : "";
    }

    private static void appendIf(StringBuilder sb, int mask, int bit, String name) {
        if ((mask & bit) != 0) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(name);
        }
    }

    /** Whether the three key parts are gathered into one whole. */
    public static boolean hasThreePartKey(Party party) {
        int all = KEY_C | KEY_L | KEY_T;
        return (party.items & all) == all;
    }

    /** Whether all three instruments have been used at the mouth of the Abyss. */
    public static boolean isAbyssOpened(Party party) {
        int all = BELL_USED | BOOK_USED | CANDLE_USED;
        return (party.items & all) == all;
    }

    /**
     * Item bit for a quest item name. Known names cover the Abyss instruments,
     * the horn, wheel, skull and the key-part keywords. Returns 0 when unknown.
     */
    public static int itemBitByName(String name) {
        // SKULL_DESTROYED and the *_USED bits have no name here, so they cannot be set by name.
        return switch (name.trim().toLowerCase(Locale.ROOT)) {
            case "bell" -> BELL;
            case "book" -> BOOK;
            case "candle" -> CANDLE;
            case "horn" -> HORN;
            case "wheel" -> WHEEL;
            case "skull" -> SKULL;
            case "key_c", "keyc" -> KEY_C;
            case "key_l", "keyl" -> KEY_L;
            case "key_t", "keyt" -> KEY_T;
            default -> 0;
        };
    }
}
