/*
 * Turns reagents into stored spell mixtures, then spends those mixtures and the Avatar's MP to
 * apply spell effects to the game state and party. mix checks every chosen reagent before spending
 * any, so a shortfall costs nothing, but a wrong recipe still uses up the reagents. cast rejects
 * by context, then by mixture count, then by MP. Only after all three pass does it deduct, write a
 * journal entry and switch on the spell. Each path returns message lines for the caller to show;
 * VIEW returns the marker line "VIEW_MAP" instead of prose.
 */
package com.soldelio.u4refurb.world;

import com.soldelio.u4refurb.map.WorldMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Mixing and casting of spells.
 */
public final class Magic {
    /** Mixture counts cap at 99. */
    public static final int MIXTURE_CAP = 99;

    private Magic() {}

    /**
     * Spend {@code qty} (min 1) of each chosen reagent; the mixture
     * succeeds only when the set equals the spell's recipe, any wrong
     * reagent fizzles. Returns the message lines.
     */
    public static List<String> mix(GameState state, Spell spell, Set<Reagent> chosen, int qty) {
        List<String> lines = new ArrayList<>();
        Party party = state.party;
        // A quantity of zero or below is raised to 1, so a mix always spends at least one of each
        // chosen reagent.
        if (qty < 1) qty = 1;
        // All stock checks finish before any deduction, so a missing reagent leaves the inventory
        // untouched.
        for (Reagent r : chosen) {
            if (party.reagents[r.ordinal()] < qty) {
                lines.add("Thou dost not have enough " + r.displayName + "!");
                return lines;
            }
        }
        for (Reagent r : chosen) party.reagents[r.ordinal()] -= qty;
        lines.add("You mix the Reagents, and...");
        // Set equality means both an extra reagent and a missing one fizzle. The reagents were
        // already spent above.
        if (!chosen.equals(spell.recipe)) {
            lines.add("It Fizzles!");
            return lines;
        }
        int before = party.mixtures[spell.ordinal()];
        // Example: 95 in stock and qty 10 gives min(99, 105) = 99; the extra 6 are lost while
        // their reagents stay spent.
        party.mixtures[spell.ordinal()] = Math.min(MIXTURE_CAP, before + qty);
        lines.add("Success! (" + party.mixtures[spell.ordinal()] + "x " + spell.displayName + ")");
        // Fires whenever the stock was empty before this mix, including a refill after every
        // mixture was cast.
        if (before == 0) {
            state.journal.addConversation(state.moves(), state.context().name,
                    spell.displayName, "mixed",
                    "First successful mix of " + spell.displayName + ".");
        }
        return lines;
    }

    public static List<String> cast(GameState state, Spell spell, int dirOrPhase) {
        return cast(state, spell, dirOrPhase, 0);
    }

    /** Cast a spell. {@code dirOrPhase}: direction 0-3, or a gate phase 0-7.
     *  {@code targetIdx} selects the party member the spell acts on; an
     *  out-of-range index falls back to the Avatar. */
    public static List<String> cast(GameState state, Spell spell, int dirOrPhase, int targetIdx) {
        List<String> lines = new ArrayList<>();
        Party party = state.party;
        PartyMember caster = party.avatar();
        // A negative or too-large index quietly targets the caster instead.
        PartyMember target = (targetIdx >= 0 && targetIdx < party.members.size())
                ? party.members.get(targetIdx) : caster;
        // Combat-only spells are always refused on this path, before anything is spent.
        if (spell.context == Spell.Ctx.COMBAT) {
            lines.add(spell.displayName + " can only be cast in battle!"); return lines;
        }
        if (spell.context == Spell.Ctx.DUNGEON && !state.inDungeon()) {
            lines.add(spell.displayName + " can only be cast in a dungeon!"); return lines;
        }
        // Outdoor spells need the world map and no active dungeon.
        if (spell.context == Spell.Ctx.WORLD && (!state.context().isWorld() || state.inDungeon())) {
            lines.add(spell.displayName + " can only be cast outdoors!"); return lines;
        }
        if (party.mixtures[spell.ordinal()] <= 0) {
            lines.add("None mixed!");
            return lines;
        }
        if (caster.mp < spell.mp) {
            lines.add("Not enough MP! (" + spell.mp + " needed, " + caster.mp + " left)");
            return lines;
        }
        // All rejections above return before these deductions, so a refused cast costs neither
        // mixture nor MP. A cast that then has no effect, such as AWAKEN on someone awake, still
        // costs both.
        party.mixtures[spell.ordinal()]--;
        caster.mp -= spell.mp;
        logFirstCast(state, spell);

        // Codes map 0 north (dy -1), 1 south (dy +1), 2 east (dx +1) and 3 west (dx -1). Any other
        // value, such as a gate phase of 5, gives dx = dy = 0.
        int dx = dirOrPhase == 2 ? 1 : dirOrPhase == 3 ? -1 : 0;
        int dy = dirOrPhase == 0 ? -1 : dirOrPhase == 1 ? 1 : 0;

        switch (spell) {
            case AWAKEN -> {
                if (target.isSleeping()) { target.wakeUp(); lines.add(target.name + " is awakened!"); }
                else lines.add(target.name + " is not asleep!");
            }
            case CURE -> {
                if (target.isPoisoned()) { target.curePoison(); lines.add(target.name + "'s poison is cured!"); }
                else lines.add(target.name + " is not poisoned!");
            }
            case HEAL -> {
                if (target.isDead()) lines.add(target.name + " is beyond healing!");
                else { target.healBy(75 + state.rng().nextInt(25));
                    lines.add(target.name + " healed! (HP " + target.hp + "/" + target.maxHp() + ")"); }
            }
            case BLINK -> lines.add(blink(state, dx, dy));
            case GATE -> {
                // Masking keeps the phase in 0-7; for example 9 becomes gate 1. The journal text
                // shows it one-based.
                int[] dest = Moongates.position(dirOrPhase & 7);
                state.teleport(dest[0], dest[1]);
                lines.add("The gate opens! Transported to (" + dest[0] + "," + dest[1] + ").");
                state.journal.addEvent(state.moves(), state.context().name,
                        "Gate spell to moongate " + ((dirOrPhase & 7) + 1) + " at ("
                                + dest[0] + "," + dest[1] + ").");
            }
            case DISPEL -> lines.add(state.dispelAt(state.x() + dx, state.y() + dy)
                    ? "Field dispelled!" : "There is no field there!");
            case PROTECTION, QUICKNESS, JINX, NEGATE -> {
                // A new aura replaces any active one and resets the count to 10 turns.
                party.aura = spell; party.auraTurns = 10;
                lines.add(spell.displayName + "! An aura surrounds thee.");
            }
            case OPEN -> {
                // Token 64 in the current dungeon cell is treated as a chest. The cell is cleared
                // to 0 so it cannot be opened twice.
                if (state.inDungeon() && state.dungeon.token() == 64) {
                    // Clear the chest from its cell and award its gold.
                    state.dungeon.data.setCell(state.dungeon.level, state.dungeon.x,
                            state.dungeon.y, 0);
                    // 0-49 plus 0-7 plus 10 gives 10 to 66 gold; adjustGold still caps the total
                    // at 9999.
                    int gold = state.rng().nextInt(50) + state.rng().nextInt(8) + 10;
                    party.adjustGold(gold);
                    lines.add("The chest opens harmlessly: " + gold + " gold!");
                } else if (state.adjacentChest() != null) {
                    int[] c = state.adjacentChest();
                    // getChest takes an offset from the party, so the absolute chest position is
                    // converted back to dx, dy.
                    state.getChest(c[0] - state.x(), c[1] - state.y(), 0, true);
                    lines.add(state.lastMessage());
                } else lines.add("No chest here! (Open works on chests underfoot)");
            }
            case RESURRECT -> {
                if (target.resurrect()) {
                    lines.add(target.name + " rises! (HP " + target.hp + " - tend their wounds)");
                    state.journal.addEvent(state.moves(), state.context().name,
                            target.name + " was resurrected by the spell.");
                } else lines.add(target.name + " is not dead!");
            }
            case VIEW -> lines.add("VIEW_MAP");
            case WINDS -> {
                // The cast's code counts N, S, E, W; windDir counts N, E, S, W (FACING_NAMES).
                state.windDir = new int[]{0, 2, 1, 3}[dirOrPhase & 3];
                lines.add("The winds obey! Wind now blows from the "
                        + DungeonState.FACING_NAMES[state.windDir] + ".");
            }
            // Each casting adds 100 turns on top of any light left, with no cap here.
            case LIGHT -> { party.torchDuration += 100;
                lines.add("Light! The passage glows. (" + party.torchDuration + " turns)"); }
            case XIT -> { state.exitDungeon("X-it spell"); lines.add("X-it! Thou art returned to Britannia!"); }
            case YUP -> {
                // On the top level the party leaves the dungeon. Otherwise it climbs one level,
                // and the message shows the new level one-based.
                if (state.dungeon.level == 0) { state.exitDungeon("Y-up spell");
                    lines.add("Up and out - Britannia!"); }
                else { state.dungeon.level--;
                    lines.add("Y-up! Level " + (state.dungeon.level + 1) + "."); }
            }
            case ZDOWN -> {
                // Level 7 is treated as the deepest; casting there still uses up the mixture and
                // MP.
                if (state.dungeon.level >= 7)
                    lines.add("Failed - bedrock below!");
                else { state.dungeon.level++;
                    lines.add("Z-down! Level " + (state.dungeon.level + 1) + "."); }
            }
            // Reached by any spell without its own case; the mixture and MP are already spent.
            default -> lines.add(spell.displayName + " fizzles strangely.");
        }
        return lines;
    }

    static void logFirstCast(GameState state, Spell spell) {
        state.journal.addConversation(state.moves(), state.context().name,
                spell.displayName, "cast", "First casting of " + spell.displayName + ".");
    }

    /** Blink: teleport to the farthest walkable tile 11 down to 2 squares
     *  away in the cast direction. */
    private static String blink(GameState state, int dx, int dy) {
        // Searches from farthest to nearest and stops at the first walkable tile; a distance of 1
        // is never tried.
        for (int dist = 11; dist >= 2; dist--) {
            // floorMod wraps negative sums. Example: x = 5, dx = -1, dist 11 gives SIZE - 6.
            int nx = Math.floorMod(state.x() + dx * dist, WorldMap.SIZE);
            int ny = Math.floorMod(state.y() + dy * dist, WorldMap.SIZE);
            if (Terrain.walkable(state.context().grid.tileAt(nx, ny))) {
                state.teleport(nx, ny);
                return "Blink! Thou art at (" + nx + "," + ny + ").";
            }
        }
        return "Failed - no landing place!";
    }
}
