package com.soldelio.u4refurb.world;

import com.soldelio.u4refurb.data.DungeonRegistry;
import com.soldelio.u4refurb.data.ItemRegistry;
import com.soldelio.u4refurb.data.SettlementMap;
import com.soldelio.u4refurb.data.Settlements;
import com.soldelio.u4refurb.data.Shrines;
import com.soldelio.u4refurb.dev.DevBridge;
import com.soldelio.u4refurb.map.WorldMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Headless game logic: the current map, the avatar's position, the party, transports, wandering monsters
 * and the turn clock. Every action ends its turn through {@link #endTurn()}, which runs upkeep and moves
 * NPCs and monsters.
 *
 * <p>The avatar may stand on one upper settlement floor; the lower floor and the position on it are kept
 * in {@link #floorBelow}, {@link #floorBelowX} and {@link #floorBelowY} until the party climbs back down.
 */
public class GameState {

    private final WorldMap worldMap;
    private MapContext ctx;
    private int x;
    private int y;
    private int worldX;
    private int worldY;
    private long moves;
    private final Random rng;
    /** Debug cheat: when true the avatar ignores blocking and slow terrain. */
    public boolean ghostMode;
    private boolean starvingLogged;
    /** turns that pass while camping */
    private static final int CAMP_CLOCK_MOVES = 8;
    /** the current dungeon, or null when not in one */
    public DungeonState dungeon;

    private MoveResult lastResult = MoveResult.PASSED;
    private String lastMessage = "";
    public final Journal journal = new Journal();
    public final Exploration exploration = new Exploration();
    /** the adventuring party */
    public final Party party = new Party();

    /**
     * A parked transport. Each instance is an independent vehicle — tied to a position (and a facing, for
     * a ship), never to a party member. Walk away and it stays; the {@link #transportAt(int, int)} scan
     * surfaces whichever one is on a given tile.
     */
    public static class TransportObj {
        public Transport type;
        public int x;
        public int y;
        /** facing 0-3 (N,E,S,W), meaningful for ships. */
        public int facing;

        public TransportObj(Transport type, int x, int y, int facing) {
            this.type = type;
            this.x = x;
            this.y = y;
            this.facing = facing;
        }

        /** The overworld tile ({@link Terrain} id) this vehicle renders as. */
        public int tileId() {
            // A ship's tile follows its facing, with 3 and any out-of-range value sharing the
            // default. A horse has only two tiles: one for facing 1 and one for every other
            // facing.
            return switch (type) {
                case SHIP -> switch (facing) {
                    case 0 -> 17;
                    case 1 -> 18;
                    case 2 -> 19;
                    default -> 16;
                };
                case HORSE ->
                    ((facing == 1) ? 21 : 20);
                default -> 24; // balloon
            };
        }
    }

    /** Every parked transport in the overworld — any number of each type, anywhere. */
    public final List<TransportObj> parkedTransports = new ArrayList<>();

    /**
     * The transport standing on a tile, if any. This is a pure scan; the call site decides what to do
     * with it.
     */
    public TransportObj transportAt(int tx, int ty) {
        // The first match wins if two transports ever share a tile.
        for (TransportObj t : parkedTransports) {
            if (t.x == tx && t.y == ty) {
                return t;
            }
        }
        return null;
    }

    // transport state
    /** ship hull strength (0 = sunk) */
    public int shipHull = 50;
    /** ship facing: 0=N 1=E 2=S 3=W (broadsides fire perpendicular) */
    public int shipFacing = 3;
    /** balloon currently aloft */
    public boolean balloonAloft;
    /** current wind direction 0=N 1=E 2=S 3=W */
    public int windDir;
    /** holds the wind direction fixed */
    public boolean windLock;

    /** a dungeon room fight awaiting arena selection */
    public int[] pendingRoom; // {room, facing}
    /** a dungeon wandering-monster fight awaiting an arena */
    public Creature pendingDungeonFight;

    /** shrine awaiting an in-engine meditation */
    public Shrines.Shrine pendingShrine;
    /** an altar prompt awaiting the engine */
    public boolean pendingCodex;
    /** set once the game is won */
    public boolean gameWon;

    // monsters
    public final List<Monster> worldMonsters = new ArrayList<>();
    /** a spotted monster awaiting an arena (consumed by the engine) */
    public Monster pendingEncounter;
    /** turns of safety after fleeing */
    public int encounterGraceTurns;
    /** true after a total party wipe; the engine shows the death sequence */
    public boolean pendingDeath;

    private static final int MAX_MONSTERS = 4;
    private static final int MAX_MONSTER_DISTANCE = 16;

    /** gold last found in a chest (for the journal) */
    private int lastChestGold;

    public GameState(WorldMap worldMap, int startX, int startY, long startMoves, long seed) {
        this.worldMap = worldMap;
        this.ctx = MapContext.world(worldMap);
        // floorMod keeps negative or oversized start values on the map: -1 on a 256-wide map
        // becomes 255.
        this.x = Math.floorMod(startX, worldMap.width());
        this.y = Math.floorMod(startY, worldMap.height());
        this.moves = startMoves;
        this.rng = new Random(seed);
        // the balloon starts parked at (233,242)
        this.parkedTransports.add(new TransportObj(Transport.BALLOON, 233, 242, 0));
    }

    public WorldMap worldMap() {
        return worldMap;
    }

    public int x() {
        return x;
    }

    public int y() {
        return y;
    }

    /** where to return the avatar when leaving the current map (a settlement or dungeon) */
    public int worldReturnX() {
        // In the overworld this is the avatar's own position. On another map it is the entry point
        // saved when entering.
        return ctx.isWorld() ? x : worldX;
    }

    public int worldReturnY() {
        return ctx.isWorld() ? y : worldY;
    }

    public long moves() {
        return moves;
    }

    public MapContext context() {
        return ctx;
    }

    public Random rng() {
        return rng;
    }

    public MoveResult lastResult() {
        return lastResult;
    }

    public String lastMessage() {
        return lastMessage;
    }

    // ---- movement ----

    /** Ship facing implied by a movement vector: 0=N 1=E 2=S 3=W (vertical takes precedence). */
    private static int dirOf(int dx, int dy) {
        // A zero vector yields 3 (W). A diagonal takes its vertical part: (1, -1) gives 0 (N).
        return (dy < 0) ? 0 : dx > 0 ? 1 : dy > 0 ? 2 : 3;
    }

    // Sailing toward windDir advances only on every fourth move, sailing away from it fails one move in
    // four, and a crosswind never slows the ship.
    private boolean slowedByWind(int moveDir) {
        // moves is the count before this turn's endTurn adds one, so the outcome depends on the
        // count at the start of the turn. For example, into the wind at moves 8 the ship advances,
        // and at moves 9 it is held back.
        if (moveDir == windDir) return moves % 4 != 0;
        // (windDir + 2) & 3 is the opposite direction, so with windDir 1 (E) this matches a
        // westward move (3).
        if (moveDir == ((windDir + 2) & 3)) return moves % 4 == 3;
        return false; // crosswind: on time
    }

    /**
     * Moves the avatar by (dx, dy), wrapping at map edges. Outdoors a move onto monster-occupied ground
     * is an encounter; inside a settlement bumping an NPC describes them, and walking off an edge leaves
     * the settlement (or the upper floor). Slow terrain refuses the move with a chance of
     * 1 in {@link Terrain#slowDenominator}.
     */
    public MoveResult attemptMove(int dx, int dy) {
        // The balloon check comes after the sleep check, so a sleeping party aloft passes the turn
        // and still drifts in endTurn.
        if (sleepBlocksAction()) return lastResult; // whole party asleep: turn passes, nothing moves
        // the balloon only drifts while aloft
        if (party.transport == Transport.BALLOON && balloonAloft) {
            lastResult = MoveResult.BLOCKED;
            lastMessage = "Drift Only!";
            endTurn();
            return lastResult;
        }
        // Ship: a move in a new direction only turns the ship; moving ahead obeys the wind.
        if (party.transport == Transport.SHIP && ctx.isWorld()) {
            // Turning to face a new way costs a full turn and reports MOVED, although the position
            // does not change.
            int dir = dirOf(dx, dy);
            if (dir != shipFacing) {
                shipFacing = dir;
                lastResult = MoveResult.MOVED;
                lastMessage = "Turn " + DungeonState.FACING_NAMES[dir] + "!";
                endTurn();
                return lastResult;
            }
            if (slowedByWind(dir)) {
                lastResult = MoveResult.SLOW_PROGRESS;
                lastMessage = "Slow progress!";
                endTurn();
                return lastResult;
            }
        }
        int nx = x + dx;
        int ny = y + dy;
        // On wrapping maps edges never exit. On bounded maps the edge test must come before npcAt
        // and tileAt so that neither reads outside the grid.
        if (ctx.wraps) {
            nx = Math.floorMod(nx, ctx.grid.width());
            ny = Math.floorMod(ny, ctx.grid.height());
        } else if (nx < 0 || ny < 0 || nx >= ctx.grid.width() || ny >= ctx.grid.height()) {
            // An upper floor's edge returns to the saved lower-floor position rather than leaving
            // the settlement. descendToLowerFloor sets the result and message itself.
            if (onUpperFloor()) {
                descendToLowerFloor();
            } else {
                // The name is taken before exitToWorld replaces ctx, after which it would read the
                // world's name.
                String leaving = ctx.name;
                exitToWorld();
                lastResult = MoveResult.MOVED;
                lastMessage = "Leaving " + leaving + ".";
            }
            endTurn();
            return lastResult;
        }
        // moving onto a monster starts an encounter
        if (ctx.isWorld()) {
            Monster monster = monsterAt(Math.floorMod(nx, ctx.grid.width()), Math.floorMod(ny, ctx.grid.height()));
            if (monster != null) {
                if (monster.creature.isForceOfNature()) {
                    // forces of nature are walked into; the contact is resolved right away
                    x = Math.floorMod(nx, ctx.grid.width());
                    y = Math.floorMod(ny, ctx.grid.height());
                    lastResult = MoveResult.MOVED;
                    lastMessage = "";
                    forceOfNatureContact(monster);
                } else {
                    // The party stays on its own tile. The engine takes the pending monster and
                    // starts the fight.
                    pendingEncounter = monster;
                    lastResult = MoveResult.MOVED; // nominal; turn spent resolving the encounter
                    lastMessage = "Attacked by " + monster.creature.displayName + "!";
                }
                endTurn();
                return lastResult;
            }
        }
        Npc npc = ctx.npcAt(nx, ny);
        int destTile = ctx.grid.tileAt(nx, ny);
        if (npc != null) {
            lastResult = MoveResult.BLOCKED;
            lastMessage = npc.bumpDescription();
        } else if ((ghostMode || tileFitsTransport(destTile))) {
            // Aboard a ship, or in ghost mode, the slow check is skipped. A denominator of 0 also
            // means never slow, and that guard keeps nextInt from getting 0.
            int slowDen = (ghostMode || party.transport == Transport.SHIP) ? 0
                    : Terrain.slowDenominator(destTile);
            if (slowDen > 0 && rng.nextInt(slowDen) == 0) {
                lastResult = MoveResult.SLOW_PROGRESS;
                lastMessage = "Slow progress!";
            } else {
                x = nx;
                y = ny;
                lastResult = MoveResult.MOVED;
                lastMessage = "";
                // tile effects hit a party that isn't aboard a ship
                if (party.transport != Transport.SHIP) applyTileEffect(destTile);
                // a galloping horse carries the party one extra tile if it's clear
                if (gallop && party.transport == Transport.HORSE && ctx.isWorld()
                        && lastResult == MoveResult.MOVED) {
                    // The gallop tile is measured from the tile just reached. It must be fast,
                    // free and not an entrance, so a gallop never starts a fight, boards a vehicle
                    // or passes over a town or dungeon. Tile effects are applied only for the
                    // first tile.
                    int gx = Math.floorMod(x + dx, ctx.grid.width());
                    int gy = Math.floorMod(y + dy, ctx.grid.height());
                    int gTile = ctx.grid.tileAt(gx, gy);
                    if (tileFitsTransport(gTile) && Terrain.slowDenominator(gTile) == 0
                            && ctx.npcAt(gx, gy) == null && monsterAt(gx, gy) == null
                            && transportAt(gx, gy) == null
                            && DungeonRegistry.atWorldPos(gx, gy) == null
                            && Settlements.atWorldPos(gx, gy) == null) {
                        x = gx;
                        y = gy;
                        lastMessage = appended(lastMessage, "Gallop!");
                    }
                }
            }
        } else {
            lastResult = MoveResult.BLOCKED;
            lastMessage = "Blocked!";
        }
        endTurn();
        return lastResult;
    }

    /**
     * Applies a ground tile's effect to the party: poison fields and swamp may poison, fire fields and
     * lava burn, sleep fields put members to sleep.
     */
    private void applyTileEffect(int tile) {
        switch (tile) {
            // Members already poisoned are skipped, so the message and journal line appear only
            // once per new poisoning.
            case 3, 68 -> {   // swamp / poison field — 1 in 5 chance per member
                for (PartyMember m : party.members) {
                    if (m.isDead() || m.isPoisoned()) continue;
                    if (rng.nextInt(5) == 0) {
                        m.poison();
                        lastMessage = appended(lastMessage, m.name + " poisoned!");
                        // The entry is stamped moves + 1 because endTurn adds the move only after
                        // this runs.
                        journal.addEvent(moves + 1L, ctx.name, m.name + " was poisoned at (" + x + "," + y + ").");
                    }
                }
            }
            case 70, 76 -> {  // fire / lava
                for (PartyMember m : party.members) {
                    // Each living member has an even chance to burn for 16-47.
                    if (m.isDead() || rng.nextInt(2) != 0) continue;
                    memberDamage(m, 16 + rng.nextInt(32), m.name + " burned!");
                }
            }
            case 71 -> {      // sleep field
                for (PartyMember m : party.members) {
                    if (m.isDisabled() || rng.nextInt(2) != 0) continue;
                    m.putToSleep();
                    lastMessage = appended(lastMessage, m.name + ": Zzz...");
                }
            }
            default -> {
            }
        }
    }

    /**
     * Which transport may stand on this tile. Aboard a ship only water tiles (0 and 1) float; otherwise
     * the party uses {@link Terrain#walkable}.
     */
    private boolean tileFitsTransport(int tile) {
        // Aboard a ship only tiles 0 and 1 are allowed; tile 2 is not.
        if (party.transport == Transport.SHIP) return tile == 0 || tile == 1;
        return Terrain.walkable(tile);
    }

    /** Contact with a whirlpool or twister in the world; only a ship is affected. */
    public void forceOfNatureContact(Monster m) {
        if (m.creature == Creature.WHIRLPOOL) {
            // the whirlpool drags a ship to Locke Lake
            if (party.transport == Transport.SHIP) {
                damageShip(10, "The whirlpool!");
                // This is a fixed destination. The ship keeps its place in parkedTransports
                // unchanged, because only the party's position moves.
                x = 127;
                y = 78;
                shipFacing = 3; // spat out facing West
                worldMonsters.remove(m); // the whirlpool is gone after dragging the ship
                lastMessage = appended(lastMessage,
                        "Sucked into the whirlpool! Thou art spat out in Locke Lake, facing West.");
                journal.addEvent(moves, ctx.name,
                        "Survived the whirlpool - dragged to Locke Lake (hull " + shipHull + "/50).");
            }
        } else if (m.creature == Creature.TWISTER) {
            if (party.transport == Transport.SHIP) damageShip(10, "A storm lashes the ship!");
        }
    }

    /** The ship takes a hit; sinking kills the whole party. */
    public void damageShip(int amount, String cause) {
        // The hull is clamped at 0, so repeated hits never show a negative value.
        shipHull = Math.max(0, shipHull - amount);
        lastMessage = appended(lastMessage, cause + " (hull " + shipHull + "/50)");
        if (shipHull <= 0) {
            lastMessage = appended(lastMessage, "The ship sinks! The party is lost to the depths...");
            journal.addEvent(moves, ctx.name, "The ship sank beneath the party at (" + x + "," + y + ").");
            for (PartyMember m : party.members) {
                // Status and hp are set directly. The sunk ship is not parked again, so it is gone
                // with the party.
                m.status = 'D';
                m.hp = 0;
            }
            party.transport = Transport.FOOT;
            pendingDeath = true;
        }
    }

    /** skip a turn */
    public MoveResult pass() {
        lastResult = MoveResult.PASSED;
        lastMessage = "Pass";
        endTurn();
        return lastResult;
    }

    /** consume a turn without it counting as a pass */
    public void consumeTurn() {
        lastResult = MoveResult.PASSED;
        lastMessage = "";
        endTurn();
    }

    /**
     * Every turn: advance the clock, move NPCs, run upkeep, mark what is in sight, and then either run
     * the dungeon monsters or the overworld wind, moongates and wandering monsters.
     */
    private void endTurn() {
        // The clock advances first, so everything later in this turn, including the wind and
        // journal entries, sees the new count.
        moves++;
        moveNpcs();
        upkeep();
        // map drawing: whatever came within sight now shows on the printed map
        exploration.markViewport(ctx, x - 6, x + 6, y - 6, y + 6); // 13x13 view
        if (inDungeon()) {
            if (party.torchDuration > 0) party.torchDuration--;
            dungeonMonstersTurn();
            markDungeonSight();
        } else if (ctx.isWorld()) {
            if (party.hornWardTurns > 0) party.hornWardTurns--;
            // every fourth turn the wind has a 1 in 4 chance to change direction
            if (!windLock && moves % 4 == 0 && rng.nextInt(4) == 1) {
                windDir = rng.nextInt(4);
                lastMessage = appended(lastMessage, "Wind " + DungeonState.FACING_NAMES[windDir] + "!");
            }
            if (party.transport == Transport.BALLOON && balloonAloft) {
                // The balloon drifts opposite to windDir. Wind 0 (N) carries it one tile south
                // each turn, wrapping at the edges.
                int drift = (windDir + 2) & 3;
                x = Math.floorMod(x + DungeonState.DX[drift], ctx.grid.width());
                y = Math.floorMod(y + DungeonState.DY[drift], ctx.grid.height());
            }
            // Repair adds 1 hull with a 1 in 4 chance per world turn, up to 50. A hull raised to
            // 99 by the Wheel is neither repaired nor lowered here.
            if (party.transport == Transport.SHIP && shipHull < 50 && rng.nextInt(4) == 0) {
                shipHull++; // slow repair
            }
            // a balloon aloft passes over moongates
            if (!(party.transport == Transport.BALLOON && balloonAloft)) checkMoongate();
            // Cleanup runs before the spawn roll, so monsters left far behind do not hold slots
            // against MAX_MONSTERS.
            monsterCleanup();
            maybeSpawnMonster();
            moveMonsters();
            // The grace counter drops after monsters have moved. A grace of 6 therefore covers the
            // monster moves of 6 turns.
            if (encounterGraceTurns > 0) encounterGraceTurns--;
        }
    }

    // ---- in-dungeon monsters ----
    public static class DngMonster {
        public Creature creature;
        public int level, x, y;
    }

    public final List<DngMonster> dungeonMonsters = new ArrayList<>();

    /** spawn a wandering dungeon creature occasionally, then step dungeon monsters toward the avatar */
    private void dungeonMonstersTurn() {
        DungeonState d = dungeon;
        // This is a 1 in max(4, 32 - 4*level) chance: 1 in 32 on level 0, 1 in 20 on level 3, and
        // 1 in 4 on level 7. The cap of 4 counts monsters on every level, because the list holds
        // all of them.
        if (dungeonMonsters.size() < 4 && rng.nextInt(Math.max(4, 32 - (d.level << 2))) == 0) {
            for (int tries = 0; tries < 16; tries++) {
                int mx = rng.nextInt(8), my = rng.nextInt(8);
                if (mx == d.x && my == d.y) continue;
                if (!DungeonState.enterable(d.data.tokenAt(d.level, mx, my))) continue;
                // the monster id rises with depth; from level 5 down the roll covers a wider band
                int adj = d.level + 1;
                // The id band rises one per level. On level 0, adj = 1 gives 25-27; on level 4,
                // adj = 5 gives 29-32 and the roll of 32 becomes 33; on level 7, adj = 8 gives
                // 32-35, which becomes 33-36.
                int id = 24 + adj + rng.nextInt(adj < 5 ? 3 : 4);
                if (id >= 32) id += 1; // id 32 is skipped
                DngMonster m = new DngMonster();
                m.creature = Creature.byMonsterId(id);
                m.level = d.level;
                m.x = mx;
                m.y = my;
                dungeonMonsters.add(m);
                break;
            }
        }
        // monsters on this level that can move step one space toward the avatar
        for (DngMonster m : new ArrayList<>(dungeonMonsters)) {
            if (m.level != d.level) continue;
            if (m.creature.movement == Creature.Move.STILL) continue;
            int sx = Integer.signum(d.x - m.x), sy = Integer.signum(d.y - m.y);
            int nx = m.x, ny = m.y;
            // A tie moves on x. The step heads toward the party, whose cell lies inside 0..7, so
            // it never leaves the grid and needs no bounds check.
            if (Math.abs(d.x - m.x) >= Math.abs(d.y - m.y)) nx += sx; else ny += sy;
            if (nx == d.x && ny == d.y) { // stepping onto the party: an encounter, handled by the engine
                // Only one fight waits at a time. A second monster that reaches the party stays
                // where it is until that fight is taken.
                if (pendingDungeonFight == null) {
                    pendingDungeonFight = m.creature;
                    dungeonMonsters.remove(m);
                    lastMessage = appended(lastMessage, "Attacked by " + m.creature.displayName + "!");
                }
                continue;
            }
            if (DungeonState.enterable(d.data.tokenAt(d.level, nx, ny)) && dungeonMonsterAt(d.level, nx, ny) == null) {
                m.x = nx;
                m.y = ny;
            }
        }
    }

    public DngMonster dungeonMonsterAt(int level, int mx, int my) {
        for (DngMonster m : dungeonMonsters) if (m.level == level && m.x == mx && m.y == my) return m;
        return null;
    }

    /** Arena for a monster fight in the current dungeon cell, chosen by the cell's token. */
    public String dungeonArenaFor() {
        return switch (dungeon.token()) {
            case 16 -> "DNG1.CON";
            case 32 -> "DNG2.CON";
            case 48 -> "DNG3.CON";
            case 192 -> "DNG5.CON";
            case 224 -> "DNG6.CON";
            default -> "DNG0.CON";
        };
    }

    public Monster monsterAt(int mx, int my) {
        for (Monster m : worldMonsters) if (m.x == mx && m.y == my) return m;
        return null;
    }

    private void monsterCleanup() {
        worldMonsters.removeIf(m -> {
            // This is the Chebyshev distance across the wrap. A monster 17 tiles away on either
            // axis is dropped.
            int dx = wrapDist(m.x - x);
            int dy = wrapDist(m.y - y);
            return Math.max(Math.abs(dx), Math.abs(dy)) > MAX_MONSTER_DISTANCE;
        });
    }

    private int wrapDist(int d) {
        // The width serves both axes. With size 256, d = 250 wraps to -6, and d = 128 stays 128.
        int size = worldMap.width();
        d = Math.floorMod(d, size);
        return d > size / 2 ? d - size : d;
    }

    /** centre and radius of the region around the Shrine of Humility where daemons spawn */
    private static final int HUMILITY_SHRINE_X = 231, HUMILITY_SHRINE_Y = 216;
    private static final int HUMILITY_DAEMON_RADIUS = 8;
    /** turns the Silver Horn's ward lasts */
    public static final int HORN_WARD_TURNS = 10;

    /** With a 1 in 32 chance per turn, places a wandering monster near the party. */
    private void maybeSpawnMonster() {
        if (DevBridge.suppressWanderingSpawns()) return;
        if (worldMonsters.size() < MAX_MONSTERS && rng.nextInt(32) == 0) {
            // near the Shrine of Humility only daemons spawn, unless the Silver Horn's ward holds
            if (inHumilityDaemonRegion()) {
                // While the ward lasts, nothing spawns in the region at all, not just daemons.
                if (party.hornWardTurns > 0) return;
                spawnMonsterNearParty(Creature.DAEMON);
                return;
            }
            spawnMonsterNearParty(null);
        }
    }

    /** Is the party in the overworld within the daemon radius around the Shrine of Humility? */
    public boolean inHumilityDaemonRegion() {
        if (!ctx.isWorld() || inDungeon()) return false;
        int dx = Math.abs(wrapDist(x - HUMILITY_SHRINE_X));
        int dy = Math.abs(wrapDist(y - HUMILITY_SHRINE_Y));
        return Math.max(dx, dy) <= HUMILITY_DAEMON_RADIUS;
    }

    /**
     * Places {@code forced} (or a terrain-random creature when null) on valid ground near the party.
     * Returns the spawned monster, or null if no slot was found.
     */
    public Monster spawnMonsterNearParty(Creature forced) {
        for (int tries = 0; tries < 10; tries++) {
            // One offset is fixed at ±7 and the other is 0..±6, and the two are swapped half the
            // time. A spawn therefore lands on the border of the 15x15 square around the party,
            // one tile outside the ±6 view marked in endTurn.
            int dx = 7, dy = rng.nextInt(7);
            if (rng.nextInt(2) == 1) dx = -dx;
            if (rng.nextInt(2) == 1) dy = -dy;
            if (rng.nextInt(2) == 1) { int t = dx; dx = dy; dy = t; }
            int mx = Math.floorMod(x + dx, worldMap.width());
            int my = Math.floorMod(y + dy, worldMap.height());
            int tile = worldMap.tileAt(mx, my);
            Creature pick = (forced != null) ? forced : randomCreatureForTile(tile);
            if (pick == null || monsterAt(mx, my) != null) continue;
            if (!creatureFitsTile(pick, tile)) continue;
            Monster m = new Monster(pick, mx, my);
            worldMonsters.add(m);
            return m;
        }
        return null;
    }

    /**
     * Picks a random creature for a world tile: water creatures on tiles 0-1 and 2, and on walkable land
     * a creature whose range widens with the move count. Returns null for other tiles.
     */
    private Creature randomCreatureForTile(int tile) {
        if (tile == 0 || tile == 1) {
            // This gives an even value in 128..142 for tiles 0-1, and 132..138 for tile 2.
            return Creature.byTile(128 + 2 * rng.nextInt(8));
        }
        if (tile == 2) {
            return Creature.byTile(132 + 2 * rng.nextInt(4));
        }
        if (!Terrain.walkable(tile)) return null;
        // the era mask limits how far into the land creatures a roll may reach:
        // 3 at first, 7 past 20000 moves, 15 past 30000
        int era = (moves > 30000) ? 15 : (moves > 20000) ? 7 : 3;
        // ANDing two rolls biases the pick toward the low end of the range
        return Creature.byTile(0xC0 | (era & rng.nextInt(16) & rng.nextInt(16)));
    }

    /** Creature native terrain: sailing for ships, swimming for water creatures, walking/flying elsewhere. */
    private boolean creatureFitsTile(Creature c, int tile) {
        if (c.sails) return tile == 0 || tile == 1;
        // Swimmers accept tiles 0, 1 and 2, so they can enter tile 2 where ships cannot.
        if (c.swims) return tile <= 2;
        // Flyers fit any tile, including ones no walker can enter.
        if (c.flies) return true;
        return Terrain.walkable(tile);
    }

    /** Advances the wandering monsters: pursuers step toward the party along the longer axis; wanderers
     *  and calmed monsters step in a random direction half the time. */
    private void moveMonsters() {
        // The loop walks a copy, because forceOfNatureContact can remove the whirlpool from
        // worldMonsters during it.
        for (Monster m : new ArrayList<>(worldMonsters)) {
            // Calm is read before the decrement, so a monster with calmTurns 1 still wanders this
            // turn and may attack from the next.
            boolean calm = m.calmTurns > 0;
            if (calm) m.calmTurns--;
            int dx, dy;
            if (calm || m.creature.movement == Creature.Move.WANDER) {
                if (rng.nextInt(2) == 0) continue; // slow wander step
                int dir = rng.nextInt(4);
                // The random directions are ordered N, S, E, W, unlike the N, E, S, W facing order
                // elsewhere. This only matters if the mapping is reused.
                dx = (dir == 2) ? 1 : (dir == 3) ? -1 : 0;
                dy = (dir == 0) ? -1 : (dir == 1) ? 1 : 0;
            } else {
                int wx = wrapDist(x - m.x), wy = wrapDist(y - m.y);
                // On a tie the pursuer moves along x, and the distance is taken across the wrap.
                if (Math.abs(wx) >= Math.abs(wy)) {
                    dx = Integer.signum(wx);
                    dy = 0;
                } else {
                    dx = 0;
                    dy = Integer.signum(wy);
                }
            }
            // a pirate ship in line with the party within 3 tiles fires its cannon 1 time in 3
            // instead of moving
            if (m.creature == Creature.PIRATE_SHIP && !balloonAloft) {
                int px = wrapDist(x - m.x), py = wrapDist(y - m.y);
                boolean aligned = (px == 0 || py == 0);
                // When aligned, one offset is 0, so this is the straight-line range in tiles.
                int dist = Math.abs(px) + Math.abs(py);
                if (aligned && dist <= 3 && rng.nextInt(3) == 0) {
                    lastMessage = appended(lastMessage, "The pirate ship fires!");
                    if (party.transport == Transport.SHIP) {
                        damageShip(10, "Cannonball!");
                    } else {
                        // shore cannon: one member takes 10-25
                        List<PartyMember> living = new ArrayList<>();
                        for (PartyMember pm : party.members) if (!pm.isDead()) living.add(pm);
                        if (!living.isEmpty()) {
                            PartyMember hitm = living.get(rng.nextInt(living.size()));
                            int dmg = 10 + rng.nextInt(16);
                            memberDamage(hitm, dmg, "Cannonball! " + hitm.name + " struck for " + dmg + "!");
                        }
                    }
                    continue; // cannon fire costs the turn (no movement)
                }
            }
            int nx = Math.floorMod(m.x + dx, worldMap.width());
            int ny = Math.floorMod(m.y + dy, worldMap.height());
            if (nx == x && ny == y) {
                // balloon: monsters can't reach it while aloft
                if (balloonAloft) continue;
                if (m.creature.isForceOfNature()) {
                    // a force of nature moves onto the party's tile and its contact is resolved
                    m.x = nx;
                    m.y = ny;
                    forceOfNatureContact(m);
                    continue;
                }
                // The bump starts a fight only when none is pending, the flight grace is over, and
                // this monster is not still calm. Otherwise it stays next to the party.
                if (pendingEncounter == null && encounterGraceTurns == 0 && m.calmTurns == 0) {
                    pendingEncounter = m;
                    lastMessage = appended(lastMessage, "Attacked by " + m.creature.displayName + "!");
                }
                continue;
            }
            // Monsters never share a tile, and the blocked one simply waits this turn.
            if (monsterAt(nx, ny) != null) continue;
            if (!creatureFitsTile(m.creature, worldMap.tileAt(nx, ny))) continue;
            m.x = nx;
            m.y = ny;
        }
    }

    /** Resolves the end of a fight: journal, karma, captured ships, flight and level-up notices. */
    public void finishCombat(CombatState combat, Monster worldMonster) {
        // a journal line per kind of creature slain
        for (Creature killed : combat.killedTypes) {
            journal.addConversation(moves, ctx.name, killed.displayName, "slain",
                    "Felled our first " + killed.displayName + " near (" + x + "," + y + "). (+"
                            + killed.exp + " XP)");
        }
        // notes the fight collected for the journal
        for (String[] note : combat.journalNotes) {
            journal.addConversation(moves, ctx.name, note[0], note[1], note[2]);
        }
        // fleeing good creatures: mercy or atrocity karma for each
        for (int i = 0; i < combat.sparedFleeingGood; i++) {
            String k = party.adjustKarma(Party.KarmaAction.SPARED_GOOD, moves, rng);
            if (k != null) {
                lastMessage = appended(lastMessage, "[Mercy! " + k + "]");
                journal.addEvent(moves, ctx.name, "Let a fleeing creature escape alive. " + k);
            }
        }
        for (int i = 0; i < combat.slewFleeingGood; i++) {
            String k = party.adjustKarma(Party.KarmaAction.KILLED_FLEEING_GOOD, moves, rng);
            if (k != null) {
                lastMessage = appended(lastMessage, "[Slain in flight! " + k + "]");
                journal.addEvent(moves, ctx.name, "Cut down a fleeing creature that was no longer a threat. " + k);
            }
        }
        // The world monster is removed only on victory. After a flight it stays, calmed.
        if (combat.isVictory() && worldMonster != null) {
            worldMonsters.remove(worldMonster);
            // defeating a pirate ship leaves it parked as a prize
            if (worldMonster.creature == Creature.PIRATE_SHIP) {
                parkedTransports.add(new TransportObj(Transport.SHIP, worldMonster.x, worldMonster.y, 3));
                lastMessage = appended(lastMessage, "The pirate ship strikes her colors - a prize at ("
                        + worldMonster.x + "," + worldMonster.y + ")!");
                journal.addConversation(moves, ctx.name, "Pirate Ship", "captured",
                        "Captured a pirate ship at (" + worldMonster.x + "," + worldMonster.y + ").");
            }
        }
        if (combat.isVictory()) {
            String k = party.adjustKarma(Party.KarmaAction.KILLED_EVIL, moves, rng);
            if (k != null) lastMessage = appended(lastMessage, "[" + k + "]");
        } else if (combat.isFled() && combat.encounterType != null && combat.encounterType.good) {
            // breaking off from a good creature: mercy-side karma, and the creature lets you pass
            encounterGraceTurns = 6;
            if (worldMonster != null) worldMonster.calmTurns = 12;
            lastMessage = appended(lastMessage, "(The party leaves the " + combat.encounterType.displayName + " in peace.)");
            String k = party.adjustKarma(Party.KarmaAction.FLED_GOOD, moves, rng);
            if (k != null) {
                lastMessage = appended(lastMessage, "[" + k + "]");
                journal.addEvent(moves, ctx.name, "Broke off from a " + combat.encounterType.displayName
                        + " rather than kill it. " + k);
            }
        } else if (combat.isFled()) {
            encounterGraceTurns = 6;
            if (worldMonster != null) worldMonster.calmTurns = 12;
            lastMessage = appended(lastMessage, "(The party slips away - a few steps of safe passage.)");
            // no shame when no foe could be reached
            boolean unwinnable = combat.fleeWasHopeless();
            if (unwinnable) {
                lastMessage = appended(lastMessage, "(No shame in it - no foe was within reach.)");
            } else {
                // fleeing evil is cowardice; the karma action depends on whether the party was at full health
                Party.KarmaAction fled = partyIsHealthy() ? Party.KarmaAction.HEALTHY_FLED_EVIL
                        : Party.KarmaAction.FLED_EVIL;
                String k = party.adjustKarma(fled, moves, rng);
                if (k != null) {
                    lastMessage = appended(lastMessage, "[Cowardice! " + k + "]");
                    journal.addEvent(moves, ctx.name, "Fled from battle against " + combat.encounterType.displayName
                            + "s - Valor suffers (" + k + ").");
                }
            }
        }
        // experience: whoever qualifies may level up, but must seek Lord British
        if (!combat.isPartyLost()) {
            for (PartyMember m : party.members) {
                // One notice is enough, even if several members qualify.
                if (m.maxLevelFromXp() > m.level) {
                    lastMessage = appended(lastMessage, m.name + " has earned enough experience - seek Lord British at Castle Britannia!");
                    break;
                }
            }
        } else {
            pendingDeath = true;
            journal.addEvent(moves, ctx.name, "The whole party fell in battle against "
                    + combat.encounterType.displayName + "s at (" + x + "," + y + ").");
        }
    }

    /** debug: spawn a creature next to the avatar, on the east tile if no side fits */
    public Monster debugSpawnAdjacent(Creature c) {
        // Sides are tried E, W, S, N. If none fits, the creature is still placed east, ignoring
        // terrain and any monster already there.
        int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        for (int[] d : dirs) {
            int mx = Math.floorMod(x + d[0], worldMap.width());
            int my = Math.floorMod(y + d[1], worldMap.height());
            if (monsterAt(mx, my) == null && creatureFitsTile(c, worldMap.tileAt(mx, my))) {
                Monster m = new Monster(c, mx, my);
                worldMonsters.add(m);
                return m;
            }
        }
        Monster m = new Monster(c, Math.floorMod(x + 1, worldMap.width()), y);
        worldMonsters.add(m);
        return m;
    }

    public boolean inDungeon() {
        return dungeon != null;
    }

    // ---- transports (board/exit/klimb/firing) ----

    /**
     * B. Board the transport under you — or, failing that, one on an adjacent tile: the party moves onto
     * its tile, mounts it, and it is no longer parked.
     */
    public MoveResult board() {
        if (party.transport != Transport.FOOT) {
            lastResult = MoveResult.BLOCKED;
            lastMessage = "Board what? Thou art already mounted!";
            endTurn();
            return lastResult;
        }
        TransportObj target = transportAt(x, y);
        // The four neighbours are tried in the order N, E, S, W, and the first hit is boarded.
        if (target == null) { // not under you — try the four neighbours
            int[][] dirs = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};
            for (int[] d : dirs) {
                TransportObj t = transportAt(Math.floorMod(x + d[0], WorldMap.SIZE),
                        Math.floorMod(y + d[1], WorldMap.SIZE));
                if (t != null) { target = t; break; }
            }
        }
        if (target == null) {
            lastResult = MoveResult.BLOCKED;
            lastMessage = "Board what?";
        } else {
            // The party moves onto the vehicle's tile without any terrain, NPC or monster check.
            x = target.x; // the party moves onto the transport
            y = target.y;
            party.transport = target.type;
            // The hull is one field shared by every ship, and parked ships store only a facing.
            if (target.type == Transport.SHIP) shipFacing = target.facing;
            parkedTransports.remove(target); // it's the party's vessel now
            lastResult = MoveResult.MOVED;
            lastMessage = "Board " + target.type.name().toLowerCase(Locale.ROOT) + "!";
            String key = "first-" + target.type.name().toLowerCase(Locale.ROOT);
            if (exploration.discover(key)) {
                journal.addEvent(moves, ctx.name, switch (target.type) {
                    case SHIP -> "Our first ship! Boarded at (" + x + "," + y + "), hull " + shipHull + "/50.";
                    case HORSE -> "Our first horse, mounted at (" + x + "," + y + ").";
                    default -> "The balloon! Boarded at (" + x + "," + y + ").";
                });
            }
        }
        endTurn();
        return lastResult;
    }

    /** X. Dismount: the vehicle is left exactly where you stand (unless you went ashore from a ship, or stand in a town). */
    public MoveResult exitTransport() {
        switch (party.transport) {
            case SHIP -> {
                // go ashore on the first walkable, unoccupied side; the ship stays parked
                for (int[] d : new int[][]{{0, -1}, {1, 0}, {0, 1}, {-1, 0}}) {
                    int lx = Math.floorMod(x + d[0], WorldMap.SIZE);
                    int ly = Math.floorMod(y + d[1], WorldMap.SIZE);
                    if (Terrain.walkable(ctx.grid.tileAt(lx, ly)) && ctx.npcAt(lx, ly) == null
                            && monsterAt(lx, ly) == null) {
                        parkedTransports.add(new TransportObj(Transport.SHIP, x, y, shipFacing));
                        party.transport = Transport.FOOT;
                        x = lx;
                        y = ly;
                        lastResult = MoveResult.MOVED;
                        lastMessage = "X-it ship - ashore!";
                        endTurn();
                        return lastResult;
                    }
                }
                // With no landing spot the party stays aboard, and the turn still ends below.
                lastResult = MoveResult.BLOCKED;
                lastMessage = "No landing here!";
            }
            case HORSE -> {
                // the horse waits where you dismount; in a town or castle, at its gate on the world map
                parkedTransports.add(new TransportObj(Transport.HORSE, worldReturnX(), worldReturnY(), 3));
                party.transport = Transport.FOOT;
                lastResult = MoveResult.MOVED;
                lastMessage = "Dismount.";
            }
            case FOOT -> {
                lastResult = MoveResult.BLOCKED;
                lastMessage = "X-it what?";
            }
            case BALLOON -> {
                if (balloonAloft) {
                    lastResult = MoveResult.BLOCKED;
                    lastMessage = "Land first!";
                    // The break leaves the switch and still reaches endTurn.
                    break;
                }
                parkedTransports.add(new TransportObj(Transport.BALLOON, worldReturnX(), worldReturnY(), 0));
                party.transport = Transport.FOOT;
                lastResult = MoveResult.MOVED;
                lastMessage = "X-it balloon.";
            }
            default -> {
            }
        }
        endTurn();
        return lastResult;
    }

    /** K (klimb): lifts the balloon; {@link #balloonLand} brings it down. */
    public MoveResult balloonKlimb() {
        if (party.transport != Transport.BALLOON) {
            lastResult = MoveResult.BLOCKED;
            lastMessage = "Klimb what?";
        } else if (balloonAloft) {
            lastResult = MoveResult.BLOCKED;
            lastMessage = "Already aloft!";
        } else {
            balloonAloft = true;
            lastResult = MoveResult.MOVED;
            lastMessage = "The balloon rises! The wind carries thee...";
            if (exploration.discover("first-flight")) {
                journal.addEvent(moves, ctx.name, "First balloon flight, lifting off at (" + x + "," + y + ").");
            }
        }
        endTurn();
        return lastResult;
    }

    /** D (descend): the balloon settles, but only onto tile 4. */
    public MoveResult balloonLand() {
        if (party.transport != Transport.BALLOON || !balloonAloft) {
            lastResult = MoveResult.BLOCKED;
            lastMessage = "Descend what?";
        } else if (ctx.grid.tileAt(x, y) != 4) {
            lastResult = MoveResult.BLOCKED;
            lastMessage = "Not over land!";
        } else {
            balloonAloft = false;
            lastResult = MoveResult.MOVED;
            lastMessage = "The balloon settles gently.";
        }
        endTurn();
        return lastResult;
    }

    /**
     * F: broadside into direction (dx, dy). Only fires perpendicular to the ship's facing.
     * Scans up to 3 tiles along the shot for the first monster; a 1-in-4 hit sinks it, anything else is a
     * plain hit.
     */
    public MoveResult fireBroadside(int dx, int dy) {
        int dir = dirOf(dx, dy);
        if (party.transport != Transport.SHIP) {
            lastResult = MoveResult.BLOCKED;
            lastMessage = "Fire what?";
            endTurn();
            return lastResult;
        }
        // N = 0 and S = 2 are even; E = 1 and W = 3 are odd. A shot across the heading always has
        // the other parity. Facing W (3) and firing N (0): 3 & 1 = 1 and 0 & 1 = 0, so the shot is
        // allowed.
        boolean perpendicular = (dir & 1) != (shipFacing & 1); // orthogonal ⟺ opposite parity
        if (!perpendicular) {
            lastResult = MoveResult.BLOCKED;
            lastMessage = "Broadsides Only - fire to port or starboard, across the ship's heading!";
            endTurn();
            return lastResult;
        }
        lastResult = MoveResult.PASSED;
        lastMessage = "Boom!";
        // The first monster within 3 tiles takes the shot and stops it. A hit that does not sink
        // changes nothing on the monster.
        for (int r = 1; r <= 3; r++) {
            int tx = Math.floorMod(x + dx * r, WorldMap.SIZE), ty = Math.floorMod(y + dy * r, WorldMap.SIZE);
            Monster m = monsterAt(tx, ty);
            if (m != null) {
                if (rng.nextInt(4) == 0) {
                    lastMessage = appended(lastMessage, m.creature.displayName + " destroyed!");
                    journal.addConversation(moves, ctx.name, m.creature.displayName, "sunk",
                            "Sank a " + m.creature.displayName + " with a broadside.");
                    worldMonsters.remove(m);
                } else {
                    lastMessage = appended(lastMessage, "A hit on the " + m.creature.displayName + "!");
                }
                break;
            }
        }
        endTurn();
        return lastResult;
    }

    // ---- the Abyss / Altar rooms ----

    /** whether the way into the Abyss has been opened */
    public boolean abyssGateOpen() {
        return QuestItems.isAbyssOpened(party);
    }

    /** Moves the party through an Altar Room into another dungeon. */
    public void transitAltarRoom(DungeonState dest, int principleMask) {
        // The return point moves to the destination's entrance, so leaving after a transit comes
        // out at the new dungeon.
        this.dungeon = dest;
        this.worldX = dest.info.worldX();
        this.worldY = dest.info.worldY();
        lastResult = MoveResult.MOVED;
        String principle = QuestItems.baseVirtueName(principleMask);
        lastMessage = "Passed through the Altar of " + principle + " into " + dest.info.name() + "!";
        if (exploration.discover("altar-transit:" + principle + ":" + dest.info.name())) {
            journal.addEvent(moves, dest.info.name(),
                    "Passed through the Altar of " + principle + " into " + dest.info.name() + ".");
        }
        markDungeonSight();
    }

    /**
     * Parks any transport at the entrance (world) tile and puts the party on foot. Returns the transport
     * left behind so the caller can report it (null if already on foot).
     */
    public Transport dismountForDungeonEntry() {
        Transport t = party.transport;
        if (t == Transport.FOOT) return null;
        // A ship keeps its facing. A balloon parks as 0 and a horse as 3, the same values board
        // and dismount use.
        int facing = (t == Transport.SHIP) ? shipFacing : (t == Transport.BALLOON) ? 0 : 3;
        parkedTransports.add(new TransportObj(t, x, y, facing));
        party.transport = Transport.FOOT;
        // Parking also clears the aloft flag, so a balloon left at a dungeon entrance is found on
        // the ground.
        balloonAloft = false;
        return t;
    }

    public void enterDungeon(DungeonState ds) {
        // The entrance tile is saved so that exitDungeon returns there.
        this.worldX = x;
        this.worldY = y;
        this.dungeon = ds;
        lastResult = MoveResult.MOVED;
        lastMessage = "Entering " + ds.info.name() + "!";
        if (exploration.discover("Dungeon " + ds.info.name())) {
            journal.addEvent(moves, ds.info.name(), "First descent into dungeon " + ds.info.name() + ".");
        }
        markDungeonSight();
    }

    public void exitDungeon(String how) {
        // The name is read before the dungeon is cleared. No turn is spent here, and ctx stays as
        // it was.
        String name = dungeon.info.name();
        dungeon = null;
        x = worldX;
        y = worldY;
        lastResult = MoveResult.MOVED;
        lastMessage = "Leaving " + name + " (" + how + ").";
    }

    // ---- dungeon movement ----

    /** stepping forward/back depending on facing */
    public MoveResult dungeonStep(boolean forward) {
        // sleepBlocksAction has already spent the turn.
        if (sleepBlocksAction()) return lastResult;
        DungeonState d = dungeon;
        if (d == null) {
            lastResult = MoveResult.BLOCKED;
            lastMessage = "Not in a dungeon!";
            return lastResult;
        }
        // Stepping back moves against the facing without turning around. For example, facing 1 (E)
        // steps toward 3 (W), and the facing stays 1.
        int dir = forward ? d.facing : (d.facing + 2) & 3;
        int nx = d.x + DungeonState.DX[dir], ny = d.y + DungeonState.DY[dir];
        // The 8x8 bounds are tested before tokenAt so that no read leaves the level.
        if (nx < 0 || ny < 0 || nx >= 8 || ny >= 8 || !DungeonState.enterable(d.data.tokenAt(d.level, nx, ny))) {
            lastResult = MoveResult.BLOCKED;
            lastMessage = "Blocked!";
        } else {
            d.x = nx;
            d.y = ny;
            lastResult = MoveResult.MOVED;
            lastMessage = "";
            // Cell effects come before endTurn, so a trap or room is resolved before monsters act.
            onDungeonCellEntered();
        }
        endTurn();
        return lastResult;
    }

    /** left (false) or right (true): change facing (still a turn) */
    public MoveResult dungeonTurn(boolean right) {
        if (sleepBlocksAction()) return lastResult;
        if (dungeon == null) {
            lastResult = MoveResult.BLOCKED;
            lastMessage = "Not in a dungeon!";
            return lastResult;
        }
        // Adding 3 mod 4 turns one step left: facing 0 (N) becomes 3 (W), and 3 turning right
        // becomes 0.
        dungeon.facing = (dungeon.facing + (right ? 1 : 3)) & 3;
        lastResult = MoveResult.MOVED;
        lastMessage = "Facing " + DungeonState.FACING_NAMES[dungeon.facing] + ".";
        endTurn();
        return lastResult;
    }

    private void rockDamageParty() {
        for (PartyMember m : party.members) {
            // Each living member has an even chance to be struck for 16-47.
            if (m.isDead() || rng.nextInt(2) != 0) continue;
            memberDamage(m, 16 + rng.nextInt(32), m.name + " struck!");
        }
    }

    /** the cell the avatar just entered may hold a field, trap, hole, or room */
    private void onDungeonCellEntered() {
        DungeonState d = dungeon;
        int token = d.token();
        int sub = d.subToken();
        switch (token) {
            case 160 -> {
                // energy fields: poison, fire and sleep act like the matching field tiles
                switch (sub) {
                    // Sub-tokens other than 0, 2 and 3 only print the crackle.
                    case 0 -> {
                        lastMessage = "Poison field!";
                        applyTileEffect(68);
                    }
                    case 2 -> {
                        lastMessage = "Fire field!";
                        applyTileEffect(70);
                    }
                    case 3 -> {
                        lastMessage = "Sleep field!";
                        applyTileEffect(71);
                    }
                    default -> lastMessage = "An energy field crackles!";
                }
                return;
            }
            case 128 -> {
                switch (sub) {
                    case 0 -> { // wind
                        lastMessage = "Winds! Thy torch is quenched!";
                        party.torchDuration = 0;
                    }
                    case 1 -> { // falling rocks
                        lastMessage = "Falling Rocks!";
                        rockDamageParty();
                    }
                    default -> { // pit
                        lastMessage = "Pit!";
                        rockDamageParty();
                    }
                }
                journal.addEvent(moves, d.info.name(), "Sprang a trap on level " + (d.level + 1) + ": " + lastMessage);
            }
            case 96 -> {
                // a hole drops the party one level
                if (d.level < 7) {
                    d.level++;
                    lastMessage = "A hole! Thou dost fall to level " + (d.level + 1) + "!";
                    journal.addEvent(moves, d.info.name(), "Fell to level " + (d.level + 1) + ".");
                }
            }
            // The room number and current facing wait for the engine to pick an arena.
            case 208 -> pendingRoom = new int[]{sub, dungeon.facing};
            default -> {
            }
        }
    }

    // ---- dungeon level movement ----

    public MoveResult dungeonKlimbUp() {
        DungeonState d = dungeon;
        int t = d.token();
        // Only these tokens allow climbing up. From level 0 the party leaves the dungeon, and the
        // turn then ends in the overworld.
        if (t != 16 && t != 48 && t != 80) {
            lastResult = MoveResult.BLOCKED;
            lastMessage = "What?";
        } else if (d.level == 0) {
            exitDungeon("climbed out");
        } else {
            d.level--;
            lastResult = MoveResult.MOVED;
            lastMessage = "Klimb to level " + (d.level + 1) + "!";
            journal.addEvent(moves, d.info.name(), "Reached level " + (d.level + 1) + ".");
        }
        endTurn();
        return lastResult;
    }

    public MoveResult dungeonKlimbDown() {
        DungeonState d = dungeon;
        int t = d.token();
        // Token 96 is both a hole and a way down. Below level 7 is never allowed.
        if (t != 32 && t != 48 && t != 96) {
            lastResult = MoveResult.BLOCKED;
            lastMessage = "What?";
        } else if (d.level >= 7) {
            lastResult = MoveResult.BLOCKED;
            lastMessage = "The way is blocked below!";
        } else {
            d.level++;
            lastResult = MoveResult.MOVED;
            lastMessage = "Descend to level " + (d.level + 1) + "!";
            journal.addEvent(moves, d.info.name(), "Reached level " + (d.level + 1) + ".");
        }
        endTurn();
        return lastResult;
    }

    /** S: search for a chest, orb or fountain here */
    public MoveResult dungeonSearch() {
        return dungeonSearch(0);
    }

    /** The searchable thing here: chest/orb/fountain, or null when none. */
    public String dungeonSearchTarget() {
        if (dungeon == null) return null;
        return switch (dungeon.token()) {
            case 64 -> "chest";
            case 112 -> "orb";
            case 144 -> "fountain";
            default -> null;
        };
    }

    /** S: search here; the given member touches orbs and drinks from fountains */
    public MoveResult dungeonSearch(int memberIdx) {
        DungeonState d = dungeon;
        // a placed quest item?
        ItemRegistry.Loc loc = ItemRegistry.atDungeon(
                d.info.name(), d.level, d.x, d.y);
        // A placed item takes priority. acquire answers "Nothing Here!" for things already owned,
        // and then the cell's own chest, orb or fountain is searched instead.
        if (loc != null && searchConditionsMet(loc)) {
            String found = acquire(loc);
            if (!found.endsWith("Nothing Here!")) {
                lastResult = MoveResult.PASSED;
                lastMessage = found;
                endTurn();
                return lastResult;
            }
        }
        int token = d.token();
        lastResult = MoveResult.PASSED;
        switch (token) {
            case 64 -> lastMessage = "A chest! (G)et it.";
            case 112 -> touchOrb(searchMember(memberIdx));
            case 144 -> drinkFountain(searchMember(memberIdx));
            default -> lastMessage = "You find Nothing!";
        }
        endTurn();
        return lastResult;
    }

    /** The named searcher if valid, else the first living member, else the avatar. */
    private PartyMember searchMember(int idx) {
        // A bad index or a dead member falls back to the first living member. If all are dead, the
        // avatar is used.
        if (idx >= 0 && idx < party.members.size() && !party.members.get(idx).isDead()) {
            return party.members.get(idx);
        }
        for (PartyMember m : party.members) if (!m.isDead()) return m;
        return party.avatar();
    }

    public MoveResult dungeonGetChest() {
        return dungeonGetChest(0);
    }

    /** The chosen member opens the dungeon chest here and faces any trap on it. */
    public MoveResult dungeonGetChest(int memberIdx) {
        DungeonState d = dungeon;
        // The opener is chosen before the dungeon check; searchMember does not read the dungeon.
        PartyMember opener = searchMember(memberIdx);
        if (d == null) {
            lastResult = MoveResult.BLOCKED;
            lastMessage = "Not in a dungeon!";
        } else if (d.token() != 64) {
            lastResult = MoveResult.BLOCKED;
            lastMessage = "No chest here!";
        } else {
            // The cell is cleared before the roll, so a chest can be taken only once whatever the
            // trap does.
            d.data.setCell(d.level, d.x, d.y, 0);
            lastResult = MoveResult.PASSED;
            lastMessage = chestTrapAndGold(opener, d.info.name(), "dungeon chest", false);
        }
        endTurn();
        return lastResult;
    }

    /**
     * Rolls a chest's trap and gold. Half the time (unless opened by a spell) the chest is trapped; the
     * opener evades the trap on a dexterity roll, otherwise it hits them. Gold is found either way.
     *
     * @param where       location name for the journal
     * @param noun        chest description for the journal
     * @param spellOpened true for a spell opening (never trapped)
     */
    private String chestTrapAndGold(PartyMember opener, String where, String noun, boolean spellOpened) {
        StringBuilder sb = new StringBuilder();
        if (!spellOpened) {
            // The chest is trapped when the 0-3 roll is even.
            int randNum = rng.nextInt(4);
            if ((randNum & 1) == 0) { // trapped half the time
                String trapName = switch (randNum & rng.nextInt(4)) {
                    case 1 -> "Sleep";
                    case 2 -> "Poison";
                    case 3 -> "Bomb";
                    default -> "Acid";
                };
                sb.append(trapName).append(" Trap! ");
                journal.addConversation(moves, where, "chest", trapName,
                        "Sprang a " + trapName + " trap on a " + noun + ".");
                // The trap hits only when dex + 25 is below a 0-99 roll. With dex 20 the hit comes
                // on rolls 46-99, a 54% chance. A dex of 75 or more always evades.
                if (opener.dex + 25 < rng.nextInt(100)) {
                    switch (trapName) {
                        case "Sleep" -> {
                            opener.putToSleep();
                            sb.append(opener.name).append(": Zzz... ");
                        }
                        case "Poison" -> {
                            opener.poison();
                            sb.append(opener.name).append(" poisoned! ");
                        }
                        default -> { // Acid and Bomb both burn for rnd(32)+16
                            int dmg = 16 + rng.nextInt(32);
                            boolean died = opener.applyDamage(dmg);
                            sb.append(opener.name).append(" burned for ").append(dmg).append("! ");
                            if (died) sb.append(opener.name).append(" has died! ");
                        }
                    }
                } else {
                    sb.append("Evaded! ");
                }
            }
        }
        // rnd(50) + rnd(8) + 10 gold either way
        lastChestGold = rng.nextInt(50) + rng.nextInt(8) + 10;
        party.adjustGold(lastChestGold);
        sb.append("The Chest Holds: ").append(lastChestGold).append(" Gold");
        return sb.toString();
    }

    /** Is there a chest (tile 60) at (tx, ty) in a settlement? */
    public boolean chestAt(int tx, int ty) {
        if (ctx.isWorld() || inDungeon()) return false;
        // The bounds test comes first, so tileAt is never given a position off the grid.
        if (tx < 0 || ty < 0 || tx >= ctx.grid.width() || ty >= ctx.grid.height()) return false;
        return ctx.grid.tileAt(tx, ty) == 60;
    }

    /** A chest one 4-way step away, if any. */
    public int[] adjacentChest() {
        if (ctx.isWorld() || inDungeon()) return null;
        for (int[] d : new int[][]{{0, -1}, {0, 1}, {-1, 0}, {1, 0}}) {
            // No wrap is applied; chestAt rejects neighbours outside the settlement grid.
            int tx = x + d[0], ty = y + d[1];
            if (chestAt(tx, ty)) return new int[]{tx, ty};
        }
        return null;
    }

    /** G: take a settlement chest at (x+dx, y+dy). The same trap-and-gold roll as a dungeon chest, and
     *  the party is judged for stealing. */
    public MoveResult getChest(int dx, int dy) {
        return getChest(dx, dy, 0, false);
    }

    public MoveResult getChest(int dx, int dy, int memberIdx, boolean spellOpened) {
        if (ctx.isWorld() || inDungeon()) {
            lastResult = MoveResult.BLOCKED;
            lastMessage = "Get what?";
            endTurn();
            return lastResult;
        }
        int tx = x + dx, ty = y + dy;
        if (tx < 0 || ty < 0 || tx >= ctx.grid.width() || ty >= ctx.grid.height()
                || ctx.grid.tileAt(tx, ty) != 60) {
            lastResult = MoveResult.BLOCKED;
            lastMessage = "Get what?";
            endTurn();
            return lastResult;
        }
        // The tile turns to 62 before the roll, so the same chest cannot be robbed again.
        ctx.grid.setTile(tx, ty, 62); // the chest is spent
        lastResult = MoveResult.PASSED;
        PartyMember opener = searchMember(memberIdx);
        StringBuilder sb = new StringBuilder();
        if (spellOpened) sb.append("The chest opens harmlessly. ");
        sb.append(chestTrapAndGold(opener, ctx.name, "chest in " + ctx.name, spellOpened));
        // taking a settlement chest is theft
        String k = party.adjustKarma(Party.KarmaAction.STOLE_CHEST, moves, rng);
        sb.append(" Thou hast stolen!");
        if (k != null) sb.append(" (").append(k).append(")");
        journal.addEvent(moves, ctx.name, "Stole a chest in " + ctx.name + " (" + lastChestGold + " gold)."
                + (k != null ? " " + k : ""));
        lastMessage = sb.toString();
        endTurn();
        return lastResult;
    }

    /**
     * Galloping starts on; toggleGallop flips it only while mounted.
     */
    private boolean gallop = true; // whether a horse gallops
    /** the lower floor while the avatar is on an upper settlement floor, else null */
    private SettlementMap floorBelow;
    private int floorBelowX;
    private int floorBelowY;

    /** current gallop toggle state (horses) */
    public boolean gallopOn() {
        return gallop;
    }

    /** toggle for horse gallop (mounted only); returns the message */
    public String toggleGallop() {
        if (party.transport != Transport.HORSE) return "Yell what?";
        gallop = !gallop;
        lastMessage = gallop ? "Giddyup!" : "Whoa!";
        return lastMessage;
    }

    /** every living member at full HP */
    public boolean partyIsHealthy() {
        for (PartyMember m : party.members) {
            if (m.isDead()) continue;
            if (m.hp < m.maxHp()) return false;
        }
        return true;
    }

    /** A: attack toward direction (dx, dy) — a monster in the world, or a peaceful NPC in a settlement */
    public MoveResult attackTowards(int dx, int dy) {
        if (inDungeon()) {
            lastResult = MoveResult.BLOCKED;
            lastMessage = "Attack what?";
            endTurn();
            return lastResult;
        }
        int tx = x + dx, ty = y + dy;
        if (ctx.wraps) {
            tx = Math.floorMod(tx, ctx.grid.width());
            ty = Math.floorMod(ty, ctx.grid.height());
        }
        Monster m = ctx.isWorld() ? monsterAt(tx, ty) : null;
        if (m != null) {
            pendingEncounter = m;
            lastResult = MoveResult.MOVED;
            lastMessage = "Attack " + m.creature.displayName + "!";
            endTurn();
            return lastResult;
        }
        // attacking a peaceful citizen is a karma crime
        Npc npc = ctx.npcAt(tx, ty);
        if (npc != null) {
            lastResult = MoveResult.PASSED;
            String k = party.adjustKarma(Party.KarmaAction.ATTACKED_GOOD, moves, rng);
            lastMessage = "Attack not a peaceful citizen for that action deserves strict punishment!"
                    + (k == null ? "" : " [" + k + "]");
            journal.addEvent(moves, ctx.name, "Struck at a peaceful citizen." + (k == null ? "" : " " + k));
            endTurn();
            return lastResult;
        }
        lastResult = MoveResult.BLOCKED;
        lastMessage = "Attack what?";
        endTurn();
        return lastResult;
    }

    /** Gives gold to a beggar for karma; refused unless the amount is positive and the party has it. */
    public String giveToBeggar(String npcName, int gold) {
        // Zero, negative and unaffordable amounts are all refused, and nothing changes.
        if (party.gold >= gold && gold > 0) {
            party.adjustGold(-gold);
            String k = party.adjustKarma(Party.KarmaAction.GAVE_TO_BEGGAR, moves, rng);
            journal.addEvent(moves, ctx.name, "Gave " + gold + " gold to " + npcName + "." + (k == null ? "" : " " + k));
            return "Thou art generous! (" + gold + "gp given, " + party.gold + "gp left)"
                    + (k == null ? "" : " [" + k + "]");
        }
        return "Thou hast not the gold!";
    }

    private void touchOrb(PartyMember toucher) {
        DungeonState d = dungeon;
        StringBuilder sb = new StringBuilder(toucher.name + " touches the Magical Ball... ");
        int damage = 0;
        if (d.info.orbStr()) {
            // Each stat is capped at 50. Every blessing given costs 200 hp, so an orb with all
            // three deals 600.
            toucher.str = Math.min(50, toucher.str + 5);
            sb.append("Strength +5! ");
            damage += 200;
        }
        if (d.info.orbDex()) {
            toucher.dex = Math.min(50, toucher.dex + 5);
            sb.append("Dexterity +5! ");
            damage += 200;
        }
        if (d.info.orbInt()) {
            toucher.intel = Math.min(50, toucher.intel + 5);
            sb.append("Intelligence +5! ");
            damage += 200;
        }
        if (damage == 0) {
            sb.append("Nothing happens.");
        } else {
            boolean died = toucher.applyDamage(damage);
            sb.append("(").append(damage).append(" damage, HP ").append(toucher.hp).append(")");
            if (died) sb.append(" ").append(toucher.name).append(" has died!");
            // an orb that gave a blessing is used up
            d.data.setCell(d.level, d.x, d.y, 0);
            journal.addEvent(moves, d.info.name(),
                    "Touched the orb on level " + (d.level + 1) + ": " + sb);
        }
        lastMessage = sb.toString();
    }

    /** A member drinks from the fountain here; the effect depends on the cell's sub-token. */
    private void drinkFountain(PartyMember drinker) {
        DungeonState d = dungeon;
        String result = switch (d.subToken()) {
            case 1 -> { // a full heal (no effect at full HP)
                boolean healed = drinker.fullHeal();
                yield healed ? "Ahh-Refreshing! (HP " + drinker.hp + ")" : "Hmmm--No Effect!";
            }
            case 2 -> { // damage
                boolean died = drinker.applyDamage(100);
                yield "Bleck--Nasty! (100 damage, HP " + drinker.hp + ")" + (died ? " " + drinker.name + " has died!" : "");
            }
            case 3 -> { // cures poison, else no effect
                // The state is read before curing, so the message reflects whether poison was
                // actually removed.
                boolean cured = drinker.isPoisoned();
                drinker.curePoison();
                yield cured ? "Hmmm--Delicious!" : "Hmmm--No Effect!";
            }
            case 4 -> { // poisons and damages if not already poisoned
                // A drinker who is already poisoned takes neither poison nor the 100 damage.
                if (drinker.isPoisoned()) yield "Hmm--No Effect!";
                drinker.poison();
                boolean died = drinker.applyDamage(100);
                yield "Argh-Choke-Gasp! (poisoned, 100 damage)" + (died ? " " + drinker.name + " has died!" : "");
            }
            default -> "Hmmm--No Effect!";
        };
        lastMessage = drinker.name + " finds a Fountain and drinks... " + result;
        // journaled once per fountain cell
        journal.addConversation(moves, d.info.name(), "fountain",
                "L" + (d.level + 1) + "-" + d.x + "-" + d.y, "Drank from a fountain on level " + (d.level + 1) + ": " + result);
    }

    /** S: search the tile you're standing on for a placed item */
    public MoveResult searchHere() {
        ItemRegistry.Loc loc = inDungeon()
                ? ItemRegistry.atDungeon(dungeon.info.name(), dungeon.level, dungeon.x, dungeon.y)
                : ctx.isWorld() ? ItemRegistry.atWorld(x, y)
                : ItemRegistry.atSettlement(ctx.name, x, y);
        lastResult = MoveResult.PASSED;
        if (loc != null && searchConditionsMet(loc)) {
            lastMessage = acquire(loc);
        } else {
            lastMessage = "Searching... Nothing Here!";
        }
        endTurn();
        return lastResult;
    }

    /** the extra conditions a placed item may need before it can be found */
    private boolean searchConditionsMet(ItemRegistry.Loc loc) {
        // both moons must be in phase 0
        if ((loc.conditions() & ItemRegistry.SC_NEWMOONS) != 0
                && (Moons.trammelPhase(moves) != 0 || Moons.feluccaPhase(moves) != 0)) return false;
        // every karma value must be 0
        if ((loc.conditions() & ItemRegistry.SC_FULLAVATAR) != 0) {
            for (int k : party.karma) if (k != 0) return false;
        }
        // not within the same move window as the last find
        if ((loc.conditions() & ItemRegistry.SC_REAGENTDELAY) != 0 && (int) (moves & 0xf0L) == party.lastReagentWindow) return false;
        return true;
    }

    /** DevBridge hook: take loot without the search wrappers */
    public String debugAcquire(ItemRegistry.Loc loc) {
        return acquire(loc);
    }

    private String acquire(ItemRegistry.Loc loc) {
        String where = inDungeon() ? dungeon.info.name() + " L" + (dungeon.level + 1) : ctx.name;
        switch (loc.kind()) {
            case RUNE -> {
                // For runes data is a bit index; for stones and items it is already a bit mask.
                if ((party.runes & (1 << loc.data())) != 0) return "Searching... Nothing Here!";
                party.runes |= 1 << loc.data();
                party.avatar().awardXp(100);
            }
            case STONE -> {
                if ((party.stones & loc.data()) != 0) return "Searching... Nothing Here!";
                party.stones |= loc.data();
                party.avatar().awardXp(200);
            }
            case ITEM -> {
                if ((party.items & loc.data()) != 0) return "Searching... Nothing Here!";
                // the Skull can't be found again once it has been cast into the Abyss
                if (loc.data() == QuestItems.SKULL && (party.items & QuestItems.SKULL_DESTROYED) != 0)
                    return "Searching... Nothing Here!";
                party.items |= loc.data();
                party.avatar().awardXp(400);
            }
            case REAGENT -> // adds 2-9 of the reagent, capped at 99
                    party.reagents[loc.data()] = Math.min(99, party.reagents[loc.data()] + rng.nextInt(8) + 2);
            case MYSTIC_WEAPONS -> { // found only once
                if (party.weapons[Weapon.MYSTIC_SWORD.ordinal()] > 0) return "Searching... Nothing Here!";
                // The first find gives 8 of them, and any count above 0 blocks a second find.
                party.weapons[Weapon.MYSTIC_SWORD.ordinal()] += 8;
                party.avatar().awardXp(400);
            }
            case MYSTIC_ARMOR -> { // found only once
                if (party.armor[Armor.MYSTIC_ROBE.ordinal()] > 0) return "Searching... Nothing Here!";
                party.armor[Armor.MYSTIC_ROBE.ordinal()] += 8;
                party.avatar().awardXp(400);
            }
            default -> {
            }
        }
        // Every kind of find moves the window, not only reagents, so a condition-4 item has to be
        // searched for within the same 16-move window as the last find of any kind.
        party.lastReagentWindow = (int) (moves & 0xf0L); // every find moves the window
        String karma = party.adjustKarma(Party.KarmaAction.FOUND_ITEM, moves, rng);
        journal.addConversation(moves, where, loc.name(), "found",
                "Found " + loc.name() + " at " + where + " (" + x + "," + y + ")."
                        + (karma != null ? " (" + karma + ")" : ""));
        return "Searching... You find " + loc.name() + "!";
    }

    /**
     * U: use an owned item. Returns one or more result lines; "PEER_GEM" and "STONES" are sentinels for
     * the UI.
     */
    public List<String> useItem(String name) {
        List<String> lines = new ArrayList<>();
        String n = name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
        // The mouth of the Abyss is tested as these exact world coordinates. A dungeon or
        // settlement never counts.
        boolean atAbyssMouth = ctx.isWorld() && !inDungeon() && x == 233 && y == 233;
        switch (n) {
            case "bell", "book", "candle" -> {
                // the Abyss invocation — only at the mouth, in the order bell -> book -> candle
                int bit = QuestItems.itemBitByName(n);
                if ((party.items & bit) == 0) {
                    lines.add("None owned!");
                } else if (!atAbyssMouth) {
                    lines.add("Hmm...No effect!");
                } else if (bit == QuestItems.BELL) {
                    // Each step sets its own flag and requires the previous one: the book after
                    // the bell, and the candle after the book. Ringing the bell again is harmless.
                    party.items |= QuestItems.BELL_USED;
                    lines.add("The Bell rings on and on!");
                } else if (bit == QuestItems.BOOK
                        && (party.items & QuestItems.BELL_USED) != 0) {
                    party.items |= QuestItems.BOOK_USED;
                    lines.add("The words resonate with the ringing!");
                } else if (bit == QuestItems.CANDLE
                        && (party.items & QuestItems.BOOK_USED) != 0) {
                    party.items |= QuestItems.CANDLE_USED;
                    lines.add("As you light the Candle the Earth Trembles!");
                    journal.addEvent(moves, ctx.name,
                            "Bell, Book and Candle used at the mouth of the Abyss - the way below is open!");
                } else {
                    lines.add("Hmm...No effect!"); // out of order
                }
            }
            case "horn" -> { // the Silver Horn wards off the daemons for a time
                if ((party.items & QuestItems.HORN) == 0) lines.add("None owned!");
                else {
                    party.hornWardTurns = HORN_WARD_TURNS;
                    lines.add("The Horn sounds an eerie tone! The daemons shrink back for a time.");
                    journal.addEvent(moves, ctx.name,
                            "Sounded the Silver Horn - the daemons of Humility are warded for "
                                    + HORN_WARD_TURNS + " turns.");
                }
            }
            case "wheel" -> { // mounting the Wheel on a ship at full 50 hull raises it to 99
                if ((party.items & QuestItems.WHEEL) == 0) lines.add("None owned!");
                else if (party.transport == Transport.SHIP && shipHull == 50) {
                    shipHull = 99;
                    lines.add("Once mounted, the Wheel glows with a blue light! (hull 99)");
                    journal.addEvent(moves, ctx.name, "Mounted the Wheel of the H.M.S. Cape - the hull glows (99).");
                } else lines.add("Hmm...No effect!");
            }
            case "skull" -> { // at the mouth: cast it into the Abyss; elsewhere: every monster perishes
                // Once destroyed, the skull counts as not owned even if its own bit were still set.
                if ((party.items & QuestItems.SKULL_DESTROYED) != 0
                        || (party.items & QuestItems.SKULL) == 0) {
                    lines.add("None owned!");
                } else if (atAbyssMouth) {
                    party.items = (party.items & ~QuestItems.SKULL) | QuestItems.SKULL_DESTROYED;
                    String karma = party.adjustKarma(Party.KarmaAction.DESTROYED_SKULL, moves, rng);
                    lines.add("You cast the Skull of Mondain into the Abyss!");
                    if (karma != null) lines.add("[" + karma + "]");
                    journal.addEvent(moves, ctx.name,
                            "Cast the Skull of Mondain into the Abyss - a great weight lifts.");
                } else {
                    // every wandering monster perishes, at a cost in karma
                    lines.add("You hold the evil Skull of Mondain the Wizard aloft...");
                    // Only overworld monsters are removed. Dungeon monsters in dungeonMonsters are
                    // untouched, wherever the skull is used.
                    worldMonsters.clear();
                    String karma = party.adjustKarma(Party.KarmaAction.USED_SKULL, moves, rng);
                    if (karma != null) lines.add("[" + karma + "]");
                    journal.addEvent(moves, ctx.name, "Used the Skull of Mondain - all creatures perish, and the virtues weep.");
                }
            }
            case "key", "keys" -> // keys are spent by Jimmy
                    lines.add(party.keys > 0 ? "Use (J)immy on a locked door to spend a key." : "None owned!");
            case "sextant" -> {
                if (!party.sextant) lines.add("Locate position with what?");
                else if (ctx.isWorld() && !inDungeon()) {
                    lines.add("Locate position with sextant -");
                    // Each axis is split into a 16-tile block letter and an offset letter. For y =
                    // 107, that is 107 / 16 = 6 → 'G' and 107 % 16 = 11 → 'L', giving G'L".
                    lines.add("  Latitude: " + (char) (y / 16 + 'A') + "'" + (char) (y % 16 + 'A') + "\"");
                    lines.add("  Longitude: " + (char) (x / 16 + 'A') + "'" + (char) (x % 16 + 'A') + "\"");
                } else lines.add("Not here!");
            }
            case "gem", "gems" -> { // a gem reveals the current map
                if (party.gems <= 0) lines.add("None owned!");
                else {
                    // useItem never ends a turn; the caller decides whether the use costs one.
                    party.gems--;
                    revealCurrentMap();
                    lines.add("PEER_GEM"); // sentinel: the UI opens the peer view
                }
            }
            case "stone", "stones" -> {
                lines.add("STONES"); // sentinel: handled by the UI
            }
            default -> lines.add("Not a Usable item!");
        }
        return lines;
    }

    /** A gem's effect: the whole dungeon level, a 33x33 area of the world, or the whole settlement is
     *  marked as explored. */
    private void revealCurrentMap() {
        if (inDungeon()) {
            for (int gy = 0; gy < 8; gy++)
                for (int gx = 0; gx < 8; gx++)
                    exploration.markDungeonCell(dungeon.info.name(), dungeon.level, gx, gy);
        } else if (ctx.isWorld()) {
            // ±16 around the avatar gives a 33x33 square.
            exploration.markViewport(ctx, x - 16, x + 16, y - 16, y + 16);
        } else {
            exploration.markViewport(ctx, 0, ctx.grid.width() - 1, 0, ctx.grid.height() - 1);
        }
    }

    /** J: unlock a locked door one step away, spending a magical key. */
    public MoveResult jimmy(int dx, int dy) {
        if (ctx.isWorld() || inDungeon()) {
            lastResult = MoveResult.BLOCKED;
            lastMessage = "Jimmy what?";
            endTurn();
            return lastResult;
        }
        int tx = x + dx, ty = y + dy;
        if (tx < 0 || ty < 0 || tx >= ctx.grid.width() || ty >= ctx.grid.height()
                || ctx.grid.tileAt(tx, ty) != 58) {
            lastResult = MoveResult.BLOCKED;
            lastMessage = "Jimmy what?";
        } else if (party.keys <= 0) {
            lastResult = MoveResult.BLOCKED;
            lastMessage = "No keys left!";
        } else {
            party.keys--;
            ctx.grid.setTile(tx, ty, 59); // the door is now unlocked
            lastResult = MoveResult.MOVED;
            lastMessage = "Unlocked! (" + party.keys + " keys left)";
            journal.addEvent(moves, ctx.name, "Jimmied a locked door with a magical key.");
        }
        endTurn();
        return lastResult;
    }

    /** Reveal the current cell and up to three cells ahead, stopping at anything that blocks sight. */
    public void markDungeonSight() {
        DungeonState d = dungeon;
        if (d == null) return;
        exploration.markDungeonCell(d.info.name(), d.level, d.x, d.y);
        for (int depth = 1; depth <= 3; depth++) {
            int[] cell = d.cellAhead(depth);
            // Out-of-grid cells end the scan before any lookup. A cell that blocks sight is still
            // marked, so the wall itself shows.
            if (cell[0] < 0 || cell[1] < 0 || cell[0] >= 8 || cell[1] >= 8) break;
            exploration.markDungeonCell(d.info.name(), d.level, cell[0], cell[1]);
            if (DungeonState.blocksSight(d.data.tokenAt(d.level, cell[0], cell[1]))) break;
        }
    }

    /**
     * Arena for a world encounter, chosen by the party's transport, the creature, and the terrain the
     * monster stands on.
     */
    public String combatArenaFor(Monster monster) {
        if (party.transport == Transport.SHIP) {
            return monster.creature == Creature.PIRATE_SHIP ? "SHIPSHIP.CON" : "SHIPSEA.CON";
        }
        // pirates raid from shore against a party on land
        if (monster.creature == Creature.PIRATE_SHIP) return "SHIPSHOR.CON";
        // water creatures fight at the shore
        if (monster.creature.isWaterCreature()) return "SHORE.CON";
        int tile = worldMap.tileAt(monster.x, monster.y);
        return switch (tile) {
            case 7 -> "HILL.CON";
            case 6 -> "FOREST.CON";
            case 5 -> "BRUSH.CON";
            case 3 -> "MARSH.CON";
            case 23, 25, 26 -> "BRIDGE.CON";
            case 62 -> "BRICK.CON";
            default -> "GRASS.CON";
        };
    }

    // ---- upkeep: food, poison, sleep and auras ----

    private void upkeep() {
        int foodBefore = party.foodUnits();
        // One food unit is eaten per living member each turn.
        party.adjustFood(-party.livingCount());
        int foodAfter = party.foodUnits();
        // Each warning fires only on the turn food drops across 25 or 10, not on every turn below
        // them.
        if ((foodBefore > 25 && foodAfter <= 25) || (foodBefore > 10 && foodAfter <= 10)) {
            lastMessage = appended(lastMessage, "Food is getting low! (" + foodAfter + " left)");
        }
        boolean starving = party.food == 0;
        if (starving) {
            lastMessage = appended(lastMessage, "Starving!!!");
            if (!starvingLogged) {
                starvingLogged = true;
                journal.addEvent(moves, ctx.name, "The party is starving!");
            }
        } else {
            starvingLogged = false;
        }
        for (PartyMember m : party.members) {
            if (m.isDead()) continue;
            // A member killed by hunger skips the poison and sleep handling.
            if (starving && memberDamage(m, 2, null)) continue; // starving costs 2 HP per turn
            if (m.isPoisoned()) memberDamage(m, 2, "Poisoned!");
            else if (m.isSleeping() && rng.nextInt(5) == 0) { // 1-in-5 waking chance per turn
                m.wakeUp();
                lastMessage = appended(lastMessage, m.name + " awakens!");
            }
            m.regenMp();
        }
        if (party.auraTurns > 0 && --party.auraTurns == 0) { // the aura fades
            lastMessage = appended(lastMessage, "The " + party.aura.displayName + " aura fades.");
            party.aura = null;
        }
        // The flag keeps the death message and journal entry from repeating on later turns.
        if (party.isWiped() && !pendingDeath) {
            pendingDeath = true;
            lastMessage = appended(lastMessage, "All is Dark...");
            journal.addEvent(moves, ctx.name, "The party perished at (" + x + "," + y + ").");
        }
    }

    /** Applies damage to one member; when fatal, records it and returns true. */
    private boolean memberDamage(PartyMember m, int amount, String note) {
        boolean died = m.applyDamage(amount);
        if (note != null) lastMessage = appended(lastMessage, note);
        if (died) {
            lastMessage = appended(lastMessage, m.name + " has died!");
            journal.addEvent(moves, ctx.name, m.name + " died at (" + x + "," + y + ").");
        }
        return died;
    }

    /**
     * The whole living party asleep? Action keys do nothing that turn; time passes. Returns true when the
     * keypress was absorbed (callers early-return {@link #lastResult()}).
     */
    public boolean sleepBlocksAction() {
        boolean allAsleep = true;
        for (PartyMember m : party.members) {
            // Dead members are ignored. A wiped party is not "asleep", so death handling is not
            // swallowed here.
            if (!m.isDead() && !m.isSleeping()) allAsleep = false;
        }
        if (allAsleep && !party.isWiped()) {
            lastResult = MoveResult.PASSED;
            lastMessage = "Zzz...";
            // The turn is ended here, so callers return at once and must not end it again.
            endTurn();
            return true;
        }
        return false;
    }

    /**
     * Clears a field tile (68-71) at the given map coordinate, leaving tile 4 in the world or 62 elsewhere.
     * Returns true if a field was cleared at that position.
     */
    public boolean dispelAt(int fx, int fy) {
        // Coordinates wrap only on wrapping maps. Elsewhere an out-of-range position returns false
        // before any tile is read.
        int mx = ctx.wraps ? Math.floorMod(fx, ctx.grid.width()) : fx;
        int my = ctx.wraps ? Math.floorMod(fy, ctx.grid.height()) : fy;
        if (mx < 0 || my < 0 || mx >= ctx.grid.width() || my >= ctx.grid.height()) return false;
        int t = ctx.grid.tileAt(mx, my);
        if (t >= 68 && t <= 71) {
            ctx.grid.setTile(mx, my, ctx.isWorld() ? 4 : 62);
            return true;
        }
        return false;
    }

    /**
     * C: camp in the overworld. Heals the party, lets {@link #CAMP_CLOCK_MOVES} turns pass, and may
     * draw an ambush.
     */
    public MoveResult camp() {
        // Refusing to camp here does not spend a turn.
        if (!ctx.isWorld()) {
            lastResult = MoveResult.BLOCKED;
            lastMessage = "Thou canst not camp here!";
            return lastResult;
        }
        boolean healed = party.campHealAll(rng);
        // Healing happens before the 8 turns pass, so upkeep during camp, such as hunger and
        // poison, can take some of it back.
        advanceClock(CAMP_CLOCK_MOVES);
        lastResult = MoveResult.PASSED;
        lastMessage = healed
                ? "You hole up and camp. The party is rested! (Avatar HP " + party.avatar().hp + "/"
                        + party.avatar().maxHp() + ")"
                : "You hole up and camp, but need no rest.";
        journal.addEvent(moves, ctx.name, "Camped at (" + x + "," + y + ").");
        // The ambush is rolled after the clock, so it comes on top of anything that spawned during
        // the camp.
        rollRestAmbush(REST_AMBUSH_DENOM);
        return lastResult;
    }

    /** 1-in-N chance of an ambush while resting */
    public static final int REST_AMBUSH_DENOM = 8;

    public boolean rollRestAmbush(int oneInN) {
        // An N of 0 or less never ambushes.
        if (oneInN > 0 && rng.nextInt(oneInN) == 0) {
            // The ambusher is placed on the party's own tile and becomes the pending fight at
            // once.
            int wx = worldReturnX(), wy = worldReturnY();
            Creature c = randomCreatureForTile(worldMap.tileAt(wx, wy));
            // On a tile with no native creature, a rogue comes instead.
            if (c == null) c = Creature.ROGUE;
            Monster m = new Monster(c, wx, wy);
            worldMonsters.add(m);
            pendingEncounter = m;
            lastMessage = appended(lastMessage, "Evil night visitors!");
            journal.addEvent(moves, ctx.name, "Ambushed while resting - " + c.displayName + "!");
            return true;
        }
        return false;
    }

    /** Lets {@code turns} full turns pass. */
    public void advanceClock(int turns) {
        // Every turn is a full endTurn, with hunger, monsters, moongates and wind.
        for (int i = 0; i < turns; i++) endTurn();
    }

    public boolean isOnSettlementEntrance() {
        return ctx.isWorld() && Settlements.atWorldPos(x, y) != null;
    }

    /** instant placement (dev helper) — wrapped into range */
    public void teleport(int nx, int ny) {
        // This moves without a turn, a terrain check or any encounter.
        x = Math.floorMod(nx, ctx.grid.width());
        y = Math.floorMod(ny, ctx.grid.height());
    }

    public void enterSettlement(SettlementMap map) {
        // The world position is saved before ctx changes, and exiting returns to it.
        this.worldX = x;
        this.worldY = y;
        this.ctx = MapContext.settlement(map);
        this.x = map.settlement.startX();
        this.y = map.settlement.startY();
        lastResult = MoveResult.MOVED;
        lastMessage = "Entering " + map.settlement.name() + "!";
        if (exploration.discover(map.settlement.name())) {
            journal.addEvent(moves, map.settlement.name(), "First visit to " + map.settlement.name() + ".");
        }
        // Any upper-floor memory from an earlier visit is cleared, so walking off an edge here
        // leaves town.
        floorBelow = null;
        // NPCs who are already in the party don't appear in town
        ctx.npcs.removeIf(n -> n.dialogue != null && n.dialogue.isUsable()
                && party.memberByName(n.dialogue.name()) != null);
    }

    /** Is the avatar currently standing on an upper floor of a multi-floor settlement? */
    public boolean onUpperFloor() {
        return floorBelow != null;
    }

    /** Ascends to an upper settlement floor, remembering the lower-floor position for {@link #descendToLowerFloor()}. */
    public void climbToUpperFloor(SettlementMap upper) {
        // The lower floor and position are saved so the edge of the upper floor, or saveX/saveY,
        // can return to them. worldX/worldY stay as they were.
        floorBelow = ctx.settlementMap;
        floorBelowX = x;
        floorBelowY = y;
        ctx = MapContext.settlement(upper);
        // NPCs who are already in the party don't appear on this floor either
        ctx.npcs.removeIf(n -> n.dialogue != null && n.dialogue.isUsable()
                && party.memberByName(n.dialogue.name()) != null);
        lastResult = MoveResult.MOVED;
        lastMessage = "Klimb to the upper floor!";
    }

    /** Leaves an upper floor, put back on the ladder tile below. No-op if not on an upper floor. */
    public void descendToLowerFloor() {
        if (floorBelow == null) return;
        ctx = MapContext.settlement(floorBelow);
        x = floorBelowX;
        y = floorBelowY;
        floorBelow = null;
        lastResult = MoveResult.MOVED;
        lastMessage = "Descend to the lower floor.";
    }

    /** X of the avatar's lower-floor settlement position — for the save file's x/y. */
    public int saveX() {
        // The save always records the lower floor, so a game saved upstairs loads on the lower
        // floor.
        return onUpperFloor() ? floorBelowX : x;
    }

    public int saveY() {
        return onUpperFloor() ? floorBelowY : y;
    }

    /** Standing on a ladder up (tile 27) in a settlement. */
    public boolean onSettlementLadderUp() {
        return !ctx.isWorld() && !inDungeon() && ctx.grid.tileAt(x, y) == 27;
    }

    public boolean onSettlementLadderDown() {
        return !ctx.isWorld() && !inDungeon() && ctx.grid.tileAt(x, y) == 28;
    }

    /**
     * Asks a pool member to join the party by name. Returns their reply, or {@code null} when the name
     * isn't in the pool or the join result has no reply.
     */
    public String attemptJoin(String npcName) {
        PartyMember cand = party.poolByName(npcName);
        // A null reply means the name is not a pool member or the join gave no answer.
        if (cand == null) return null; // not a pool member — this ask doesn't concern the party
        var klass = cand.klass;
        return switch (party.join(npcName)) {
            case SUCCEEDED -> {
                journal.addEvent(moves, ctx.name, npcName + " the " + klass.displayName().toLowerCase(Locale.ROOT)
                        + " joins our quest! (party of " + party.size() + ")");
                yield "I am honored to join thee!";
            }
            case NOT_EXPERIENCED -> "Thou art not experienced enough for me to join thee.";
            case NOT_VIRTUOUS -> {
                yield "Thou art not " + Party.virtueAdjective(klass) + " enough for me to join thee.";
            }
            default -> null;
        };
    }

    /** Lord British's resurrection: back to Castle Britannia, gold and goods forfeit. */
    public void reviveAtCastle(SettlementMap castle) {
        // Pending fights, rooms and the dungeon are cleared first so that the engine does not
        // resume them after revival.
        pendingDeath = false;
        pendingEncounter = null;
        pendingDungeonFight = null;
        pendingRoom = null;
        dungeon = null;
        // exitToWorld must run before x and y are set, since it restores them from worldX/worldY.
        if (!ctx.isWorld()) exitToWorld();
        x = 86;
        y = 107; // Castle Britannia
        party.reviveAfterDeath();
        // enterSettlement saves 86, 107 as the world return point, so leaving the castle puts the
        // party there.
        enterSettlement(castle);
        lastMessage = "Thou art resurrected by Lord British! (gold and goods forfeit)";
        journal.addEvent(moves, ctx.name, "Resurrected by Lord British at Castle Britannia.");
    }

    public void exitToWorld() {
        // back to where the party entered
        this.ctx = MapContext.world(worldMap);
        this.x = worldX;
        this.y = worldY;
    }

    // ---- NPCs ----

    /**
     * Each non-fixed NPC takes one opportunistic step: with probability 1/2 it picks a random direction
     * and moves only if the tile stays in bounds, isn't the avatar's tile, isn't another NPC's tile, and
     * is walkable.
     */
    private void moveNpcs() {
        for (Npc npc : ctx.npcs) {
            // fixed NPCs never move
            if (npc.behavior == NpcBehavior.FIXED) continue;
            // The roll 0-7 leaves a step only on 0-3, so each NPC tries to move half the time, in
            // the order N, S, E, W.
            int dir = rng.nextInt(8);
            if (dir > 3) continue;
            int nx = npc.x + ((dir == 2) ? 1 : (dir == 3) ? -1 : 0);
            int ny = npc.y + ((dir == 0) ? -1 : (dir == 1) ? 1 : 0);
            if (nx < 0 || ny < 0 || nx >= ctx.grid.width() || ny >= ctx.grid.height()) continue;
            // NPCs never step onto the avatar, so bumping is the only contact.
            if (nx == x && ny == y) continue;
            if (ctx.npcAt(nx, ny) != null) continue;
            if (!Terrain.walkable(ctx.grid.tileAt(nx, ny))) continue;
            npc.x = nx;
            npc.y = ny;
        }
    }

    /**
     * Moongate travel: standing on the gate for Trammel's phase carries the party to the gate for
     * Felucca's phase. With both moons in phase 4 the gate leads to the Shrine of Spirituality instead.
     */
    private void checkMoongate() {
        int trammel = Moons.trammelPhase(moves);
        int felucca = Moons.feluccaPhase(moves);
        int[] active = Moongates.position(trammel);
        // The party must stand on the gate for Trammel's current phase; any other tile does
        // nothing.
        if (x != active[0] || y != active[1]) return;
        // both moons full: the Shrine of Spirituality
        if (trammel == 4 && felucca == 4) {
            pendingShrine = Shrines.byVirtue(Virtue.SPIRITUALITY);
            lastMessage = appended(lastMessage, "Both moons are full - the gate carries thee to the Shrine of Spirituality!");
            journal.addEvent(moves, ctx.name, "Rode the both-moons-full moongate to the Shrine of Spirituality.");
            return;
        }
        int[] dest = Moongates.position(felucca);
        // When both phases point to the same gate, the party stays and no message is added.
        if (dest[0] != x || dest[1] != y) {
            int fromX = x, fromY = y;
            x = dest[0];
            y = dest[1];
            lastMessage = appended(lastMessage, "Moongate! Transported to (" + x + "," + y + ").");
            journal.addEvent(moves, ctx.name, "Moongate travel: (" + fromX + "," + fromY + ") to (" + x + "," + y + ").");
        }
    }

    private static String appended(String base, String extra) {
        // A message that is empty, null or "Pass" is replaced rather than extended, so "Pass" +
        // "Wind N!" reads just "Wind N!".
        return (base == null || base.isEmpty() || base.equals("Pass")) ? extra : base + " " + extra;
    }
}
