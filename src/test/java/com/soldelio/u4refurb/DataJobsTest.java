/*
 * Checks the headless jobs end to end: each test starts the launcher in a fresh JVM with the
 * prepared data folder and its own scratch working folder, then looks for exact lines in the
 * combined output. Most tests also assert exit code 0 and pass the output as the failure message.
 */
package com.soldelio.u4refurb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The headless jobs that read the data folder, run on the stand-in data. */
class DataJobsTest {

    @TempDir Path tmp;

    /**
     * Prepends --data, so every job here reads the shared prepared data folder.
     */
    Launch.Result run(String... args) throws Exception {
        return Launch.runOnData(tmp, args);
    }

    @Test
    void walkMovesThroughTheTurnEngine() throws Exception {
        // E*3 repeats east three times, so the steps are numbered 1..5; the test expects move 3 at
        // (89,108) and P, the fifth step, at (89,107) after the N step.
        Launch.Result r = run("--walk", "E*3,N,P");
        assertEquals(0, r.code(), r.out());
        assertTrue(r.out().contains("move    3  E   -> (89,108)"), r.out());
        assertTrue(r.out().contains("move    5  P   -> (89,107)"), r.out());
    }

    @Test
    void aHorseLeftInATownWaitsAtItsGate() throws Exception {
        // Carries a horse into a town and then walks out; the expected line is the party boarding
        // the horse again at (82,106) on the world map.
        Launch.Result r = run("--new-game", "--give", "horse", "--walk", "B,@82-106,EN,X,@0-15,W,B");
        assertTrue(r.out().contains("Leaving Britain."), r.out());
        assertTrue(r.out().contains("move    6  B   -> (82,106) Britannia           hp=200 MOVED         Board horse!"), r.out());
    }

    @Test
    void talkScriptRecruitsAndGives() throws Exception {
        // Lines starting with @ pick the settlement and the person to speak to; the other lines
        // are words typed to them in order.
        String s = Launch.script(tmp, "@settlement Britain\n@npc Iolo\njoin\n@npc Begley\njrhvelturus\ngive\nbye\n");
        Launch.Result r = run("--talk-script", s);
        assertEquals(0, r.code(), r.out());
        assertTrue(r.out().contains("I am honored to join thee!"), r.out());
        assertTrue(r.out().contains("ROSTER (2)"), r.out());
        assertTrue(r.out().contains("1gp given, 199gp left"), r.out());
        // the developer window's trigger word, typed to a townsperson
        assertTrue(r.out().contains("says: " + com.soldelio.u4refurb.dev.DevBridge.EASTER_EGG), r.out());
    }

    @Test
    void dumpJournalPrintsWhatTalkCaptured() throws Exception {
        // The first run leaves the journal in the scratch folder; the second run is started
        // without --data and reads the journal from that same folder.
        run("--talk-script", Launch.script(tmp, "@settlement Britain\n@npc Iolo\njob\nbye\n"));
        Launch.Result r = Launch.run(tmp, "--dump-journal");
        assertEquals(0, r.code(), r.out());
        assertTrue(r.out().contains("Britain - Iolo (job): I wander and fight for the virtues."), r.out());
    }

    @Test
    void shopScriptBuysFood() throws Exception {
        String s = Launch.script(tmp, "@settlement Britain\n@shop food\n2\n0\n");
        Launch.Result r = run("--shop-script", s);
        assertEquals(0, r.code(), r.out());
        assertTrue(r.out().contains("[gold=150 food=350"), r.out());
    }

    @Test
    void shopsRefuseAnOrderWhoseCostPassesTheIntRange() throws Exception {
        // Each order asks for so many units that the total cost cannot fit in an int; the shop
        // must answer with its "only afford" refusal.
        for (String order : new String[] {"@shop weapons\nb\na\n2000000000\nq\n", "@shop food\n1000000000\n0\n",
                "@shop tavern\nf\n500000000\nq\n"}) {
            Launch.Result r = run("--new-game", "--shop-script", Launch.script(tmp, "@settlement Britain\n" + order));
            assertTrue(r.out().contains("only afford"), r.out());
            // Gold of 9999 or food of 0 would mean an order went through because of an overflowed
            // cost.
            assertTrue(!r.out().contains("gold=9999") && !r.out().contains("food=0"), r.out());
        }
    }

    @Test
    void dngMapDrawsEveryLevel() throws Exception {
        Launch.Result r = run("--dng-map", "Deceit");
        assertEquals(0, r.code(), r.out());
        assertTrue(r.out().contains("--- Level 8 ---"), r.out());
    }

    @Test
    void createScriptCastsTheCardsAndSaves() throws Exception {
        Launch.Result r = run("--create-script", "abababa", "--new-game");
        assertEquals(0, r.code(), r.out());
        assertTrue(r.out().contains("THE CARDS NAME THEE: Druid"), r.out());
        assertTrue(r.out().contains("New quest saved:"), r.out());
    }

    @Test
    void softlockAuditPassesEveryProbeAndLeavesThePlayersSlots() throws Exception {
        // Earlier runs create a save and name slot 5, so the audit has to leave the player's own
        // slot unchanged.
        run("--walk", "E");
        Launch.run(tmp, "--save-slot", "5:mine");
        Launch.Result r = run("--softlock-audit");
        assertTrue(r.out().contains("ALL CLASSES RECOVERABLE"), r.out());
        assertTrue(Launch.run(tmp, "--list-slots").out().contains("Slot 5       \"mine\""), r.out());
    }

    @Test
    void edgeTestProvesEveryMechanic() throws Exception {
        Launch.Result r = run("--edge-test");
        assertTrue(r.out().contains("ALL PART B MECHANICS PROVEN."), r.out());
    }
}
