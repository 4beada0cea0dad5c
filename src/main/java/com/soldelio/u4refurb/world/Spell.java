/*
 * Defines each spell as a constant that carries its cost, where it may be cast, what argument it
 * takes and which reagents make it up. A spell's letter is its position among the constants, so
 * letter() and byLetter() invert each other, and reordering or inserting constants shifts the
 * letter of every later spell.
 */
package com.soldelio.u4refurb.world;

import java.util.EnumSet;
import java.util.Set;

/**
 * The twenty-six spells of Ultima IV. Letters run A..Z in declaration order;
 * each spell has an MP cost, a casting context, a parameter kind and a reagent
 * recipe.
 */
public enum Spell {
    AWAKEN("Awaken", 5, Ctx.ANY, Param.NONE, Reagent.GINSENG, Reagent.GARLIC),
    BLINK("Blink", 15, Ctx.WORLD, Param.DIR, Reagent.SPIDER_SILK, Reagent.BLOOD_MOSS),
    CURE("Cure", 5, Ctx.ANY, Param.NONE, Reagent.GINSENG, Reagent.GARLIC),
    DISPEL("Dispell", 20, Ctx.ANY, Param.DIR, Reagent.SULFUROUS_ASH, Reagent.GARLIC, Reagent.BLACK_PEARL),
    ENERGY_FIELD("Energy Field", 10, Ctx.COMBAT, Param.DIR, Reagent.SULFUROUS_ASH, Reagent.SPIDER_SILK, Reagent.BLACK_PEARL),
    FIREBALL("Fireball", 15, Ctx.COMBAT, Param.DIR, Reagent.SULFUROUS_ASH, Reagent.BLACK_PEARL),
    GATE("Gate", 40, Ctx.WORLD, Param.PHASE, Reagent.SULFUROUS_ASH, Reagent.BLACK_PEARL, Reagent.MANDRAKE),
    HEAL("Heal", 10, Ctx.ANY, Param.NONE, Reagent.GINSENG, Reagent.SPIDER_SILK),
    ICEBALL("Iceball", 20, Ctx.COMBAT, Param.DIR, Reagent.BLACK_PEARL, Reagent.MANDRAKE),
    JINX("Jinx", 30, Ctx.ANY, Param.NONE, Reagent.BLACK_PEARL, Reagent.NIGHTSHADE, Reagent.MANDRAKE),
    KILL("Kill", 25, Ctx.COMBAT, Param.DIR, Reagent.BLACK_PEARL, Reagent.NIGHTSHADE),
    LIGHT("Light", 5, Ctx.DUNGEON, Param.NONE, Reagent.SULFUROUS_ASH),
    MAGIC_MISSILE("Magic missile", 5, Ctx.COMBAT, Param.DIR, Reagent.SULFUROUS_ASH, Reagent.BLACK_PEARL),
    NEGATE("Negate", 20, Ctx.ANY, Param.NONE, Reagent.SULFUROUS_ASH, Reagent.GARLIC, Reagent.MANDRAKE),
    OPEN("Open", 5, Ctx.ANY, Param.NONE, Reagent.SULFUROUS_ASH, Reagent.BLOOD_MOSS),
    PROTECTION("Protection", 15, Ctx.ANY, Param.NONE, Reagent.SULFUROUS_ASH, Reagent.GINSENG, Reagent.GARLIC),
    QUICKNESS("Quickness", 20, Ctx.ANY, Param.NONE, Reagent.SULFUROUS_ASH, Reagent.GINSENG, Reagent.BLOOD_MOSS),
    RESURRECT("Resurrect", 45, Ctx.NON_COMBAT, Param.NONE, Reagent.SULFUROUS_ASH, Reagent.GINSENG, Reagent.GARLIC, Reagent.SPIDER_SILK, Reagent.BLOOD_MOSS, Reagent.MANDRAKE),
    SLEEP("Sleep", 15, Ctx.COMBAT, Param.NONE, Reagent.SPIDER_SILK, Reagent.GINSENG),
    TREMOR("Tremor", 30, Ctx.COMBAT, Param.NONE, Reagent.SULFUROUS_ASH, Reagent.BLOOD_MOSS, Reagent.MANDRAKE),
    UNDEAD("Undead", 15, Ctx.COMBAT, Param.NONE, Reagent.SULFUROUS_ASH, Reagent.GARLIC),
    VIEW("View", 15, Ctx.NON_COMBAT, Param.NONE, Reagent.NIGHTSHADE, Reagent.MANDRAKE),
    WINDS("Winds", 10, Ctx.WORLD, Param.DIR, Reagent.SULFUROUS_ASH, Reagent.BLOOD_MOSS),
    XIT("X-it", 15, Ctx.DUNGEON, Param.NONE, Reagent.SULFUROUS_ASH, Reagent.SPIDER_SILK, Reagent.BLOOD_MOSS),
    YUP("Y-up", 10, Ctx.DUNGEON, Param.NONE, Reagent.SPIDER_SILK, Reagent.BLOOD_MOSS),
    ZDOWN("Z-down", 5, Ctx.DUNGEON, Param.NONE, Reagent.SPIDER_SILK, Reagent.BLOOD_MOSS);

    /**
     * Ctx and Param only tag each constant; nothing in this enum acts on them.
     */
    public enum Ctx { ANY, COMBAT, WORLD, NON_COMBAT, DUNGEON }
    public enum Param { NONE, DIR, PHASE }

    public final String displayName;
    /**
     * MP cost, ranging here from 5, as for AWAKEN, up to 45 for RESURRECT.
     */
    public final int mp;
    public final Ctx context;
    public final Param param;
    public final Set<Reagent> recipe;

    /**
     * The varargs must hold at least one reagent, because the constructor reads reagents[0]; every
     * constant here passes one or more.
     */
    Spell(String displayName, int mp, Ctx context, Param param, Reagent... reagents) {
        this.displayName = displayName;
        this.mp = mp;
        this.context = context;
        this.param = param;
        // EnumSet.of(first, rest) receives the first reagent twice, and the set absorbs the
        // repeat, so a recipe holds only distinct reagents and any duplicate in a constant's list
        // would collapse silently.
        this.recipe = EnumSet.of(reagents[0], reagents);
    }

    /**
     * FIREBALL has ordinal 5, so its letter is 'A' + 5 = 'F'.
     */
    public char letter() {
        return (char) ('A' + ordinal());
    }

    public static Spell byLetter(char c) {
        // Lowercase is folded first, so 'f' gives 'F' - 'A' = 5, which is FIREBALL; a character
        // outside A..Z, such as '1', lands outside 0..25 and yields null.
        int idx = Character.toUpperCase(c) - 'A';
        return (idx >= 0 && idx < values().length) ? values()[idx] : null;
    }
}
