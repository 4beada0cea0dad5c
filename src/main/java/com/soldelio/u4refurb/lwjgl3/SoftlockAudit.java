package com.soldelio.u4refurb.lwjgl3;

import com.soldelio.u4refurb.data.AppDirs;
import com.soldelio.u4refurb.data.ConReader;
import com.soldelio.u4refurb.data.DngReader;
import com.soldelio.u4refurb.data.DungeonRegistry;
import com.soldelio.u4refurb.data.SaveGame;
import com.soldelio.u4refurb.data.SaveSlots;
import com.soldelio.u4refurb.data.Settlement;
import com.soldelio.u4refurb.data.SettlementMap;
import com.soldelio.u4refurb.data.Settlements;
import com.soldelio.u4refurb.data.TlkReader;
import com.soldelio.u4refurb.data.U4DataLocator;
import com.soldelio.u4refurb.data.UltReader;
import com.soldelio.u4refurb.map.WorldMap;
import com.soldelio.u4refurb.world.AbyssAltarSession;
import com.soldelio.u4refurb.world.AltarExits;
import com.soldelio.u4refurb.world.AutoCombat;
import com.soldelio.u4refurb.world.CodexSession;
import com.soldelio.u4refurb.world.CombatState;
import com.soldelio.u4refurb.world.Creature;
import com.soldelio.u4refurb.world.Dialogue;
import com.soldelio.u4refurb.world.DungeonState;
import com.soldelio.u4refurb.world.GameState;
import com.soldelio.u4refurb.world.Monster;
import com.soldelio.u4refurb.world.MoveResult;
import com.soldelio.u4refurb.world.Party;
import com.soldelio.u4refurb.world.QuestItems;
import com.soldelio.u4refurb.world.Terrain;
import com.soldelio.u4refurb.world.Transport;
import com.soldelio.u4refurb.world.Virtue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Soft-lock audit. Every probe engineers a potentially stuck state on a fresh
 * in-memory game and checks that the recovery path is reachable, then prints a
 * PASS/FAIL table.
 *
 * <ul>
 *   <li>{@link #run} - Part A: transport, resources, dungeon, quest items,
 *       endgame, save slots, movement, altar exits, combat escape and
 *       auto-combat.</li>
 *   <li>{@link #runEdge} - Part B: the Shrine-of-Humility daemon region and
 *       the Silver Horn ward, and camp/inn rest ambushes.</li>
 *   <li>{@link #runAltarExit} - the table of all twelve altar-room exits plus
 *       the edge-encoding check through a real flee.</li>
 * </ul>
 */
public final class SoftlockAudit {

    private static final int HUMILITY_X = 231, HUMILITY_Y = 216;

    public static void run(Path dataDir) throws Exception {
        new SoftlockAudit(dataDir).execute();
    }

    /** Part B - see class comment. */
    public static void runEdge(Path dataDir) throws Exception {
        new SoftlockAudit(dataDir).executeEdge();
    }

    private final Path dataDir;
    private final WorldMap map;
    private final List<Result> results = new ArrayList<>();

    public SoftlockAudit(Path dataDir) throws Exception {
        this.dataDir = dataDir;
        // The world map is loaded once per audit and shared by every fresh GameState.
        this.map = WorldMap.load(U4DataLocator.findFileIgnoreCase(dataDir, "WORLD.MAP"));
    }

    private void execute() {
        // ----- A1 TRANSPORT SOFTLOCK ------------------------------------------------------
        probe("A1.1", "transport", "Ship founders at sea -> death -> revive on the mainland", this::probeShipSink);
        probe("A1.2", "transport", "Parked ship survives save/reload (no island strand on reload)", this::probeParkedPersists);
        probe("A1.3", "transport", "Stranded on foot -> starvation -> wipe -> revive at Castle Britannia", this::probeStrandedStarvation);
        probe("A1.5", "transport", "Sail to an island dungeon, enter, SAVE+RELOAD inside, exit -> transport still waiting", this::probeIslandDungeonRoundTrip);
        probe("A1.4", "transport", "Balloon aloft drifts every turn (can reach grass to land)", this::probeBalloonDrift);

        // ----- A2 RESOURCE SOFTLOCK -------------------------------------------------------
        probe("A2.1", "resources", "Zero gold + zero food -> death -> revived solvent (gold 200, food 200)", this::probeResourceSpiral);

        // ----- A3 DUNGEON SOFTLOCK --------------------------------------------------------
        probe("A3.1", "dungeon", "No torches / no light: the party can still move (feel its way out)", this::probeDarkNavigation);
        probe("A3.2", "dungeon", "Death in the depths clears the dungeon and wakes on the world map", this::probeDungeonDeathClears);

        // ----- A4 QUEST-ITEM LOSS ---------------------------------------------------------
        probe("A4.1", "quest-item", "Every quest item / stone / rune survives death (revive strips only gold+gear)", this::probeQuestItemsSurviveDeath);
        probe("A4.2", "quest-item", "Stones are NOT consumed by an Abyss altar (reusable, faithful)", this::probeStonesNotConsumed);

        // ----- A5 ENDGAME SOFTLOCK --------------------------------------------------------
        probe("A5.1", "endgame", "Codex eject (under-equipped) leaves the world map, clock still runs", this::probeCodexEject);

        // ----- A6 AUTOSAVE / CONTINUITY --------------------------------------------------
        probe("A6.1", "save-state", "Writing one slot never touches another (autosave can't clobber a manual save)", this::probeSlotIsolation);

        // ----- A7 MOVEMENT SOFTLOCK ------------------------------------------------------
        probe("A7.1", "movement", "Every action advances the clock & drains food (starvation escape always reachable)", this::probeClockAlwaysAdvances);
        probe("A7.2", "movement", "A settlement's edge always exits to the world map", this::probeSettlementEdgeExit);

        // ----- A8 ALTAR-ROOM EXITS -------------------------------------------------------
        probe("A8.1", "altar-exit", "All 12 altar-room exits land in the correct dungeon at a valid, non-stuck entry", this::probeAltarExits);

        // ----- A9 UNREACHABLE-FOE COMBAT ESCAPE ------------------------------------------
        probe("A9.1", "combat-escape", "Dale's live softlock state (poisoned, unreachable sniper): retreat works while stuck AND the camper departs on its own", this::probeCombatRetreat);
        probe("A9.2", "combat-escape", "A fleeing water monster ALWAYS leaves the field: the fight reaches a natural end without retreat", this::probeFledMonsterLeaves);
        probe("A9.3", "combat-escape", "Post-retreat safe passage: no roaming engagement for the grace turns, normal afterward", this::probeRetreatGrace);
        probe("A10.1","combat-karma", "Retreat from an UNWINNABLE fight costs no Valor; fleeing a winnable one still does", this::probeValorWaiver);
        probe("A10.2","combat-escape", "Unreachable water sniper AT SEA (giant squid, SHIPSEA.CON) departs - natural end, no retreat", this::probeSquidDeparts);

        // ----- A11 AUTO-COMBAT -----------------------------------------------------------
        // Auto-combat must end every fight in bounded turns with no player input.
        probe("A11.1", "auto-combat", "AUTO-COMBAT resolves an ordinary fight with no player input, in bounded turns", this::probeAutoCombatWins);
        probe("A11.2", "auto-combat", "AUTO-COMBAT cannot softlock: an UNREACHABLE foe still reaches a natural end", this::probeAutoCombatNoSoftlock);

        print("SOFTLOCK AUDIT (Part A)", "recovered",
                "ALL CLASSES RECOVERABLE \u2014 no hard softlock reproduced.",
                " probe(s) reproduced a stuck state \u2014 see above.");
    }

    /** Part B - see {@link #runEdge}. */
    private void executeEdge() {
        probe("B2.1", "horn-ward", "Shrine-of-Humility daemon region predicate (true near, false far)", this::probeDaemonRegion);
        probe("B2.2", "horn-ward", "Unwarded near the shrine: wandering spawns become Daemons", this::probeDaemonSpawns);
        probe("B2.3", "horn-ward", "The Silver Horn ward keeps the daemons at bay while it sounds", this::probeHornWard);
        probe("B3.1", "ambush", "Camp/inn rest is ambushed ~1-in-8 and queues a real encounter", this::probeRestAmbush);
        probe("B3.2", "ambush", "Inn ambush (in town) targets the world-return tile with a valid arena", this::probeInnAmbush);

        print("EDGE MECHANICS (Part B)", "proven",
                "ALL PART B MECHANICS PROVEN.",
                " mechanic(s) did not behave as expected \u2014 see above.");
    }

    /** Altar-room exit table - see {@link #executeAltarExit}. */
    public static void runAltarExit(Path dataDir) throws Exception {
        new SoftlockAudit(dataDir).executeAltarExit();
    }

    // ================= ALTAR-ROOM CROSS-DUNGEON EXITS =================
    //
    // Leaving an altar room by walking out an edge leads into another dungeon.
    // For every principle x heading the harness checks the AltarExits table,
    // enters the destination via transitAltarRoom, and verifies the entry is a
    // valid level-1 tile from which the party can still act.

    /** Altar-room identity per principle index (Truth=0, Love=1, Courage=2)
     *  and heading (N=0, E=1, S=2, W=3), with the expected destination of each
     *  exit. */
    private static final String[] PRINCIPLES = {"Truth", "Love", "Courage"};
    /**
     * One bit per principle, 1 << p for p = 0..2 (1, 2, 4). The bit, not the index, is what
     * AltarExits.destination and transitAltarRoom take.
     */
    private static final int[] PRINCIPLE_MASK = {1, 2, 4};
    private static final String[] DIR_NAME = {"North", "East", "South", "West"};
    /**
     * Rows follow PRINCIPLES and columns follow DIR_NAME. The same N=0, E=1, S=2, W=3 order must
     * hold for AltarExits and for roomExitEdge.
     */
    private static final String[][] EXPECTED_EXIT = {
        // North       East         South       West
        {"Deceit",    "Shame",     "Hythloth", "Wrong"},     // Truth
        {"Despise",   "Wrong",     "Hythloth", "Covetous"},  // Love
        {"Destard",   "Covetous",  "Hythloth", "Shame"},     // Courage
    };

    private record Result(String id, String klass, String title, boolean pass, String detail) {}

    @FunctionalInterface
    private interface Check { boolean run(StringBuilder detail) throws Exception; }

    /** Run one probe, isolating any exception so the audit reports a thrown
     *  probe as a FAIL with its message instead of aborting the whole run. */
    private void probe(String id, String klass, String title, Check check) {
        StringBuilder detail = new StringBuilder();
        boolean pass;
        try {
            pass = check.run(detail);
        } catch (Exception e) {
            pass = false;
            detail.append("threw ").append(e.getClass().getSimpleName()).append(": ").append(e.getMessage());
        }
        results.add(new Result(id, klass, title, pass, detail.toString()));
    }

    // ---------------- A1 TRANSPORT ----------------

    private boolean probeShipSink(StringBuilder d) throws Exception {
        GameState s = fresh(86, 108);
        s.party.transport = Transport.SHIP;
        s.damageShip(999, "audit: scuttle");
        boolean died = s.pendingDeath;
        s.reviveAtCastle(settlement("Castle Britannia"));
        boolean ok = died
                && !s.inDungeon() && s.dungeon == null
                && s.party.transport == Transport.FOOT
                && s.party.gold == 200
                && s.worldReturnX() == 86 && s.worldReturnY() == 107;
        d.append("hull 0 -> pendingDeath=").append(died)
         .append("; woke in ").append(s.context().name)
         .append(" (exit -> ").append(s.worldReturnX()).append(",").append(s.worldReturnY()).append(")")
         .append(" transport=").append(s.party.transport).append(" gold=").append(s.party.gold);
        return ok;
    }

    private boolean probeParkedPersists(StringBuilder d) throws Exception {
        GameState s = fresh(86, 108);
        s.parkedTransports.add(new GameState.TransportObj(Transport.SHIP, 100, 100, 3));
        // The reload resolves settlements and dungeons through this audit's loaders.
        GameState s2 = SaveGame.restore(map, SaveGame.capture(s), this::settlement, this::dungeon);
        boolean ok = s2.parkedTransports.stream()
                .anyMatch(t -> t.type == Transport.SHIP && t.x == 100 && t.y == 100);
        d.append("parked ship @(100,100) -> save -> reload -> present=").append(ok)
         .append(" (parkedCount=").append(s2.parkedTransports.size()).append(")");
        return ok;
    }

    /**
     * A1.5 - a ship is left parked near the dungeon, the party rides in on a
     * horse, dismounts and enters Deceit, then the game is saved and reloaded
     * while inside. After climbing out and boarding, the horse must be mounted
     * again and the ship must still be parked, with no duplicated transports.
     */
    private boolean probeIslandDungeonRoundTrip(StringBuilder d) throws Exception {
        GameState s = fresh(240, 73);
        // Start from an empty list so only the transports placed here are counted.
        s.parkedTransports.clear();
        s.parkedTransports.add(new GameState.TransportObj(Transport.SHIP, 239, 77, 3));
        s.party.transport = Transport.HORSE;                // entry must dismount a real mount

        int parkedBefore = s.parkedTransports.size();
        // Dismounting comes before enterDungeon; the return value is what the check expects to be
        // HORSE.
        Transport parked = s.dismountForDungeonEntry();
        s.enterDungeon(dungeon("Deceit"));
        boolean afootBelow = s.party.transport == Transport.FOOT && s.inDungeon();

        // Save and reload while inside the dungeon.
        GameState s2 = SaveGame.restore(map, SaveGame.capture(s), this::settlement, this::dungeon);
        boolean stillBelow = s2.inDungeon();
        boolean shipKept = s2.parkedTransports.stream()
                .anyMatch(t -> t.type == Transport.SHIP && t.x == 239 && t.y == 77);
        boolean horseKept = s2.parkedTransports.stream()
                .anyMatch(t -> t.type == Transport.HORSE && t.x == 240 && t.y == 73);
        // parkedBefore is 1 (only the ship), and dismounting adds the horse, so exactly 2 must
        // survive the reload. Any other count means a transport was duplicated or dropped.
        boolean noDupes = s2.parkedTransports.size() == parkedBefore + 1;

        // Climb out and mount the horse left at the entrance.
        s2.exitDungeon("climbed out");
        s2.board();
        // Boarding at (240,73) shows that leaving the dungeon put the party back on its entrance
        // tile, where the horse was left.
        boolean remounted = s2.party.transport == Transport.HORSE && s2.x() == 240 && s2.y() == 73;
        boolean shipStillThere = s2.parkedTransports.stream()
                .anyMatch(t -> t.type == Transport.SHIP && t.x == 239 && t.y == 77);

        boolean ok = parked == Transport.HORSE && afootBelow && stillBelow && shipKept && horseKept
                && noDupes && remounted && shipStillThere;
        d.append("dismounted=").append(parked)
         .append("; afoot below=").append(afootBelow)
         .append("; after save+reload: inDungeon=").append(stillBelow)
         .append(" ship@239,77=").append(shipKept).append(" horse@240,73=").append(horseKept)
         .append(" parkedCount=").append(s2.parkedTransports.size()).append(" (no dupes=").append(noDupes).append(')')
         .append("; exit+board -> transport=").append(s2.party.transport)
         .append(" at ").append(s2.x()).append(',').append(s2.y())
         .append("; ship still parked=").append(shipStillThere);
        return ok;
    }

    private boolean probeStrandedStarvation(StringBuilder d) throws Exception {
        GameState s = fresh(50, 50);
        s.party.food = 0;
        int guard = 0;
        while (!s.pendingDeath && guard++ < 5000) s.pass();
        boolean wiped = s.pendingDeath;
        s.reviveAtCastle(settlement("Castle Britannia"));
        boolean ok = wiped && !s.inDungeon() && s.dungeon == null
                && s.party.transport == Transport.FOOT
                && s.party.foodUnits() >= 200
                && s.worldReturnX() == 86 && s.worldReturnY() == 107;
        d.append("food=0 -> starved & wiped in ").append(guard).append(" turns; ")
         .append("revived in ").append(s.context().name)
         .append(" (exit -> ").append(s.worldReturnX()).append(",").append(s.worldReturnY()).append(")")
         .append(" food=").append(s.party.foodUnits());
        return ok;
    }

    private boolean probeBalloonDrift(StringBuilder d) throws Exception {
        // Over 12 turns aloft the balloon must have drifted off its starting tile.
        GameState s = fresh(233, 242);
        s.party.transport = Transport.BALLOON;
        s.balloonAloft = true;
        int x0 = s.x(), y0 = s.y();
        for (int i = 0; i < 12; i++) s.pass();
        boolean moved = (s.x() != x0) || (s.y() != y0);
        d.append("aloft drifted (").append(x0).append(",").append(y0).append(") -> (")
         .append(s.x()).append(",").append(s.y()).append(") over 12 turns");
        return moved;
    }

    // ---------------- A2 RESOURCES ----------------

    private boolean probeResourceSpiral(StringBuilder d) throws Exception {
        GameState s = fresh(50, 50);
        s.party.gold = 0; s.party.food = 0;
        int guard = 0;
        while (!s.pendingDeath && guard++ < 5000) s.pass();
        s.reviveAtCastle(settlement("Castle Britannia"));
        boolean ok = s.party.gold == 200 && s.party.foodUnits() >= 200;
        d.append("broke+starving -> revive restores gold=").append(s.party.gold)
         .append(" food=").append(s.party.foodUnits());
        return ok;
    }

    // ---------------- A3 DUNGEON ----------------

    private boolean probeDarkNavigation(StringBuilder d) throws Exception {
        GameState s = fresh(86, 108);
        s.enterDungeon(dungeon("Deceit"));
        s.party.torches = 0; s.party.torchDuration = 0;
        boolean moved = false;
        // Up to four attempts, turning after each blocked step, so every facing is tried once.
        for (int t = 0; t < 4 && !moved; t++) {
            if (s.dungeonStep(true) == MoveResult.MOVED) moved = true;
            else s.dungeonTurn(true);                       // blocked: turn and try another way
        }
        d.append("torches=0 light=").append(s.party.torchDuration)
         .append("; blind movement succeeded=").append(moved);
        // torchDuration must still be 0 afterwards, which proves the party moved without light
        // rather than after relighting.
        return moved && s.party.torchDuration == 0;
    }

    private boolean probeDungeonDeathClears(StringBuilder d) throws Exception {
        GameState s = fresh(86, 108);
        s.enterDungeon(dungeon("Deceit"));
        s.party.food = 0;                                   // starve inside the dungeon
        int guard = 0;
        while (!s.pendingDeath && guard++ < 5000) s.pass();
        s.reviveAtCastle(settlement("Castle Britannia"));
        boolean ok = !s.inDungeon() && s.dungeon == null
                && s.worldReturnX() == 86 && s.worldReturnY() == 107;
        d.append("died in Deceit in ").append(guard).append(" turns; woke in ")
         .append(s.context().name).append(", dungeon cleared=").append(s.dungeon == null)
         .append(" (exit -> ").append(s.worldReturnX()).append(",").append(s.worldReturnY()).append(")");
        return ok;
    }

    // ---------------- A4 QUEST ITEMS ----------------

    private boolean probeQuestItemsSurviveDeath(StringBuilder d) throws Exception {
        GameState s = fresh(86, 108);
        int allItems = 0x3BF; s.party.items = allItems;
        s.party.stones = 0xFF; s.party.runes = 0xFF;        // all 8 stones / runes
        s.party.reviveAfterDeath();
        boolean ok = s.party.items == allItems && s.party.stones == 0xFF && s.party.runes == 0xFF;
        d.append("after revive: items=0x").append(Integer.toHexString(s.party.items))
         .append(" stones=0x").append(Integer.toHexString(s.party.stones))
         .append(" runes=0x").append(Integer.toHexString(s.party.runes))
         .append(" (all retained=").append(ok).append(")");
        return ok;
    }

    private boolean probeStonesNotConsumed(StringBuilder d) throws Exception {
        GameState s = fresh(86, 108);
        s.enterDungeon(dungeon("Abyss"));
        // The altar is answered with virtue 0 and stone 0, and every stone bit is set beforehand.
        // Any consumption would show as a changed mask.
        s.dungeon.level = 0; s.party.stones = 0xFF;
        int before = s.party.stones;
        AbyssAltarSession alt = new AbyssAltarSession(s);
        alt.begin();
        alt.respond(Virtue.values()[0].displayName);
        alt.respond(QuestItems.STONE_NAMES[0]);
        boolean ok = s.party.stones == before;
        d.append("used level-0 stone at an Abyss altar; stones 0x")
         .append(Integer.toHexString(before)).append(" -> 0x").append(Integer.toHexString(s.party.stones))
         .append(" (unchanged=").append(ok).append(")");
        return ok;
    }

    // ---------------- A5 ENDGAME ----------------

    private boolean probeCodexEject(StringBuilder d) throws Exception {
        GameState s = fresh(86, 108);
        s.enterDungeon(dungeon("Abyss"));
        s.dungeon.level = 7;                                // final level, no gear
        CodexSession codex = new CodexSession(s);
        codex.begin();
        boolean exited = codex.isDone() && !s.inDungeon() && s.context().isWorld();
        // m0 is taken after the eject, so the pass below tests the clock on the world map.
        long m0 = s.moves();
        s.pass();                                           // the clock must still run
        boolean clockRuns = s.moves() > m0;
        d.append("under-equipped eject -> onWorld=").append(s.context().isWorld())
         .append(" atMove=").append(m0).append(" clockStillAdvances=").append(clockRuns);
        return exited && clockRuns;
    }

    // ---------------- A6 SLOT ISOLATION ----------------

    private boolean probeSlotIsolation(StringBuilder d) throws Exception {
        // b passes 9 turns against a's 3. If slot-5 reads back a's count, slot-6 was written
        // without overwriting it.
        GameState a = fresh(10, 10); for (int i = 0; i < 3; i++) a.pass();
        GameState b = fresh(20, 20); for (int i = 0; i < 9; i++) b.pass();
        long aMoves = a.moves();
        // The slots are written in a scratch saves folder, so the player's own slot-5 and slot-6
        // stay as they were. Both are deleted after the read, whether the check passed or failed.
        Path saves = AppDirs.savesDir(), scratch = Files.createTempDirectory("u4audit");
        AppDirs.setSavesDirOverride(scratch);
        SaveGame.SaveData back;
        try {
            SaveSlots.write("slot-5", SaveGame.capture(a), "audit-A");
            SaveSlots.write("slot-6", SaveGame.capture(b), "audit-B");
            back = SaveSlots.read("slot-5");
            SaveSlots.delete("slot-5"); SaveSlots.delete("slot-6");
        } finally {
            AppDirs.setSavesDirOverride(saves);
            Files.deleteIfExists(scratch);
        }
        boolean ok = back != null && back.moves == aMoves;
        d.append("slot-5 written at moves=").append(aMoves).append(", slot-6 written after; ")
         .append("slot-5 re-read moves=").append(back == null ? "null" : back.moves)
         .append(" (isolated=").append(ok).append(")");
        return ok;
    }

    // ---------------- A7 MOVEMENT ----------------

    private boolean probeClockAlwaysAdvances(StringBuilder d) throws Exception {
        // If no walkable tile in the scan window has a blocked neighbour, the probe falls back to
        // an ordinary move and only checks clock and food.
        int[] setup = findBlockedSetup();                   // [x,y,blockedDx,blockedDy] or null
        GameState s = fresh(86, 108);
        long m0; int f0; MoveResult r; String kind;
        if (setup != null) {
            s.teleport(setup[0], setup[1]); m0 = s.moves(); f0 = s.party.food;
            r = s.attemptMove(setup[2], setup[3]);
            kind = "blocked move into " + Terrain.name(map.tileAt(setup[0] + setup[2], setup[1] + setup[3]));
        } else {
            // No blocked neighbour found: sample an ordinary move instead.
            m0 = s.moves(); f0 = s.party.food; r = s.attemptMove(0, -1);
            kind = "sampled move";
        }
        // The rule is exactly one move and some food per attempt, even when the move is refused by
        // blocked terrain.
        boolean ok = s.moves() == m0 + 1 && s.party.food < f0;
        d.append(kind).append(" result=").append(r)
         .append("; moves ").append(m0).append("->").append(s.moves())
         .append(", food ").append(f0).append("->").append(s.party.food);
        return ok;
    }

    private boolean probeSettlementEdgeExit(StringBuilder d) throws Exception {
        GameState s = fresh(86, 108);
        s.enterSettlement(settlement("Britain"));
        boolean started = !s.context().isWorld();
        for (int i = 0; i < 60 && !s.context().isWorld(); i++) s.attemptMove(-1, 0); // walk west off the edge
        boolean ok = started && s.context().isWorld();
        d.append("entered Britain, walked west off the edge -> onWorld=").append(s.context().isWorld());
        return ok;
    }

    // ---------------- A11 AUTO-COMBAT ----------------
    //
    // These probes let AutoCombat decide and apply every action with no player
    // input and require the fight to end within the turn budget.

    /** A11.1 - an ordinary orc fight on GRASS.CON must end within the budget. */
    private boolean probeAutoCombatWins(StringBuilder d) throws Exception {
        Party party = new Party();
        Creature creature = Creature.byName("orc");
        ConReader.CombatArena arena = ConReader.load(dataDir, "GRASS.CON");
        CombatState combat = new CombatState(arena, creature, party, new Random(5));
        combat.drainMessages();
        int foes = combat.monsters.size();

        // The post-increment lets turns reach BUDGET + 1 when the cap stops the loop. A fight that
        // ends on exactly the 400th auto turn leaves turns at 400, and 400 < 400 is false, so it
        // still counts as a wedge.
        int turns = 0, BUDGET = 400;   // reaching the budget counts as a wedge
        while (!combat.isOver() && turns++ < BUDGET) {
            AutoCombat.apply(combat, AutoCombat.decide(combat));
            combat.drainMessages();
        }
        boolean ok = combat.isOver() && turns < BUDGET;
        d.append("orc x").append(foes).append(" on GRASS.CON, no player input: over=")
         .append(combat.isOver()).append(" victory=").append(combat.isVictory())
         .append(" partyLost=").append(combat.isPartyLost())
         .append(" in ").append(turns).append(" auto turns (budget ").append(BUDGET).append(")");
        return ok;
    }

    /** A11.2 - nixies behind the water of SHORE.CON are unreachable; auto-combat
     *  alone must still bring the fight to an end within the budget. */
    private boolean probeAutoCombatNoSoftlock(StringBuilder d) throws Exception {
        Party party = new Party();
        Creature creature = Creature.byName("nixie");
        ConReader.CombatArena arena = ConReader.load(dataDir, "SHORE.CON");
        CombatState combat = new CombatState(arena, creature, party, new Random(42));
        combat.drainMessages();
        int foes = combat.monsters.size();

        int turns = 0, BUDGET = 400;
        List<String> trace = new ArrayList<>();
        while (!combat.isOver() && turns++ < BUDGET) {
            AutoCombat.apply(combat, AutoCombat.decide(combat));
            for (String m : combat.drainMessages())
                if (m.contains("slips away") || m.contains("flees") || m.contains("Victory")) trace.add(m);
        }
        boolean ok = combat.isOver() && turns < BUDGET;
        d.append("nixie x").append(foes).append(" on SHORE.CON (water moat), auto only: over=")
         .append(combat.isOver()).append(" in ").append(turns).append(" turns; trace: ")
         .append(trace.isEmpty() ? "(none)" : trace.get(trace.size()-1));
        return ok;
    }

    // ---------------- A9 COMBAT ESCAPE - RETREAT FROM AN UNREACHABLE FOE --------

    /**
     * A9.1 - a poisoned party at no more than 18 HP against nixies on the
     * SHORE.CON water moat. First fight: after two futile attacks the foe is
     * still there and retreating must end the fight as fled. Second fight, the
     * same setup: after up to six futile attacks the hint threshold must have been
     * reached and the fight must have ended on its own, without a retreat.
     */
    private boolean probeCombatRetreat(StringBuilder d) throws Exception {
        ConReader.CombatArena arena = ConReader.load(dataDir, "SHORE.CON");
        Creature creature = Creature.byName("nixie");

        // --- Fight 1: stuck, then retreat.
        Party party1 = new Party();
        CombatState c1 = new CombatState(arena, creature, party1, new Random(42));
        c1.drainMessages();                               // the entrance lines
        int foes = c1.monsters.size();

        party1.avatar().poison();
        // Math.min caps HP at 18 without raising an avatar that already has less.
        party1.avatar().hp = Math.min(party1.avatar().hp, 18);

        for (int i = 0; i < 2 && !c1.isOver(); i++) {     // two futile swings
            c1.playerAttack(1, 0);
            c1.drainMessages();
        }
        boolean stuckWithFoe = !c1.isOver() && !c1.monsters.isEmpty();
        int guard = 0;
        // A retreat may take more than one call to end the fight, so up to 16 attempts are
        // allowed.
        while (!c1.isOver() && guard++ < 16) {
            c1.playerRetreat();
            c1.drainMessages();
        }
        boolean retreatWorks = stuckWithFoe && c1.isOver() && c1.isFled();

        // --- Fight 2: the same state left to play out without a retreat.
        Party party2 = new Party();
        // Same arena, creature and seed as fight 1, so fight 2 starts from the same layout.
        CombatState c2 = new CombatState(arena, creature, party2, new Random(42));
        c2.drainMessages();
        party2.avatar().poison();
        party2.avatar().hp = Math.min(party2.avatar().hp, 18);
        List<String> trace = new ArrayList<>();
        for (int i = 0; i < 6 && !c2.isOver(); i++) {
            c2.playerAttack(1, 0);
            for (String m : c2.drainMessages())
                if (m.contains("slips away") || m.contains("thin air")) trace.add(m);
        }
        // Three futile turns is the hint threshold this probe requires.
        boolean promptDue = c2.futileTurns() >= 3;
        // Being over but not fled separates a natural end from a retreat.
        boolean selfResolves = c2.isOver() && !c2.isFled();

        d.append("nixie x").append(foes).append(" on SHORE.CON, party POISONED hp<=18; ")
         .append("retreat-while-stuck works=").append(retreatWorks)
         .append("; hint threshold reached=").append(promptDue)
         .append("; left alone: departure ends it=").append(selfResolves)
         .append("; trace: ").append(trace.isEmpty() ? "(none)"
             : trace.get(0) + (trace.size() > 1 ? " ... " + trace.get(trace.size() - 1) : ""));
        return retreatWorks && promptDue && selfResolves;
    }

    /**
     * A9.2 - every nixie on SHORE.CON is set to 1 HP and the party only passes.
     * The fleeing monsters must leave the field so that the fight ends in victory
     * within 12 rounds, with no retreat.
     */
    private boolean probeFledMonsterLeaves(StringBuilder d) throws Exception {
        Party party = new Party();
        Creature creature = Creature.byName("nixie");
        ConReader.CombatArena arena = ConReader.load(dataDir, "SHORE.CON");
        CombatState combat = new CombatState(arena, creature, party, new Random(7));
        combat.drainMessages();
        int foes = combat.monsters.size();
        for (CombatState.CombatMonster m : combat.monsters) m.hp = 1;

        List<String> trace = new ArrayList<>();
        int rounds = 0;
        // The post-increment leaves rounds at 13 when the cap stops the loop, so the rounds <= 12
        // test below fails. A fight that ends on the 12th pass leaves rounds at 12 and passes.
        while (!combat.isOver() && rounds++ < 12) {
            combat.playerPass();
            for (String msg : combat.drainMessages())
                if (msg.contains("flees the battle") || msg.contains("Victory")) trace.add(msg);
        }
        d.append("nixie x").append(foes).append(" all fleeing on SHORE.CON: over=")
         .append(combat.isOver()).append(" victory=").append(combat.isVictory())
         .append(" in ").append(rounds).append(" rounds; trace: ")
         .append(String.join(" | ", trace));
        return combat.isOver() && combat.isVictory() && rounds <= 12;
    }

    /**
     * A9.3 - after retreating from an adjacent orc, {@code finishCombat} must set
     * a 6-turn encounter grace. Walking away for those 6 turns must trigger no
     * encounter and leave the grace at 0; re-engagement afterwards is reported
     * but not required.
     */
    private boolean probeRetreatGrace(StringBuilder d) throws Exception {
        GameState s = fresh(86, 108);
        Monster m = s.debugSpawnAdjacent(Creature.byName("orc"));
        ConReader.CombatArena arena = ConReader.load(dataDir, "GRASS.CON");
        CombatState combat = new CombatState(arena, m.creature, s.party, new Random(3));
        combat.drainMessages();
        combat.playerRetreat();
        combat.drainMessages();
        s.finishCombat(combat, m);
        boolean graceSet = s.encounterGraceTurns == 6;

        // Step away from the monster along one axis for the whole grace window.
        int awayX = Integer.signum(s.x() - m.x);
        int awayY = awayX != 0 ? 0 : Integer.signum(s.y() - m.y);
        if (awayX == 0 && awayY == 0) awayX = 1;          // same tile: pick any direction
        int engagedDuringGrace = 0;
        for (int i = 0; i < 6; i++) {
            s.attemptMove(awayX, awayY);
            // pendingEncounter is not cleared inside this loop. Once it is set, it adds to the
            // count on every remaining step.
            if (s.pendingEncounter != null) engagedDuringGrace++;
        }
        boolean graceOver = s.encounterGraceTurns == 0;

        // After the grace, wait in place and note whether an encounter is queued again.
        int turnsToReengage = -1;
        // The loop stops on the first queued encounter. If none is queued in 6 passes,
        // turnsToReengage stays -1, which is reported but does not fail the probe.
        for (int i = 1; i <= 6 && s.pendingEncounter == null; i++) {
            s.pass();
            if (s.pendingEncounter != null) turnsToReengage = i;
        }
        boolean reengages = turnsToReengage > 0;

        d.append("fled=").append(combat.isFled()).append(" grace set=").append(graceSet)
         .append("; engagements during 6 grace steps=").append(engagedDuringGrace)
         .append("; grace expired=").append(graceOver)
         .append("; re-engaged after grace (waiting in place)=")
         .append(reengages ? "turn " + turnsToReengage : "no (monster elsewhere)");
        return combat.isFled() && graceSet && engagedDuringGrace == 0 && graceOver;
    }

    /**
     * A10.1 - retreating from a Giant Squid on SHIPSEA.CON with no reachable foe
     * must leave Valor unchanged and calm the monster; retreating from a
     * reachable orc on GRASS.CON must still cost Valor.
     */
    private boolean probeValorWaiver(StringBuilder d) throws Exception {
        // --- Unwinnable: a Giant Squid at sea.
        GameState s = fresh(86, 108);
        Monster squidM = s.debugSpawnAdjacent(Creature.byName("Giant Squid"));
        CombatState sea = new CombatState(ConReader.load(dataDir, "SHIPSEA.CON"),
                Creature.byName("Giant Squid"), s.party, new Random(11));
        sea.drainMessages();
        int valorBefore = s.party.karma[Virtue.VALOR.ordinal()];
        for (int i = 0; i < 2 && !sea.isOver(); i++) {    // two swings at open sea
            sea.playerAttack(0, -1);
            sea.drainMessages();
        }
        // Reachability is measured after the two swings, in the state where a retreat is taken.
        boolean stuck = !sea.anyReachableFoe();
        // The retreat only runs if the fight has not already ended.
        if (!sea.isOver()) sea.playerRetreat();
        sea.drainMessages();
        s.finishCombat(sea, squidM);
        int valorAfterUnwinnable = s.party.karma[Virtue.VALOR.ordinal()];
        boolean calmSet = squidM.calmTurns > 0;

        // --- Winnable control: an ordinary orc on grass, retreated from.
        GameState s2 = fresh(86, 108);
        Monster orcM = s2.debugSpawnAdjacent(Creature.byName("orc"));
        CombatState grass = new CombatState(ConReader.load(dataDir, "GRASS.CON"),
                Creature.byName("orc"), s2.party, new Random(12));
        grass.drainMessages();
        int v2Before = s2.party.karma[Virtue.VALOR.ordinal()];
        boolean orcReachable = grass.anyReachableFoe();
        grass.playerRetreat();
        grass.drainMessages();
        s2.finishCombat(grass, orcM);
        int v2After = s2.party.karma[Virtue.VALOR.ordinal()];

        d.append("unwinnable(stuck=").append(stuck).append("): Valor ").append(valorBefore)
         .append(" -> ").append(valorAfterUnwinnable).append(" (calmTurns set=").append(calmSet).append(')')
         .append("; winnable control (reachable=").append(orcReachable).append("): Valor ")
         .append(v2Before).append(" -> ").append(v2After);
        // The control case must actually cost Valor, so that an unchanged Valor in the squid fight
        // shows a waiver and not a retreat that never costs anything.
        return stuck && valorAfterUnwinnable == valorBefore && calmSet
                && orcReachable && v2After < v2Before;
    }

    /**
     * A10.2 - a Giant Squid fight on SHIPSEA.CON, attacked northward every round
     * and never retreated from, must reach a natural end within 12 rounds.
     */
    private boolean probeSquidDeparts(StringBuilder d) throws Exception {
        Party party = new Party();
        CombatState combat = new CombatState(ConReader.load(dataDir, "SHIPSEA.CON"),
                Creature.byName("Giant Squid"), party, new Random(9));
        combat.drainMessages();
        int foes = combat.monsters.size();
        boolean anyReachableAtStart = combat.anyReachableFoe();

        List<String> trace = new ArrayList<>();
        int rounds = 0;
        // Same counting as A9.2: running out of rounds leaves rounds at 13, so the test below
        // fails unless the fight ended within 12 attacks.
        while (!combat.isOver() && rounds++ < 12) {
            combat.playerAttack(0, -1);
            for (String msg : combat.drainMessages())
                if (msg.contains("strikes") || msg.contains("slips away")
                        || msg.contains("Victory") || msg.contains("thin air")) trace.add(msg);
        }
        boolean ended = combat.isOver();

        d.append("squid x").append(foes).append(" on SHIPSEA.CON (reachable at start=")
         .append(anyReachableAtStart).append("): natural end=").append(ended)
         .append(" in ").append(rounds).append(" rounds, NO retreat; trace tail: ")
         .append(trace.isEmpty() ? "(none)"
                 : trace.get(Math.max(0, trace.size() - 2)) + " | " + trace.get(trace.size() - 1));
        return ended && rounds <= 12;
    }

    // ---------------- fixtures & printing ----------------

    private GameState fresh(int x, int y) { return new GameState(map, x, y, 0L, 42L); }

    /** Find a walkable world tile (x 60..109, y 90..129) with a non-walkable
     *  neighbour. Returns {x, y, blockedDx, blockedDy}, or null if none. */
    private int[] findBlockedSetup() {
        int[][] dirs = {{0,-1},{1,0},{0,1},{-1,0}};
        // Row-major scan; the first match is returned, so the same map always yields the same
        // setup.
        for (int ty = 90; ty < 130; ty++) for (int tx = 60; tx < 110; tx++) {
            if (!Terrain.walkable(map.tileAt(tx, ty))) continue;
            for (int[] dd : dirs) {
                // Neighbours wrap on the 256x256 world. Within the scanned window they never
                // actually cross an edge.
                int nx = Math.floorMod(tx + dd[0], 256);
                int ny = Math.floorMod(ty + dd[1], 256);
                if (!Terrain.walkable(map.tileAt(nx, ny))) return new int[]{tx, ty, dd[0], dd[1]};
            }
        }
        return null;
    }

    private SettlementMap settlement(String name) throws Exception {
        Settlement st = Settlements.byName(name);
        List<Dialogue> dialogues = TlkReader.load(U4DataLocator.findFileIgnoreCase(dataDir, st.tlkFile()));
        return UltReader.load(dataDir, st, dialogues);
    }

    private DungeonState dungeon(String name) throws Exception {
        DungeonRegistry.DungeonInfo info = DungeonRegistry.byName(name);
        return new DungeonState(info, DngReader.load(dataDir, info.dngFile(), info.name()));
    }

    // ---------------- altar-room exits ----------------

    /** Check the exit for (principle {@code p}, heading {@code dir}).
     *  Returns {status, actualDest, entryInfo, flags}. */
    private String[] checkExit(int p, int dir) throws Exception {
        String expected = EXPECTED_EXIT[p][dir];
        String got = AltarExits.destination(PRINCIPLE_MASK[p], dir);
        boolean tableOk = expected.equals(got);

        // Enter the destination through the altar-room transit.
        String toLoad = got != null ? got : expected;   // fall back to the expected one if the table has none
        DungeonRegistry.DungeonInfo info = DungeonRegistry.byName(toLoad);
        DungeonState ds = new DungeonState(info, DngReader.load(dataDir, info.dngFile(), info.name()));
        GameState s = fresh(86, 108);
        s.transitAltarRoom(ds, PRINCIPLE_MASK[p]);
        boolean inDest = s.inDungeon() && s.dungeon.info.name().equals(expected);
        // Entered on level 1, inside the 8x8 grid.
        boolean validEntry = s.dungeon.level == 0
                && s.dungeon.x >= 0 && s.dungeon.x < 8
                && s.dungeon.y >= 0 && s.dungeon.y < 8;

        // validEntry is captured before this call, because canActInDungeon steps, turns and climbs
        // the party. The entry text built next therefore shows where the party ended up after
        // those attempts, not where it arrived.
        boolean acted = canActInDungeon(s);

        boolean ok = tableOk && inDest && validEntry && acted;
        String entry = "L" + (s.dungeon.level + 1) + " (" + s.dungeon.x + "," + s.dungeon.y + ") facing "
                + DungeonState.FACING_NAMES[s.dungeon.facing];
        return new String[]{ok ? "OK" : "FAIL", got == null ? "<null>" : got, entry,
                "table=" + tableOk + " inDest=" + inDest + " valid=" + validEntry + " canAct=" + acted};
    }

    /** True if the party can do something from where it arrived: step in one
     *  of the four facings, climb down, or end up out of the dungeon after a
     *  climb up. */
    private boolean canActInDungeon(GameState s) {
        for (int t = 0; t < 4; t++) {
            if (s.dungeonStep(true) == MoveResult.MOVED) return true;
            s.dungeonTurn(true);
        }
        // The order matters. Steps in all four facings are tried first, then a climb down. A climb
        // up only counts if it actually takes the party out of the dungeon; staying inside returns
        // false.
        if (s.inDungeon() && s.dungeonKlimbDown() == MoveResult.MOVED) return true;
        if (s.inDungeon()) s.dungeonKlimbUp();
        return !s.inDungeon();
    }

    private boolean probeAltarExits(StringBuilder d) throws Exception {
        int ok = 0, total = 0;
        boolean southAllHythloth = true;
        StringBuilder fails = new StringBuilder();
        for (int p = 0; p < 3; p++) for (int dir = 0; dir < 4; dir++) {
            total++;
            String[] r = checkExit(p, dir);
            if ("OK".equals(r[0])) ok++;
            else fails.append(' ').append(PRINCIPLES[p]).append('/').append(DIR_NAME[dir]);
            // This reads the expected table's South column. The live AltarExits value for South is
            // compared in checkExit through tableOk.
            if (dir == 2 && !"Hythloth".equals(EXPECTED_EXIT[p][dir])) southAllHythloth = false;
        }
        d.append(ok).append('/').append(total).append(" exits correct+valid; ")
         .append("South-always-Hythloth=").append(southAllHythloth);
        if (fails.length() > 0) d.append("; FAILED:").append(fails);
        return ok == total && southAllHythloth;
    }

    /** Flee the Truth altar room (room 15 of Deceit) in each direction and check
     *  that the resulting exit edge matches the heading and maps to the expected
     *  dungeon. */
    private String probeAltarEdgeEncoding() throws Exception {
        int[][] move = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};
        // near[dir] and move[dir] share the N, E, S, W order, so each start places the fighter
        // where the move in that direction leaves the room.
        int[][] near = {{5, 0}, {10, 5}, {5, 10}, {0, 5}};   // one step from each edge
        DungeonRegistry.DungeonInfo info = DungeonRegistry.byName("Deceit");
        DngReader.DungeonData data = DngReader.load(dataDir, info.dngFile(), info.name());
        DngReader.DngRoom room = data.rooms.get(15);
        // One {x, y} row per entry of start set 2, the shape the CombatState constructor takes for
        // party starts.
        int[][] starts = new int[room.partyStartX[2].length][2];
        for (int s = 0; s < starts.length; s++) {
            starts[s][0] = room.partyStartX[2][s];
            starts[s][1] = room.partyStartY[2][s];
        }
        int ok = 0;
        StringBuilder sb = new StringBuilder();
        for (int dir = 0; dir < 4; dir++) {
            CombatState c = new CombatState(ConReader.arenaFromRoom("room15", room.map), Creature.RAT,
                    room.creatureTiles, room.creatureX, room.creatureY, starts, new Party(), new Random(1L));
            // Mask 1 is the Truth bit, so this room is compared against row 0 of EXPECTED_EXIT
            // below.
            c.setAltarRoom(1);
            CombatState.Fighter f = c.focusFighter();
            f.x = near[dir][0];
            f.y = near[dir][1];
            c.playerMove(move[dir][0], move[dir][1]);
            int edge = c.roomExitEdge();
            String dest = AltarExits.destination(1, edge);
            // Both halves must hold. The edge the room reports must equal the heading index, and
            // that edge must map to the expected Truth destination.
            boolean good = edge == dir && EXPECTED_EXIT[0][dir].equals(dest);
            if (good) ok++;
            sb.append("    flee ").append(DIR_NAME[dir]).append(" -> roomExitEdge=").append(edge).append(" -> ")
              .append(dest).append(good ? "  OK" : "  WRONG").append('\n');
        }
        return "Edge-encoding chain via a real Truth-altar flee: " + ok + "/4\n" + sb;
    }

    private void executeAltarExit() {
        System.out.println();
        System.out.println("=== ALTAR-ROOM CROSS-DUNGEON EXITS ===");
        System.out.println();
        System.out.printf("%-8s %-6s %-11s %-11s %-7s %s%n", "ROOM", "DIR", "EXPECTED", "GOT", "RESULT", "ENTRY");
        System.out.println("-".repeat(92));
        int ok = 0;
        for (int p = 0; p < 3; p++) for (int dir = 0; dir < 4; dir++) {
            String[] r;
            try {
                r = checkExit(p, dir);
            } catch (Exception e) {
                // A thrown check still gets a row, with its message in the ENTRY column, so the
                // table stays complete.
                r = new String[]{"FAIL", "(err)", e.getMessage(), ""};
            }
            if ("OK".equals(r[0])) ok++;
            System.out.printf("%-8s %-6s %-11s %-11s %-7s %s%n", PRINCIPLES[p], DIR_NAME[dir],
                    EXPECTED_EXIT[p][dir], r[1], r[0], r[2]);
        }
        System.out.println("-".repeat(92));
        // 12 is three principles times four headings.
        System.out.println(ok == 12
                ? "ALL 12 EXITS CORRECT \u2014 South always Hythloth; every entry valid & non-stuck."
                : 12 - ok + " exit(s) WRONG \u2014 see above.");
        System.out.println();
        try {
            System.out.print(probeAltarEdgeEncoding());
        } catch (Exception e) {
            System.out.println("Edge-encoding check failed: " + e.getMessage());
        }
    }

    private void print(String heading, String verb, String allMsg, String someMsg) {
        int pass = 0;
        // results belongs to this instance, and each public entry point builds a new one. Part A
        // and Part B tables therefore never mix.
        for (Result r : results) if (r.pass) pass++;
        System.out.println();
        System.out.println("=== " + heading + " \u2014 " + pass + "/" + results.size() + " probes " + verb + " ===");
        System.out.println();
        System.out.printf("%-6s %-11s %-7s %s%n", "ID", "CLASS", "RESULT", "PROBE");
        System.out.println("-".repeat(100));
        for (Result r : results) {
            System.out.printf("%-6s %-11s %-7s %s%n", r.id, r.klass, r.pass ? "PASS" : "FAIL", r.title);
            System.out.println("        " + r.detail);
        }
        System.out.println("-".repeat(100));
        // someMsg starts with a space and is prefixed by the failure count, for example "2
        // probe(s) reproduced ...".
        System.out.println(pass == results.size() ? allMsg : results.size() - pass + someMsg);
    }

    // ---------------- B2 HORN WARD ----------------

    private boolean probeDaemonRegion(StringBuilder d) {
        // (231,216) is HUMILITY_X, HUMILITY_Y.
        GameState s = fresh(231, 216);
        boolean near = s.inHumilityDaemonRegion();
        s.teleport(100, 100);
        boolean far = s.inHumilityDaemonRegion();
        d.append("near the Shrine of Humility=").append(near).append(", at (100,100)=").append(far);
        return near && !far;
    }

    private boolean probeDaemonSpawns(StringBuilder d) {
        GameState s = fresh(231, 216);
        s.party.hornWardTurns = 0;
        for (int i = 0; i < 800; i++) s.pass();
        boolean any = !s.worldMonsters.isEmpty();
        // allMatch is true on an empty list, so the probe also requires at least one monster.
        boolean allDaemon = s.worldMonsters.stream().allMatch(m -> m.creature == Creature.DAEMON);
        d.append("800 turns unwarded at the shrine -> monsters=").append(s.worldMonsters.size())
         .append(", allDaemon=").append(allDaemon);
        return any && allDaemon;
    }

    private boolean probeHornWard(StringBuilder d) {
        GameState s = fresh(231, 216);
        s.party.items |= QuestItems.HORN;                   // give the party the horn
        for (int i = 0; i < 800; i++) {
            // The horn is sounded every turn, so the result does not depend on how long one ward
            // lasts.
            s.useItem("horn");
            s.pass();
        }
        boolean warded = s.worldMonsters.isEmpty();
        d.append("800 turns with the Horn re-sounded -> daemons spawned=").append(s.worldMonsters.size())
         .append(" (ward held=").append(warded).append(")");
        return warded;
    }

    // ---------------- B3 AMBUSH ----------------

    private boolean probeRestAmbush(StringBuilder d) {
        GameState s = fresh(231, 216);
        // The party starts at the shrine and is then moved to (86,108) before the rolls.
        s.teleport(86, 108);
        int fires = 0;
        int n = 4000;
        Monster sample = null;
        for (int i = 0; i < n; i++) {
            // The monster list and pending encounter are cleared before every roll, so each roll
            // starts from the same state.
            s.worldMonsters.clear();
            s.pendingEncounter = null;
            if (s.rollRestAmbush(8)) {
                fires++;
                if (sample == null) sample = s.pendingEncounter;
            }
        }
        double rate = (double) fires / n;
        // The bounds bracket 1/8 = 0.125; over 4000 rolls that is about 500 ambushes.
        boolean rateOk = rate > 0.06 && rate < 0.18;
        boolean queued = sample != null;
        d.append(fires).append("/").append(n).append(" rests ambushed (rate ")
         .append(String.format(Locale.ROOT, "%.3f", rate)).append("); sample encounter=")
         .append(sample == null ? "none" : sample.creature.displayName);
        return rateOk && queued;
    }

    private boolean probeInnAmbush(StringBuilder d) throws Exception {
        GameState s = fresh(86, 108);
        s.enterSettlement(settlement("Britain"));
        boolean inTown = !s.context().isWorld();
        boolean fired = false;
        int guard = 0;
        while (!fired && guard++ < 400) {
            // The pending encounter is cleared before every roll, so the Monster read after the
            // loop comes from the roll that fired.
            s.pendingEncounter = null;
            fired = s.rollRestAmbush(2);
        }
        Monster m = s.pendingEncounter;
        String arena = m == null ? "(none)" : s.combatArenaFor(m);
        // The queued encounter must resolve to a combat arena file, not to "(none)".
        boolean ok = inTown && fired && m != null && arena.endsWith(".CON");
        d.append("in-town ambush queued ").append(m == null ? "nothing" : m.creature.displayName)
         .append(" -> arena ").append(arena);
        return ok;
    }
}
