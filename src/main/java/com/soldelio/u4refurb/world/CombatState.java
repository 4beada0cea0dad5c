package com.soldelio.u4refurb.world;

import com.soldelio.u4refurb.data.ConReader;
import com.soldelio.u4refurb.dev.DevBridge;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Turn-based combat on the battle grid. Party fighters take the focus one at a
 * time, in roster order; at the end of each round the monsters act.
 */
public class CombatState {

    public final Creature encounterType;
    public final ConReader.CombatArena arena;

    public static class Fighter {
        public final PartyMember member;
        public final int rosterIdx;
        public int x, y;
        public boolean onField = true;    // false once fled or slain
        public boolean fled;              // left the field on foot
        Fighter(PartyMember m, int rosterIdx, int x, int y) {
            this.member = m; this.rosterIdx = rosterIdx; this.x = x; this.y = y;
        }
    }

    public static class CombatMonster {
        public final Creature creature;
        public int hp;
        public int x, y;
        public boolean sleeping;
        public int fleeRounds;       // rounds spent fleeing
        CombatMonster(Creature c, int hp, int x, int y) {
            this.creature = c; this.hp = hp; this.x = x; this.y = y;
        }
    }

    public final List<CombatMonster> monsters = new ArrayList<>();
    public final List<Fighter> fighters = new ArrayList<>();
    public final List<int[]> chests = new ArrayList<>();      // {x,y} of unopened chests
    public final List<int[]> corpses = new ArrayList<>();     // {x, y, roundsLeft} slain fighters
    public final List<String[]> journalNotes = new ArrayList<>();   // {subject,event,body} for the journal
    public int sparedFleeingGood;      // good creatures that fled the field alive
    public int slewFleeingGood;        // good creatures killed after starting to flee
    public boolean dungeonRoom;        // a guarded room: the whole party breaks out one exit
    /**
     * This stays -1 until the first fighter leaves a guarded room.
     */
    private int roomExitEdge = -1;     // the exit the party has chosen (0N 1E 2S 3W)

    public int roomExitEdge() { return roomExitEdge; }
    /** Base virtue mask of the altar room (setAltarRoom); 0 when not an altar room. */
    public int altarVirtueMask;
    private int placedStones, stonesToName;   // Use-stones-on-the-altar prompt state
    private final Party party;
    private final Random rng;
    private final List<String> messages = new ArrayList<>();

    /**
     * This may point at a fighter who is off the field; focusFighter falls back in that case.
     */
    private int focus;            // index into fighters of the controlled fighter
    private boolean victory;
    private boolean fled;                 // party abandoned the field (chests stay)
    private boolean partyLost;            // the party is wiped out
    private int xpAwarded;
    private int goldLooted;

    public final List<Creature> killedTypes = new ArrayList<>();

    /** Impact flash for the UI (spell/missile animation). */
    public int flashX = -1, flashY = -1, flashTile = 77;
    private static final int FUTILE_WARN_AFTER = 3;

    /**
     * Only a hit in playerAttack resets this count.
     */
    private int futileTurns;     // consecutive attacks that found no target
    private boolean fleeWasHopeless;   // the last flee came after futile turns or with no reachable foe

    public CombatState(ConReader.CombatArena arenaTemplate, Creature encounterType,
                       Party party, Random rng) {
        this.arena = arenaTemplate.copy();
        this.encounterType = encounterType;
        this.party = party;
        this.rng = rng;
        placeParty(null);

        // Encounter size: d8, or a larger group on a 1 - rerolled until it is
        // no more than twice the party.
        int n = rng.nextInt(8) + 1;
        // On an initial roll of 1 with a nonzero encounterSize, the group is encounterSize+1 to
        // 2*encounterSize strong; encounterSize 4 gives 5 to 8. The next line then rerolls d16
        // until the count is at most twice the party size.
        if (n == 1 && encounterType.encounterSize > 0)
            n = rng.nextInt(encounterType.encounterSize) + encounterType.encounterSize + 1;
        while (n > 2 * party.size()) n = rng.nextInt(16) + 1;
        // No more than 16 monsters are placed, whatever n is. Monster i starts at creatureStarts
        // row i.
        for (int i = 0; i < n && i < 16; i++) {
            // Hit points are a roll below baseHp ORed with half of baseHp, with a floor of 24.
            // With baseHp 48, a roll of 10 gives 10|24 = 26. The floor keeps every fresh monster
            // out of the flee branch in monstersAct, which starts below 24. Math.max(1, ...) stops
            // nextInt from throwing when baseHp is 0.
            int hp = Math.max(24, rng.nextInt(Math.max(1, encounterType.baseHp))
                    | (encounterType.baseHp / 2));
            monsters.add(new CombatMonster(encounterType, hp,
                    arena.creatureStarts[i][0], arena.creatureStarts[i][1]));
        }
        say(n + " " + encounterType.displayName + (n > 1 ? "s" : "") + " to arms!");
        announceFocus();
    }

    /** Guarded-room field: monsters from the room's tile roster at their given
     *  positions, the party at the room's start positions. */
    public CombatState(ConReader.CombatArena arenaTemplate, Creature encounterType,
                       int[] roomTiles, int[] monsterX, int[] monsterY, int[][] roomParty,
                       Party party, Random rng) {
        this.arena = arenaTemplate.copy();
        this.encounterType = encounterType;
        this.party = party;
        this.rng = rng;
        dungeonRoom = true;
        placeParty(roomParty);
        for (int i = 0; i < roomTiles.length && i < 16; i++) {
            // A zero tile, or one with no creature, leaves that slot empty. monsterX and monsterY
            // share the same index.
            if (roomTiles[i] == 0) continue;
            Creature c = Creature.byTile(roomTiles[i]);
            if (c == null) continue;
            int hp = Math.max(24, rng.nextInt(Math.max(1, c.baseHp))
                    | (c.baseHp / 2));
            monsters.add(new CombatMonster(c, hp, monsterX[i], monsterY[i]));
        }
        say(monsters.isEmpty() ? "The room is empty..." : "A guarded room - to arms!");
        // An empty room counts as won before any turn.
        if (monsters.isEmpty()) victory = true; else announceFocus();
    }

    /**
     * Dead members get no fighter. rosterIdx keeps the party slot, and roomStarts is indexed by
     * that slot as well.
     */
    private void placeParty(int[][] roomStarts) {
        for (int i = 0; i < party.members.size(); i++) {
            PartyMember m = party.members.get(i);
            if (m.isDead()) continue;
            int px = roomStarts != null ? roomStarts[i][0] : arena.playerStarts[i][0];
            int py = roomStarts != null ? roomStarts[i][1] : arena.playerStarts[i][1];
            fighters.add(new Fighter(m, i, px, py));
        }
        focus = 0;
    }

    /** The fighter the player currently controls, or null if none on the field. */
    public Fighter focusFighter() {
        if (focus < fighters.size()) {
            Fighter f = fighters.get(focus);
            if (f.onField && !f.member.isDead()) return f;
        }
        // If the focus slot has fled or died, the first standing fighter takes over.
        for (Fighter f : fighters)
            if (f.onField && !f.member.isDead()) return f;
        return null;
    }

    private void announceFocus() {
        Fighter f = focusFighter();
        if (f != null && party.size() > 1)
            say(f.member.name + " with " + f.member.equippedWeapon.displayName + ":");
    }

    public boolean isOver() { return victory || fled || partyLost; }
    public boolean isVictory() { return victory; }
    /** True when the party abandoned the field. */
    public boolean isFled() { return fled; }
    public boolean isPartyLost() { return partyLost; }
    /** Same as isPartyLost. */
    public boolean isAvatarDead() { return partyLost; }
    public int xpAwarded() { return xpAwarded; }
    public int goldLooted() { return goldLooted; }
    /** Returns the pending messages and clears them. */
    public List<String> drainMessages() {
        // The copy is made before the clear, so the returned list is unaffected by later messages.
        List<String> out = new ArrayList<>(messages);
        messages.clear();
        return out;
    }

    private void say(String s) { messages.add(s); }

    public CombatMonster monsterAt(int x, int y) {
        for (CombatMonster m : monsters) if (m.x == x && m.y == y) return m;
        return null;
    }

    public Fighter fighterAt(int x, int y) {
        for (Fighter f : fighters)
            if (f.onField && f.x == x && f.y == y) return f;
        return null;
    }

    public boolean chestAt(int x, int y) {
        for (int[] c : chests) if (c[0] == x && c[1] == y) return true;
        return false;
    }

    private boolean walkable(int x, int y) {
        if (x < 0 || y < 0 || x >= arena.width() || y >= arena.height()) return false;
        return Terrain.walkable(arena.tileAt(x, y));
    }

    /** Tiles that stop a missile or spell bolt. */
    private static boolean blocksProjectile(int t) {
        switch (t) {
            case 0x08: case 0x30: case 0x35: case 0x36: case 0x37:
            case 0x39: case 0x3A: case 0x3B: case 0x3C: case 0x48:
            case 0x49: case 0x7F:
                return true;
            default:
                return t >= 0x60 && t <= 0x7D;
        }
    }

    /** Sleep: 1-in-8 waking, else a stolen turn. True = turn consumed. */
    private boolean sleepEatsTurn(Fighter f) {
        if (!f.member.isSleeping()) return false;
        // A sleeper wakes on a 1 in 8 roll and acts the same turn.
        if (rng.nextInt(8) == 0) {
            f.member.wakeUp();
            say(f.member.name + " awakens!");
            return false;   // woke in time - free to act
        }
        say(f.member.name + " sleeps...");
        return true;
    }

    /** Move (or bump-attack) the focus fighter. Stepping off the field takes
     *  that fighter out of the battle. */
    public void playerMove(int dx, int dy) {
        Fighter f = focusFighter();
        if (f == null) return;
        if (sleepEatsTurn(f)) { endPlayerAction(); return; }

        int nx = f.x + dx, ny = f.y + dy;
        if (nx < 0 || ny < 0 || nx >= arena.width() || ny >= arena.height()) {
            // Off a corner, the first match among N, E, S, W wins. A diagonal step off the
            // south-east corner counts as east.
            int edge = ny < 0 ? 0 : nx >= arena.width() ? 1 : ny >= arena.height() ? 2 : 3;
            // Guarded rooms: the whole party breaks out the SAME exit.
            if (dungeonRoom && roomExitEdge >= 0 && edge != roomExitEdge) {
                say("All must use same exit!");
                endPlayerAction();
                return;
            }
            // Only the first fighter to leave a guarded room fixes the exit. Later fighters must
            // use that edge or lose their action.
            if (dungeonRoom) roomExitEdge = edge;
            // This is computed before the fighter leaves. anyReachableFoe floods only from
            // on-field fighters, so once the last one is off the field it would always report no
            // reachable foe.
            fleeWasHopeless = futileTurns >= FUTILE_WARN_AFTER || !anyReachableFoe();
            f.onField = false;
            f.fled = true;
            say(monsters.isEmpty() ? f.member.name + " leaves the field."
                                   : f.member.name + " flees the battle!");
            checkFieldEmpty();
            if (!isOver()) endPlayerAction();
            return;
        }

        CombatMonster target = monsterAt(nx, ny);
        if (target != null) {
            resolvePlayerAttack(f, target, false);
        } else if (walkable(nx, ny) && fighterAt(nx, ny) == null) {
            f.x = nx;
            f.y = ny;
            int under = arena.tileAt(nx, ny);
            // Tiles 68 to 71 are field tiles, and their effect applies right after the move.
            if (under >= 68 && under <= 71)
                applyFieldToMember(f, under);
            if (chestAt(nx, ny)) say("A chest! (G)et it.");
        } else {
            say("Blocked!");
        }
        endPlayerAction();
    }

    /** Attack in a direction with the focus fighter's weapon, reaching as far
     *  as the weapon's range. */
    public void playerAttack(int dx, int dy) {
        Fighter f = focusFighter();
        if (f == null) return;
        if (sleepEatsTurn(f)) { endPlayerAction(); return; }

        Weapon wp = f.member.equippedWeapon;
        CombatMonster target = null;
        boolean ranged = false;
        int tx = f.x, ty = f.y;

        // Fire in the attack direction: the first foe in the line is hit;
        // anything else (party, wall) intercepts the shot.
        for (int i = 1; i <= wp.range; i++) {
            tx += dx; ty += dy;
            if (tx < 0 || ty < 0 || tx >= arena.width() || ty >= arena.height()) break;
            CombatMonster m = monsterAt(tx, ty);
            if (m != null) {
                target = m;
                // A foe in the first square is a melee hit. Only hits further out count as ranged,
                // which decides whether a thrown weapon is spent.
                ranged = i > 1;
                break;
            }
            if (fighterAt(tx, ty) != null) {
                say("Thy companion blocks the shot!");
                target = null;
                break;
            }
            // Blocking terrain stops the shot: flash the obstacle and describe the miss.
            if (blocksProjectile(arena.tileAt(tx, ty))) {
                flashAt(tx, ty, 77);
                say(missFlavor("missile", arena.tileAt(tx, ty)));
                target = null;
                break;
            }
        }

        // Only a found target resets the futile count. Empty air and a blocked shot both add to
        // it, and reaching FUTILE_WARN_AFTER lets monstersAct drop unreachable foes.
        if (target != null) {
            flashAt(target.x, target.y, 77);
            resolvePlayerAttack(f, target, ranged);
            futileTurns = 0;
        } else if (flashX < 0) {
            say(f.member.name + " attacks thin air!");
            futileTurns++;
        } else {
            futileTurns++;
        }

        // Shared thrown weapons are spent on the throw; a fighter out of their
        // last one drops to bare fists rather than throwing for free forever.
        if (ranged && wp.loseOnRanged) {
            if (party.weapons[wp.ordinal()] > 0) party.weapons[wp.ordinal()]--;
            else {
                f.member.equippedWeapon = Weapon.HANDS;
                say(f.member.name + "'s last " + wp.displayName + " is spent - bare hands now!");
            }
        }

        endPlayerAction();
    }

    /** True if some on-field fighter can walk to a tile next to the target.
     *  A four-way flood fill over walkable tiles. */
    public boolean reachable(CombatMonster target) {
        // seen is indexed [x][y]. The fill checks only terrain, so fighters and monsters do not
        // block it. It succeeds once any visited tile, a fighter's own included, is orthogonally
        // next to the target.
        boolean[][] seen = new boolean[arena.width()][arena.height()];
        ArrayDeque<int[]> q = new ArrayDeque<>();
        for (Fighter f : fighters)
            if (f.onField && !f.member.isDead() && !seen[f.x][f.y]) {
                seen[f.x][f.y] = true;
                q.add(new int[]{f.x, f.y});
            }
        while (!q.isEmpty()) {
            int[] c = q.poll();
            if (Math.abs(c[0] - target.x) + Math.abs(c[1] - target.y) == 1) return true;
            for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                int nx = c[0] + d[0], ny = c[1] + d[1];
                if (nx >= 0 && ny >= 0 && nx < arena.width() && ny < arena.height()
                        && !seen[nx][ny] && walkable(nx, ny)) {
                    seen[nx][ny] = true;
                    q.add(new int[]{nx, ny});
                }
            }
        }
        return false;
    }

    /** Whether the most recent flee came after futile turns or with no foe
     *  in reach. */
    public boolean fleeWasHopeless() { return fleeWasHopeless; }

    /** True if the square is in bounds, walkable and unoccupied. */
    public boolean stepClear(int nx, int ny) {
        if (nx < 0 || ny < 0 || nx >= arena.width() || ny >= arena.height()) return false;
        if (!walkable(nx, ny)) return false;
        if (fighterAt(nx, ny) != null) return false;
        if (monsterAt(nx, ny) != null) return false;
        return true;
    }

    /** Any monster the party can still reach on foot. */
    public boolean anyReachableFoe() {
        for (CombatMonster m : monsters) if (reachable(m)) return true;
        return false;
    }

    /** Consecutive attacks that found no target. */
    public int futileTurns() { return futileTurns; }

    /** Deliberate flee of the focus fighter; in a guarded room the edge
     *  nearest to it becomes the party's exit. */
    public void playerRetreat() {
        Fighter f = focusFighter();
        if (f == null) return;
        if (dungeonRoom && roomExitEdge < 0) {   // choose the exit nearest the fighter
            int dN = f.y, dS = arena.height() - 1 - f.y;
            int dW = f.x, dE = arena.width() - 1 - f.x;
            int best = Math.min(Math.min(dN, dS), Math.min(dW, dE));
            // Ties go to north, then east, south, west. On an 11 by 11 field, a fighter at (5,5)
            // is 5 from every edge and picks north.
            roomExitEdge = best == dN ? 0 : best == dE ? 1 : best == dS ? 2 : 3;
        }
        fleeWasHopeless = futileTurns >= FUTILE_WARN_AFTER || !anyReachableFoe();
        f.onField = false;
        f.fled = true;
        say(monsters.isEmpty() ? f.member.name + " leaves the field."
                               : f.member.name + " flees the battle!");
        checkFieldEmpty();
        if (!isOver()) endPlayerAction();
    }

    public void playerPass() {
        Fighter f = focusFighter();
        if (f != null && !sleepEatsTurn(f)) say(f.member.name + " passes.");
        endPlayerAction();
    }

    public void playerGetChest() {
        Fighter f = focusFighter();
        if (f == null) return;
        if (sleepEatsTurn(f)) { endPlayerAction(); return; }
        openChestAt(f, f.x, f.y, false);
        endPlayerAction();
    }

    /** Loot the chest at (x, y) with the focus fighter, or the first fighter
     *  if none has the focus. */
    public void lootChestAt(int x, int y) {
        Fighter f = focusFighter();
        // With no focus fighter, the first fighter opens the chest, even if it is off the field.
        if (f == null && !fighters.isEmpty()) f = fighters.get(0);
        if (f != null) openChestAt(f, x, y, false);
    }

    /** Open the chest at (x, y). Unless opened by spell it may be trapped, and
     *  the opener's dexterity decides whether the trap is evaded. */
    private void openChestAt(Fighter opener, int x, int y, boolean spellOpened) {
        int[] found = null;
        for (int[] c : chests) if (c[0] == x && c[1] == y) found = c;
        if (found == null) { say("No chest here!"); return; }
        // The chest is removed before any trap is sprung, so one chest never pays out twice.
        chests.remove(found);
        if (!spellOpened) {
            // Rolls of 0 and 2 are trapped, so half the chests are. The trap type ANDs that roll
            // with a second 0-3 roll, so it never exceeds the first. A roll of 0 always gives type
            // 0; a roll of 2 gives 0 or 2.
            int roll = rng.nextInt(4);
            if ((roll & 1) == 0) {   // even rolls are trapped
                int trap = roll & rng.nextInt(4);
                String trapName;
                switch (trap) {
                    case 1: trapName = "Sleep"; break;
                    case 2: trapName = "Poison"; break;
                    case 3: trapName = "Bomb"; break;
                    default: trapName = "Acid"; break;
                }
                say(trapName + " Trap!");
                journalNotes.add(new String[]{"chest", trapName,
                        "Sprang a " + trapName + " trap on a battlefield chest!"});
                // The trap fires when dex+25 is below a 0-99 roll. Dex 20 is caught on 46-99, a
                // 54% chance; dex 75 or more always evades.
                if (opener.member.dex + 25 < rng.nextInt(100)) {
                    switch (trap) {
                        case 1: opener.member.putToSleep(); say(opener.member.name + ": Zzz..."); break;
                        case 2: opener.member.poison(); say(opener.member.name + " poisoned!"); break;
                        // Every other trap type deals 16 to 47 damage.
                        default: damageMember(opener, 16 + rng.nextInt(32), "burned by the trap"); break;
                    }
                } else say("Evaded!");
            }
        }
        // Gold ranges from 10 to 66 (10 + 0..49 + 0..7).
        int gold = rng.nextInt(50) + rng.nextInt(8) + 10;
        party.adjustGold(gold);
        goldLooted += gold;
        say("The Chest Holds: " + gold + " Gold");
    }

    /* ======================== Spells ======================== */

    public void castSpell(Spell spell, int dx, int dy) { castSpell(spell, dx, dy, -1); }

    /** Cast a spell. Aimed spells take a direction from the focus fighter;
     *  buffs/heals/field spells target per their rules. The mixture is
     *  consumed and MP spent. */
    /** @param healTarget roster slot for Cure, Heal and Awaken; any negative
     *  value = the caster themself. */
    public void castSpell(Spell spell, int dx, int dy, int healTarget) {
        Fighter caster = focusFighter();
        if (caster == null) return;
        if (sleepEatsTurn(caster)) { endPlayerAction(); return; }
        PartyMember cm = caster.member;

        // The context, mixture and MP checks return without endPlayerAction, so a refused cast
        // leaves the turn with the caster. The sleep check above has already run and may have used
        // it.
        if (spell.context == Spell.Ctx.WORLD
                || spell.context == Spell.Ctx.NON_COMBAT
                || spell.context == Spell.Ctx.DUNGEON) {
            say(spell.displayName + " cannot be cast in battle!");
            return;
        }
        if (party.mixtures[spell.ordinal()] <= 0) { say("None mixed!"); return; }
        if (cm.mp < spell.mp) {
            say(cm.name + " has not the MP! (" + spell.mp + " needed, " + cm.mp + " left)");
            return;
        }

        // Mixture and MP are spent before the effect. A bolt with no direction or a field on a bad
        // square still costs them.
        party.mixtures[spell.ordinal()]--;
        cm.mp -= spell.mp;
        journalNotes.add(new String[]{spell.displayName, "cast",
                "First casting of " + spell.displayName + "."});
        say(cm.name + " casts " + spell.displayName + "!");
        // Cure/Heal/Awaken act on the chosen party member; a missing or
        // out-of-range slot means the caster.
        PartyMember healOn = healTarget >= 0 && healTarget < party.members.size()
                ? party.members.get(healTarget) : cm;

        // Bolt damage is 24-128 for Fireball and 32-224 for Iceball; Magic Missile deals a flat 16
        // and Kill a flat 232.
        switch (spell) {
            // --- Bolts ---
            case FIREBALL: lineSpell(caster, dx, dy, 24 + rng.nextInt(105), 79); break;
            case ICEBALL: lineSpell(caster, dx, dy, 32 + rng.nextInt(193), 78); break;
            case MAGIC_MISSILE: lineSpell(caster, dx, dy, 16, 77); break;
            case KILL: lineSpell(caster, dx, dy, 232, 140); break;
            // --- Room-wide mass effects ---
            case SLEEP:
                for (CombatMonster m : monsters)
                    if (!m.creature.resistsSleep && rng.nextInt(255) >= m.hp) {
                        m.sleeping = true;
                        say(m.creature.displayName + " falls asleep!");
                    }
                break;
            case TREMOR:   // hits everything in the room
                // This iterates a copy because a lethal hit removes the monster from monsters
                // through killMonster.
                for (CombatMonster m : new ArrayList<>(monsters)) {
                    if (m.hp > 192) { say(m.creature.displayName + " is unmoved!"); continue; }
                    // 0xFF damage always kills here, since only monsters with at most 192 HP get
                    // this far. Otherwise, a quarter of the time HP drops to 23, just under the
                    // flee threshold of 24 in monstersAct.
                    if (rng.nextInt(2) == 0) damageMonster(caster, m, 0xFF, false);
                    else if (rng.nextInt(2) == 0 && m.hp > 23) {
                        m.hp = 23;
                        say(m.creature.displayName + " staggers!");
                    }
                }
                break;
            case UNDEAD:   // undead may be knocked down to 23 HP
                for (CombatMonster m : monsters)
                    if (m.creature.undead && rng.nextInt(2) == 0) {
                        // 23 HP puts the undead below the flee threshold of 24, so it runs on its
                        // next action instead of fighting.
                        m.hp = 23;
                        say(m.creature.displayName + " recoils!");
                    }
                break;
            // --- Field spells ---
            case ENERGY_FIELD: {
                int fx = caster.x + dx, fy = caster.y + dy;
                if (walkable(fx, fy) && monsterAt(fx, fy) == null
                        && fighterAt(fx, fy) == null) {
                    arena.setTile(fx, fy, 69);
                    say("An energy field crackles into being!");
                } else say("Not there!");
                break;
            }
            case DISPEL: {
                int fx = caster.x + dx, fy = caster.y + dy;
                int t = (fx >= 0 && fy >= 0 && fx < 11
                        && fy < 11) ? arena.tileAt(fx, fy) : -1;
                if (t >= 68 && t <= 71) {
                    arena.setTile(fx, fy, 4);
                    say("Field dispelled!");
                } else say("There is no field there!");
                break;
            }
            // --- Person-targeted healing (healTarget) ---
            case CURE:
                if (healOn.isPoisoned()) { healOn.curePoison(); say(healOn.name + "'s poison is cured!"); }
                else say(healOn.name + " is not poisoned!");
                break;
            case HEAL:
                if (healOn.isDead()) say(healOn.name + " is beyond healing!");
                else {
                    healOn.healBy(75 + rng.nextInt(25));
                    say(healOn.name + " healed! (HP " + healOn.hp + "/" + healOn.maxHp() + ")");
                }
                break;
            case AWAKEN:
                if (healOn.isSleeping()) { healOn.wakeUp(); say(healOn.name + " awakens!"); }
                else say(healOn.name + " is not asleep!");
                break;
            case OPEN:   // opens the chest underfoot without springing its trap
                openChestAt(caster, caster.x, caster.y, true);
                break;
            // --- Party auras ---
            case JINX: case NEGATE: case PROTECTION: case QUICKNESS:
                // A new aura replaces any running one and restarts the count at 10 rounds.
                // endRound ticks it down.
                party.aura = spell;
                party.auraTurns = 10;
                say("An aura surrounds the party!");
                break;
            default: say("Strange, nothing happens.");
        }
        endPlayerAction();
    }

    /** Cast a bolt spell: it flies until it hits a monster, a party member in
     *  the way, blocking terrain, or the edge of the field. */
    private void lineSpell(Fighter caster, int dx, int dy, int damage, int flashTile) {
        if (dx == 0 && dy == 0) { say("Thou must choose a direction!"); return; }
        int tx = caster.x, ty = caster.y;
        // The bolt travels at most 11 squares; a longer run without a hit dissipates.
        for (int i = 1; i <= 11; i++) {
            tx += dx; ty += dy;
            if (tx < 0 || ty < 0 || tx >= arena.width() || ty >= arena.height()) {
                say("The spell dissipates."); return;
            }
            CombatMonster m = monsterAt(tx, ty);
            if (m != null) {
                flashAt(tx, ty, flashTile);
                damageMonster(caster, m, damage, true);
                return;
            }
            if (fighterAt(tx, ty) != null) { say("Thy companion stands in the way!"); return; }
            // The spell breaks on the first blocking terrain and the caster is
            // told what it struck.
            if (blocksProjectile(arena.tileAt(tx, ty))) {
                flashAt(tx, ty, flashTile);
                say(missFlavor("spell", arena.tileAt(tx, ty)));
                return;
            }
        }
        say("The spell dissipates.");
    }

    private void damageMonster(Fighter attacker, CombatMonster m, int damage, boolean magic) {
        // The debug switch raises damage to at least the monster's HP, so the hit is lethal. The
        // message reports the raised figure.
        if (DevBridge.instantKills()) damage = Math.max(damage, m.hp);
        m.hp -= damage;
        say(m.creature.displayName + (magic ? " blasted" : " hit") + " for " + damage + "!");
        if (m.hp <= 0) { killMonster(attacker, m); return; }
    }

    private void killMonster(Fighter killer, CombatMonster m) {
        // A good creature counts as slain while fleeing if it had spent at least one round
        // fleeing.
        if (m.creature.good && m.fleeRounds > 0) slewFleeingGood++;
        say(m.creature.displayName + " killed! (+" + m.creature.exp + " XP to "
                + killer.member.name + ")");
        killer.member.awardXp(m.creature.exp);
        xpAwarded += m.creature.exp;
        if (!killedTypes.contains(m.creature)) killedTypes.add(m.creature);
        // The chest lies on the square where the monster died; chestAt and openChestAt look for it
        // there.
        if (!m.creature.noChest)
            chests.add(new int[]{m.x, m.y});
        monsters.remove(m);
        checkVictory();
    }

    /* ======================== Animation ======================== */

    /** Set the impact flash position and tile. */
    private void flashAt(int x, int y, int tile) { flashX = x; flashY = y; flashTile = tile; }

    private void resolvePlayerAttack(Fighter f, CombatMonster target, boolean ranged) {
        // To-hit: a random byte plus dex must beat 128; dex 40 or more always hits.
        int eff = (f.member.dex >= 40) ? 0xFF : f.member.dex;
        if ((rng.nextInt(0x100) + eff) > 0x80) {
            int cap = Math.min(0xFF, f.member.equippedWeapon.damage + f.member.str);
            // Damage is 0 to cap-1, so a hit can deal 0. With weapon damage 8 and str 20, cap is
            // 28.
            int dmg = rng.nextInt(Math.max(1, cap));
            damageMonster(f, target, dmg, false);
        } else {
            say(f.member.name + " misses the " + target.creature.displayName + "!");
        }
    }

    /** Miss line flavored by the tile that stopped the shot. `what` is
     *  "missile" or "spell". */
    private static String missFlavor(String what, int t) {
        String up = what.substring(0, 1).toUpperCase(Locale.ROOT) + what.substring(1);
        if (t <= 2) return "The " + what + " splashes into the sea!";
        switch (t) {
            case 0x08: case 0x37: case 0x48: return "The " + what + " shatters against the rocks!";
            case 0x39: case 0x49: case 0x7E: case 0x7F: return "The " + what + " strikes the wall!";
            case 0x06: return "The " + what + " vanishes among the trees!";
            case 0x35: case 0x36: return up + " and shot thud into the ship's timbers!";
            default: return "The " + what + " strikes the ground!";
        }
    }

    private void checkVictory() {
        if (monsters.isEmpty() && !victory) {
            // In an altar room, clearing the foes sets no victory. The party can still leave by
            // the edges.
            if (altarVirtueMask != 0) {   // room foes fall but the altar awaits its stones
                say("The altar stands silent. (U)se thy stones upon it, or depart.");
                return;
            }
            victory = true;
            say("Victory!");
            if (!chests.isEmpty())
                say(chests.size() + " chest" + (chests.size() > 1 ? "s" : "")
                        + " on the field - (G)et before leaving, or the Open spell disarms traps.");
        }
    }

    /* ======================== Shared effects ======================== */

    /** Apply damage; on death the fighter leaves the field and a corpse
     *  marker stays where they fell for a few rounds. */

    private void damageMember(Fighter f, int damage, String cause) {
        boolean downed = f.member.applyDamage(damage);
        say(f.member.name + " " + cause + " for " + damage + "!"
                + (downed ? "" : " (HP " + f.member.hp + ")"));
        if (downed) {
            say(f.member.name + " is slain!");
            // With four members, the marker lasts 8 rounds.
            corpses.add(new int[]{f.x, f.y, party.size() * 2});   // lasts party size x 2 rounds
            f.onField = false;
            journalNotes.add(new String[]{f.member.name, "fallen",
                    f.member.name + " fell in battle against " + encounterType.displayName + "s."});
            // A slain fighter may have been the last on the field, and that ends the battle here.
            checkFieldEmpty();
        }
    }

    /* ======================== Altar rooms ======================== */

    /** The stone set this altar requires, or 0 when not an altar room. */
    private int altarStoneSet() {
        // Only the single-bit masks 1, 2 and 4 map to a stone set. Any other mask yields 0, as it
        // does in altarKey.
        return altarVirtueMask == QuestItems.BV_TRUTH ? QuestItems.STONES_TRUTH
             : altarVirtueMask == QuestItems.BV_LOVE ? QuestItems.STONES_LOVE
             : altarVirtueMask == QuestItems.BV_COURAGE ? QuestItems.STONES_COURAGE : 0;
    }
    private int altarKey() {
        return altarVirtueMask == QuestItems.BV_TRUTH ? QuestItems.KEY_T
             : altarVirtueMask == QuestItems.BV_LOVE ? QuestItems.KEY_L
             : altarVirtueMask == QuestItems.BV_COURAGE ? QuestItems.KEY_C : 0;
    }

    /** Marks this field as the altar room of the given base virtue. */
    public void setAltarRoom(int baseVirtueMask) {
        altarVirtueMask = baseVirtueMask;
        // The room constructor sets victory when the room has no monsters; clearing it here keeps
        // an empty altar room open.
        victory = false;   // victory here comes only through the altar
        say("The Altar Room of " + QuestItems.baseVirtueName(baseVirtueMask) + "!");
    }

    /** True while the Use-stones-on-the-altar prompt wants another color. */
    public boolean awaitingStones() { return stonesToName > 0; }

    public List<String> beginStonePlacement() {
        List<String> out = new ArrayList<>();
        Fighter d = focusFighter();
        // Stones can be placed only from the square (5,5), and only with a fighter in focus.
        if (altarVirtueMask == 0 || d == null || d.x != 5 || d.y != 5) {
            out.add("No place to Use them!");
            return out;
        }
        stonesToName = 4;
        placedStones = 0;
        out.add("There are holes for 4 stones. What colors:");
        out.add("A:");
        return out;
    }

    /** One color at a time. Returns the next prompt, or the key-gain /
     *  no-effect result when all four are named. */
    public List<String> placeStone(String color) {
        List<String> out = new ArrayList<>();
        // An unknown or unowned color aborts the whole placement and forgets the stones placed so
        // far.
        int stone = QuestItems.stoneBit(color);
        if (stone == 0 || (party.stones & stone) == 0) {
            out.add("None owned!");
            stonesToName = 0;
            placedStones = 0;
            return out;
        }
        int set = altarStoneSet();
        stonesToName--;
        // Only a stone of the altar's set that is not yet placed is recorded. A second stone of a
        // recorded color aborts. Any other owned color fills a hole without being recorded, so the
        // whole set has to appear among the four names.
        if ((set & stone) != 0 && (stone & ~placedStones) != 0) {
            placedStones |= stone;   // a correct, not-yet-used stone
        } else if ((stone & placedStones) != 0) {
            out.add("Already used!");
            stonesToName = 0;
            placedStones = 0;
            return out;
        }
        // else: other owned colors use up a hole but are not placed.
        if (stonesToName > 0) {
            // The letter counts the holes already filled: with 3 left it asks for B.
            out.add((char) ('A' + (4 - stonesToName)) + ":");
            return out;
        }
        // The key bit is granted only once. Naming the full set again while holding it has no
        // effect.
        if (placedStones == set && (party.items & altarKey()) == 0) {
            party.items |= altarKey();
            out.add("Thou doth find one third of the Three Part Key!");
            journalNotes.add(new String[]{"Altar Room of " + QuestItems.baseVirtueName(altarVirtueMask),
                    "key", "Placed the four stones on the Altar of "
                            + QuestItems.baseVirtueName(altarVirtueMask)
                            + " - one third of the Three Part Key is ours!"});
        } else {
            out.add("Hmm...No effect!");
        }
        // Placement state is reset whatever the outcome, and stonesToName is already 0 here.
        placedStones = 0;
        return out;
    }

    /** Once no fighter stands on the field the battle ends: lost if the party
     *  is wiped out, otherwise fled. */
    private void checkFieldEmpty() {
        for (Fighter f : fighters)
            if (f.onField && !f.member.isDead()) return;   // someone still standing
        // Once victory is set, an emptied field stays a win and never turns into a flight or a
        // loss.
        if (victory) return;   // already won
        if (party.isWiped()) {
            partyLost = true;
            say("All is Dark...");
        } else {
            fled = true;
            say(monsters.isEmpty() ? "The party leaves the field."
                                   : "Battle is lost!");
            if (!chests.isEmpty()) say("(unopened chests are left behind)");
        }
    }

    /** Stepping onto a poison, fire or sleep field afflicts that one fighter. */
    private void applyFieldToMember(Fighter f, int tile) {
        switch (tile) {
            case 68:
                if (!f.member.isPoisoned()) { f.member.poison(); say(f.member.name + " poisoned!"); }
                break;
            case 70:
                damageMember(f, 16 + rng.nextInt(32), "burned");
                break;
            case 71:
                f.member.putToSleep();
                say(f.member.name + ": Zzz...");
                break;
        }
    }

    private void endPlayerAction() {
        if (isOver()) return;
        // Every action that gets past isOver costs one food, passes and turns lost to sleep
        // included.
        party.adjustFood(-1);   // each action costs food
        // Quickness: 50% to act again this turn
        if (party.aura == Spell.QUICKNESS && rng.nextInt(2) == 0) {
            Fighter f = focusFighter();
            // A disabled fighter gets no extra action, even on a winning roll.
            if (f != null && !f.member.isDisabled()) {
                say("Quickness - " + f.member.name + " acts again!");
                return;
            }
        }
        advanceFocus();
    }

    /** Hand the next fighter control; after the party round, regen MP and let
     *  the monsters take their action. */
    private void advanceFocus() {
        // The guard caps the search at 32 steps in case no fighter can take the focus.
        int guard = 0;
        while (guard++ < 32) {
            focus++;
            // Wrapping past the last fighter ends the round, so the monsters act before the first
            // fighter gets the focus again.
            if (focus >= fighters.size()) {
                focus = 0;
                endRound();
                if (isOver()) return;
            }
            Fighter f = fighters.get(focus);
            if (!f.onField || f.member.isDead()) continue;
            // The focus stops on a sleeper without announcing it. Its next action goes through
            // sleepEatsTurn.
            if (f.member.isSleeping()) return; // sleeper's slot swallows the turn
            announceFocus();
            return;
        }
    }

    private void endRound() {
        if (party.auraTurns > 0 && --party.auraTurns == 0) {
            say("The " + party.aura.displayName + " aura fades.");
            party.aura = null;
        }
        for (PartyMember pm : party.members) pm.regenMp();
        // Corpse markers fade
        corpses.removeIf(c -> --c[2] <= 0);
        monstersAct();
    }

    /** The nearest on-field fighter to a monster: by walking distance, or
     *  Chebyshev distance for ranged attacks, with ties broken randomly. */
    private Fighter nearestFighter(CombatMonster m, boolean ranged) {
        Fighter best = null;
        int bestDist = Integer.MAX_VALUE;
        for (Fighter f : fighters) {
            if (!f.onField || f.member.isDead()) continue;
            int d = ranged ? Math.max(Math.abs(f.x - m.x), Math.abs(f.y - m.y))
                           : Math.abs(f.x - m.x) + Math.abs(f.y - m.y);
            // A tie replaces the current pick half the time. With three tied fighters, the last is
            // chosen half the time and the first a quarter.
            if (d < bestDist || (d == bestDist && rng.nextInt(2) == 0)) {
                bestDist = d;
                best = f;
            }
        }
        return best;
    }

    /** Each monster attacks if adjacent, else steps toward the nearest on-field
     *  fighter; badly hurt ones flee. */
    private void monstersAct() {
        if (isOver()) return;
        List<CombatMonster> fleers = new ArrayList<>();
        // This iterates a copy because kills and Jinx blows remove monsters during the loop. The
        // contains check skips the ones already gone.
        for (CombatMonster m : new ArrayList<>(monsters)) {
            if (isOver()) return;
            if (!monsters.contains(m)) continue; // already gone

            // Each monster takes only the first of these that applies: the waking check while
            // asleep, flight, teleport, ranged shot, Sleep spell, melee, a step.
            if (m.sleeping) {
                if (rng.nextInt(5) == 0) {
                    m.sleeping = false;
                    say(m.creature.displayName + " awakes!");
                }
                continue; // sleepers don't act
            }

            Fighter target = nearestFighter(m, false);
            // With no fighter left on the field, the remaining monsters, the futile check and the
            // fleers are all skipped.
            if (target == null) return;

            int dist = Math.abs(m.x - target.x) + Math.abs(m.y - target.y);

            // Flee when badly hurt - move away from the target; at the field's
            // edge or after four rounds of fleeing it leaves the battle.
            if (m.hp < 24) {
                // The flight step runs directly away on both axes. If it is blocked, a random step
                // is tried instead. moveMonster counts a step off the field as made, so an edge
                // monster just stays at the edge.
                int sx = Integer.signum(m.x - target.x);
                int sy = Integer.signum(m.y - target.y);
                if (!moveMonster(m, sx, sy)) moveMonster(m, rng.nextInt(3) - 1, rng.nextInt(3) - 1);
                m.fleeRounds++;
                boolean atEdge = m.x <= 0 || m.y <= 0
                    || m.x >= arena.width() - 1 || m.y >= arena.height() - 1;
                // Fleers leave only after the loop, so they still hold their squares this round.
                if (atEdge || m.fleeRounds >= 4) fleers.add(m);
                continue;
            }

            boolean stationary = m.creature.movement == Creature.Move.STILL;

            // Teleporters: now and then slip to a random free tile.
            if (m.creature.teleports && rng.nextInt(8) == 0) {
                for (int tries = 0; tries < 10; tries++) {
                    int tx = rng.nextInt(arena.width()), ty = rng.nextInt(arena.height());
                    if (walkable(tx, ty) && monsterAt(tx, ty) == null
                            && fighterAt(tx, ty) == null) {
                        m.x = tx; m.y = ty;
                        say(m.creature.displayName + " teleports!");
                        break;
                    }
                }
                // A teleport attempt uses the monster's turn even if ten tries find no free tile.
                continue;
            }

            // Ranged attackers fire a quarter of the time when a clear line
            // exists; magical ones are stopped by Negate.
            if (m.creature.ranged && rng.nextInt(4) == 0
                    && (!m.creature.magicRanged || party.aura != Spell.NEGATE)
                    && monsterRangedAttack(m)) continue;

            // Casters: Sleep spell, each standing fighter has an even chance to drop
            if (m.creature.castsSleep && party.aura != Spell.NEGATE && rng.nextInt(4) == 0) {
                say(m.creature.displayName + " casts Sleep!");
                boolean any = false;
                for (Fighter f : fighters) {
                    if (!f.onField || f.member.isDisabled()) continue;
                    if (rng.nextInt(2) == 0) {
                        f.member.putToSleep();
                        say(f.member.name + ": Zzz...");
                        any = true;
                    }
                }
                if (!any) say("The party resists!");
                continue;
            }

            if (dist == 1) {
                monsterMelee(m, target);
                continue;
            }

            if (stationary) continue; // stationary creatures stay put

            // Step toward the target
            int sx = Integer.signum(target.x - m.x);
            int sy = Integer.signum(target.y - m.y);
            // The longer axis is tried first, x on a tie; the other axis is the fallback.
            boolean preferX = Math.abs(target.x - m.x) >= Math.abs(target.y - m.y);
            boolean moved = preferX
                ? (moveMonster(m, sx, 0) || moveMonster(m, 0, sy))
                : (moveMonster(m, 0, sy) || moveMonster(m, sx, 0));
            if (!moved) {
                // Wiggle around obstacles
                int side = rng.nextInt(2) == 0 ? 1 : -1;
                // If both steps toward the target fail, a random sideways step is tried, then the
                // opposite one.
                if (preferX ? !moveMonster(m, 0, side) : !moveMonster(m, side, 0)) {
                    if (preferX) moveMonster(m, 0, -side); else moveMonster(m, -side, 0);
                }
            }
        }

        // After repeated futile attacks, monsters the party cannot reach
        // leave the field.
        if (futileTurns >= FUTILE_WARN_AFTER) {
            // futileTurns is reset only by a player hit, so this runs every round until an attack
            // lands.
            for (CombatMonster m : new ArrayList<>(monsters))
                if (!reachable(m)) {
                    monsters.remove(m);
                    say("The " + m.creature.displayName + " loses interest and slips away!");
                }
        }

        // Monsters that finished fleeing are gone from the field.
        for (CombatMonster m : fleers) {
            monsters.remove(m);
            say("The " + m.creature.displayName + " flees the battle!");
            // Only monsters that got away alive count as spared.
            if (m.creature.good) sparedFleeingGood++;
        }
        checkVictory();
    }

    /**
     * Ranged attack on the nearest fighter along a straight or diagonal line
     * with nothing in between: damage, damage plus poison, or sleep, per the
     * creature's ranged effect. Returns false if no shot was possible.
     */
    private boolean monsterRangedAttack(CombatMonster m) {
        Fighter target = nearestFighter(m, true);
        if (target == null) return false;
        int dx = Integer.signum(target.x - m.x), dy = Integer.signum(target.y - m.y);
        // A shot needs the same row, column or diagonal. Any other offset gives no shot, and the
        // monster falls through to its other actions.
        boolean straight = m.x == target.x || m.y == target.y
            || Math.abs(target.x - m.x) == Math.abs(target.y - m.y);
        if (!straight) return false;
        int tx = m.x, ty = m.y;
        for (int i = 1; i <= 11; i++) {   // the bolt must reach unobstructed
            tx += dx; ty += dy;
            // The target's own square ends the path check. Every square before it must be in
            // bounds, let missiles through and be unoccupied.
            if (tx == target.x && ty == target.y) break;
            if (tx < 0 || ty < 0 || tx >= arena.width() || ty >= arena.height()) return false;
            if (blocksProjectile(arena.tileAt(tx, ty)) || monsterAt(tx, ty) != null
                    || fighterAt(tx, ty) != null) return false;
        }
        say(m.creature.displayName + " attacks " + target.member.name + " from afar!");
        flashAt(target.x, target.y,
            m.creature.rangedFx == Creature.Fx.SLEEP ? 71 : 77);
        // The shot hits when a 0-255 roll exceeds the armor's defense, so defense 255 or more is
        // never hit.
        if (rng.nextInt(0x100) > target.member.equippedArmor.defense) {
            switch (m.creature.rangedFx) {
                case SLEEP:
                    if (!target.member.isSleeping()) {
                        target.member.putToSleep();
                        say(target.member.name + ": Zzz...");
                    }
                    break;
                case POISON:
                    monsterDamageRoll(m, target);
                    if (!target.member.isPoisoned()) {
                        target.member.poison();
                        say(target.member.name + " poisoned!");
                    }
                    break;
                default: monsterDamageRoll(m, target);
            }
        } else say("It misses " + target.member.name + ".");
        return true;
    }

    /** Per-hit monster damage: a roll below a quarter of base HP, read as
     *  decimal digits. */
    private void monsterDamageRoll(CombatMonster m, Fighter target) {
        int r = rng.nextInt(Math.max(1, m.creature.baseHp >> 2));
        // With baseHp 128, r runs 0 to 31. An r of 25 gives 1*10 + 5 = 15 damage.
        int dmg = (r >> 4) * 10 + (r % 10);
        damageMember(target, dmg, "hit by the " + m.creature.displayName);
    }

    /** One creature's swing at a party fighter: it hits when a random byte
     *  beats the armor's defense, and poisoners may poison. Under Jinx, half
     *  the time the blow lands on another random monster instead. */
    private void monsterMelee(CombatMonster m, Fighter target) {
        if (party.aura == Spell.JINX && monsters.size() > 1 && rng.nextInt(2) == 0) {
            CombatMonster other = monsters.get(rng.nextInt(monsters.size()));
            // If the draw picks the attacker itself, the confusion is cancelled and it attacks its
            // target normally.
            if (other != m) {
                say(m.creature.displayName + " strikes the "
                        + other.creature.displayName + " in confusion!");
                int r = rng.nextInt(Math.max(1, m.creature.baseHp >> 2));
                int dmg = (r >> 4) * 10 + (r % 10);
                // A monster killed in confusion gives no XP and does not count toward
                // slewFleeingGood.
                other.hp -= dmg;
                if (other.hp <= 0) {
                    say(other.creature.displayName + " killed!");
                    if (!other.creature.noChest) chests.add(new int[]{other.x, other.y});
                    if (!killedTypes.contains(other.creature)) killedTypes.add(other.creature);
                    monsters.remove(other);
                    checkVictory();
                }
                return;
            }
        }
        if (rng.nextInt(0x100) > target.member.equippedArmor.defense) {
            monsterDamageRoll(m, target);
            if (!isOver() && m.creature.poisons && !target.member.isPoisoned()
                    && !target.member.isDead() && rng.nextInt(2) == 0) {
                target.member.poison();
                say(target.member.name + " poisoned!");
            }
        } else {
            say(m.creature.displayName + " misses " + target.member.name + ".");
        }
    }

    private boolean moveMonster(CombatMonster m, int dx, int dy) {
        // A zero step counts as a failure, so the random flee step can fail too.
        if (dx == 0 && dy == 0) return false;
        int nx = m.x + dx, ny = m.y + dy;
        // A step off the field reports success without moving. A fleeing monster at the edge
        // therefore stays put, and the edge check in monstersAct removes it.
        if (nx < 0 || ny < 0 || nx >= arena.width() || ny >= arena.height()) return true;
        if (!walkable(nx, ny)) return false;
        if (monsterAt(nx, ny) != null) return false;
        if (fighterAt(nx, ny) != null) return false;
        m.x = nx; m.y = ny;
        return true;
    }
}
