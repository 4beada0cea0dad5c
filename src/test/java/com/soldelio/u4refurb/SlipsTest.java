/*
 * Each test pins down one behaviour that went wrong before, running the launcher the way a user
 * would and checking its output lines. Window runs use the virtual display, and the others are
 * headless.
 */
package com.soldelio.u4refurb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Slips that gave wrong results in running jobs, each run as a user runs it. */
class SlipsTest {

    @TempDir Path tmp;

    String run(String... args) throws Exception { return Launch.okOnData(tmp, args); }

    String script(String text) throws Exception { return Launch.script(tmp, text); }

    @Test
    void giveGrantsABareSextant() throws Exception {
        // The guild script answers n, so the expected gold=205 and sextant=true come only from
        // --give.
        String out = run("--give", "gold=5,sextant", "--shop-script", script("@settlement Vesper\n@shop guild\nn\n"));
        assertTrue(out.contains("gold=205") && out.contains("sextant=true"), out);
    }

    @Test
    void balanceKeepsCreatureNamesHoldingAnX() throws Exception {
        // A creature name containing the letter x must come through the name:count argument
        // intact.
        String out = run("--balance", "nixie:2");
        assertTrue(out.contains("Balance vs Nixie") && out.contains("2 fights"), out);
    }

    @Test
    void windsBlowFromTheDirectionCast() throws Exception {
        String out = run("--magic-script", script("give 5\nmix w ae 1\ncast w e\n"));
        assertTrue(out.contains("Wind now blows from the East."), out);
    }

    @Test
    void reagentSiteGivesOneFindPerWindow() throws Exception {
        // Both SE steps are PASSED and stay at (182,54); the first search finds a reagent and the
        // second finds nothing.
        String out = run("--new-game", "--start-x", "182", "--start-y", "54", "--walk", "SE,SE");
        assertTrue(out.contains("move    1  SE  -> (182,54) Britannia           hp=200 PASSED        Searching... You find Mandrake Root!"), out);
        assertTrue(out.contains("move    2  SE  -> (182,54) Britannia           hp=200 PASSED        Searching... Nothing Here!"), out);
    }

    @Test
    void newGameCountsForTheFirstStartOnly() throws Exception {
        // F5 quicksaves and F9 loads in the same run; the test expects both messages.
        Launch.Result r = Launch.runWindow(tmp, "--data", Launch.data().toString(), "--new-game",
                "--press", "F5;F9", "--screenshot", tmp.resolve("shot.png").toString());
        assertEquals(0, r.code(), r.out());
        assertTrue(r.out().contains("Saved slot 'quicksave'"), r.out());
        assertTrue(r.out().contains("Loaded slot 'quicksave'"), r.out());
    }

    @Test
    void readyReachesAMemberAddedByJoin() throws Exception {
        // Index 1 is the member added by --join, so --ready must run after the join.
        String out = run("--join", "Iolo", "--ready", "0=sword,1=magic_axe", "--walk", "P");
        assertTrue(out.contains("--ready 1 Iolo the Bard -> Magic Axe"), out);
    }

    @Test
    void dungeonKeepsEToItselfAndQuitWithoutSavingSavesNothing() throws Exception {
        // Starts in a dungeon at level 3 and presses E, then Q twice; E must stay a dungeon
        // command and leave the party at cell 1,1.
        Launch.Result r = Launch.runWindow(tmp, "--data", Launch.data().toString(), "--new-game",
                "--dungeon", "Deceit", "--level", "3", "--press", "E;Q;Q");
        assertEquals(0, r.code(), r.out());
        assertTrue(r.out().contains("after E: DUNGEON Deceit level=3 cell=1,1"), r.out());
        assertTrue(r.out().contains("after Q: DUNGEON"), r.out());
        // Quitting this way must neither autosave nor save a slot.
        assertTrue(!r.out().contains("Autosaved on exit") && !r.out().contains("Saved slot"), r.out());
    }

    @Test
    void usageShowsWhatTheParsersRead() throws Exception {
        Launch.Result r = Launch.run(tmp, "--no-such-flag");
        // An unknown flag exits with code 2 and prints the usage text.
        assertEquals(2, r.code());
        assertTrue(r.out().contains("--press \"K;D;UP\""), r.out());
        assertTrue(r.out().contains("--talk-script <file>") && !r.out().contains("< file>"), r.out());
        // Each listed flag must start its own usage line, indented by two spaces and followed by a
        // space.
        for (String flag : new String[] {"--dng-map", "--reset-data", "--reset-all", "--derive-art"})
            assertTrue(r.out().contains("\n  " + flag + " "), flag + "\n" + r.out());
    }
}
