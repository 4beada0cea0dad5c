/*
 * Checks both builds: a production copy of the classes with the cheat menu removed must refuse the
 * developer flags but keep running, and in the normal build the menu reached through DevBridge
 * must change real combat.
 */
package com.soldelio.u4refurb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.Input;
import com.soldelio.u4refurb.data.ConReader;
import com.soldelio.u4refurb.dev.DevBridge;
import com.soldelio.u4refurb.dev.DevMenu;
import com.soldelio.u4refurb.map.WorldMap;
import com.soldelio.u4refurb.world.AutoCombat;
import com.soldelio.u4refurb.world.CombatState;
import com.soldelio.u4refurb.world.Creature;
import com.soldelio.u4refurb.world.GameState;

import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DevBuildTest {

    @TempDir Path tmp;

    @Test
    void productionBuildStripsCheatFlagsWithTheirValuesAndRunsTheRest() throws Exception {
        // Each refused flag is followed by its value ("f", "97 src.png", "g"), and --lb-script has
        // none; the test expects those values to be consumed with their flags, so --paths still
        // runs and the exit code is 0.
        Launch.Result r = Launch.runProduction(tmp, "--combat-script", "f", "--import-tile", "97", "src.png",
                "--lb-script", "--party-script", "g", "--paths");
        assertEquals(0, r.code(), r.out());
        // The refusal is one line listing the flags in the order they were given.
        assertTrue(r.out().contains("REFUSED - developer build only: --combat-script --import-tile --lb-script --party-script\n"), r.out());
        assertTrue(r.out().contains("[paths] build variant : PRODUCTION"), r.out());
    }

    @Test
    void cheatToggleReachesCombatThroughDevBridge() throws Exception {
        GameState state = new GameState(WorldMap.load(Launch.data().resolve("WORLD.MAP")), 86, 108, 0L, 42L);
        DevMenu menu = DevBridge.menu();
        menu.attach(state, new DevMenu.Host() {
            public String enterDungeon(String name, int level) { return ""; }
            public String forceEncounter(String name) { return ""; }
            public String revealMap() { return ""; }
            public boolean abandonCombat() { return false; }
        });
        menu.open();
        // Row 0 of the Cheats tab is the no-damage toggle; DOWN then selects row 1.
        menu.key(Input.Keys.ENTER);                          // no party damage
        menu.key(Input.Keys.DOWN);
        menu.key(Input.Keys.ENTER);                          // instant kills
        assertTrue(menu.drainMessages().contains("[dev] Instant kills: ON"));
        // A fixed seed makes the fight the same on every run.
        CombatState combat = new CombatState(ConReader.load(Launch.data(), "GRASS.CON"), Creature.BALRON,
                state.party, new Random(1));
        // Monsters are keyed by identity, so each one's starting hp is recorded even if two
        // compare equal.
        java.util.Map<CombatState.CombatMonster, Integer> full = new java.util.IdentityHashMap<>();
        for (CombatState.CombatMonster m : combat.monsters) full.put(m, m.hp);
        for (int turn = 0; turn < 200 && !combat.isOver(); turn++) {
            AutoCombat.apply(combat, AutoCombat.decide(combat));
            // every hit kills: no monster is ever left wounded
            for (CombatState.CombatMonster m : combat.monsters) assertEquals(full.get(m), m.hp);
        }
        assertTrue(combat.isVictory());
        // The no-damage toggle keeps the Avatar at full hp through the whole fight.
        assertEquals(state.party.avatar().maxHp(), state.party.avatar().hp);
        // The row is still 1, so ENTER turns instant kills off again; the test expects DevBridge
        // to report the same menu's flag.
        menu.key(Input.Keys.ENTER);
        assertFalse(DevBridge.instantKills());
    }
}
