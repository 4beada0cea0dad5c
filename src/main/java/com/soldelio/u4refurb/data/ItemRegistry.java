/*
 * Lists the fixed places where collectable items are found and finds the one at a given spot. Each
 * Loc row holds the item name, its Kind, an int data value, a place and level, a tile position and
 * condition bits. The three public lookups all go through one linear scan, and the place and level
 * they pass select the overworld, a settlement or a dungeon level.
 */
package com.soldelio.u4refurb.data;

import com.soldelio.u4refurb.world.QuestItems;
import com.soldelio.u4refurb.world.Reagent;
import com.soldelio.u4refurb.world.Virtue;

/**
 * Fixed locations of collectable items: reagents, quest items, runes,
 * stones and the mystic equipment.
 */
public final class ItemRegistry {

    public enum Kind { ITEM, RUNE, STONE, REAGENT, MYSTIC_WEAPONS, MYSTIC_ARMOR }

    /** Bit flags for {@code conditions}. */
    public static final int SC_NEWMOONS = 1;
    /**
     * Flags combine with |.
     */
    public static final int SC_FULLAVATAR = 2;
    /**
     * Each flag has its own bit (1, 2, 4). A field reagent row stores SC_NEWMOONS |
     * SC_REAGENTDELAY = 5, so testing one flag needs a mask such as (conditions & SC_NEWMOONS) !=
     * 0.
     */
    public static final int SC_REAGENTDELAY = 4;

    /**
     * One place an item can be found. {@code place} is null for the
     * overworld; {@code level} is -1 outside dungeons. Position, level and
     * place must all match exactly.
     */
    public record Loc(String name, Kind kind, int data,
            String place /*null = overworld*/, int level, int x, int y,
            int conditions) {}

    /**
     * Row order matters only when rows share place, level and position, since the first match
     * wins. data holds an ordinal for reagents and runes, a QuestItems value for items and stones,
     * and 0 for the mystic rows.
     */
    public static final Loc[] ALL = {
        // field reagents
        new Loc("Mandrake Root", Kind.REAGENT, Reagent.MANDRAKE.ordinal(), null, -1, 182, 54, SC_NEWMOONS | SC_REAGENTDELAY),
        new Loc("Mandrake Root", Kind.REAGENT, Reagent.MANDRAKE.ordinal(), null, -1, 100, 165, SC_NEWMOONS | SC_REAGENTDELAY),
        new Loc("Nightshade", Kind.REAGENT, Reagent.NIGHTSHADE.ordinal(), null, -1, 46, 149, SC_NEWMOONS | SC_REAGENTDELAY),
        new Loc("Nightshade", Kind.REAGENT, Reagent.NIGHTSHADE.ordinal(), null, -1, 205, 44, SC_NEWMOONS | SC_REAGENTDELAY),
        // overworld quest items
        new Loc("the Bell of Courage", Kind.ITEM, QuestItems.BELL, null, -1, 176, 208, 0),
        new Loc("a Silver Horn", Kind.ITEM, QuestItems.HORN, null, -1, 45, 173, 0),
        new Loc("the Wheel from the H.M.S. Cape", Kind.ITEM, QuestItems.WHEEL, null, -1, 96, 215, 0),
        new Loc("the Skull of Mondain the Wizard", Kind.ITEM, QuestItems.SKULL, null, -1, 197, 245, SC_NEWMOONS),
        new Loc("the Black Stone", Kind.STONE, QuestItems.stoneBit("Black"), null, -1, 224, 133, SC_NEWMOONS),
        new Loc("the White Stone", Kind.STONE, QuestItems.stoneBit("White"), null, -1, 64, 80, 0),
        // virtue runes in settlements
        new Loc("the rune of Honesty", Kind.RUNE, Virtue.HONESTY.ordinal(), "Moonglow", -1, 8, 6, 0),
        new Loc("the rune of Compassion", Kind.RUNE, Virtue.COMPASSION.ordinal(), "Britain", -1, 25, 1, 0),
        new Loc("the rune of Valor", Kind.RUNE, Virtue.VALOR.ordinal(), "Jhelom", -1, 30, 30, 0),
        new Loc("the rune of Justice", Kind.RUNE, Virtue.JUSTICE.ordinal(), "Yew", -1, 13, 6, 0),
        new Loc("the rune of Sacrifice", Kind.RUNE, Virtue.SACRIFICE.ordinal(), "Minoc", -1, 28, 30, 0),
        new Loc("the rune of Honor", Kind.RUNE, Virtue.HONOR.ordinal(), "Trinsic", -1, 2, 29, 0),
        new Loc("the rune of Spirituality", Kind.RUNE, Virtue.SPIRITUALITY.ordinal(), "Castle Britannia", -1, 17, 8, 0),
        new Loc("the rune of Humility", Kind.RUNE, Virtue.HUMILITY.ordinal(), "Magincia", -1, 29, 29, 0),
        // quest items in settlements
        new Loc("the Book of Truth", Kind.ITEM, QuestItems.BOOK, "The Lycaeum", -1, 6, 6, 0),
        new Loc("the Candle of Love", Kind.ITEM, QuestItems.CANDLE, "Cove", -1, 22, 1, 0),
        // mystic equipment
        new Loc("Mystic Armor", Kind.MYSTIC_ARMOR, 0, "Empath Abbey", -1, 22, 4, SC_FULLAVATAR),
        new Loc("Mystic Swords", Kind.MYSTIC_WEAPONS, 0, "Serpents Hold", -1, 8, 15, SC_FULLAVATAR),
        // colored stones in dungeons
        new Loc("the Blue Stone", Kind.STONE, QuestItems.stoneBit("Blue"), "Deceit", 6, 1, 7, 0),
        new Loc("the Yellow Stone", Kind.STONE, QuestItems.stoneBit("Yellow"), "Despise", 4, 3, 5, 0),
        new Loc("the Red Stone", Kind.STONE, QuestItems.stoneBit("Red"), "Destard", 6, 3, 7, 0),
        new Loc("the Green Stone", Kind.STONE, QuestItems.stoneBit("Green"), "Wrong", 7, 6, 3, 0),
        new Loc("the Orange Stone", Kind.STONE, QuestItems.stoneBit("Orange"), "Covetous", 6, 7, 1, 0),
        new Loc("the Purple Stone", Kind.STONE, QuestItems.stoneBit("Purple"), "Shame", 1, 7, 7, 0),
    };

    private ItemRegistry() {}

    /** First overworld location at exactly (x, y), or null. */
    public static Loc atWorld(int x, int y) {
        // Null and -1 restrict the match to rows with no place and level -1, which are the
        // overworld rows.
        return find(null, -1, x, y);
    }

    public static Loc atSettlement(String settlementName, int x, int y) {
        // Level -1 keeps dungeon rows out even if a settlement and a dungeon shared a name.
        return find(settlementName, -1, x, y);
    }

    public static Loc atDungeon(String dungeonName, int level, int x, int y) {
        // A null dungeon name takes find's overworld branch, so only rows with no place can match.
        return find(dungeonName, level, x, y);
    }

    private static Loc find(String place, int level, int x, int y) {
        for (Loc loc : ALL) {
            // The integer checks run first. The place test then needs both sides null or names
            // equal ignoring case, so "britain" still finds the Britain rune at (25, 1).
            if (loc.x() == x && loc.y() == y && loc.level() == level
                    && (place == null
                            ? loc.place() == null
                            : place.equalsIgnoreCase(loc.place()))) {
                return loc;
            }
        }
        // Null means nothing collectable is listed at that spot.
        return null;
    }
}
