/*
 * Runs each developer-build job once through the launcher on the prepared data in a scratch folder
 * and checks a key line of its output or a file it wrote. run fails the test on any non-zero exit.
 */
package com.soldelio.u4refurb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The developer build's headless jobs, each run once through the launcher on the stand-in data. */
class DevJobsTest {

    @TempDir Path tmp;

    /**
     * Fails with the exit code and output when the job does not exit with 0.
     */
    String run(String... args) throws Exception { return Launch.okOnData(tmp, args); }

    /**
     * Every call writes script.txt, so a new script replaces the previous one.
     */
    String script(String text) throws Exception { return Launch.script(tmp, text); }

    /**
     * Creates the modern tile folder under the scratch folder if it is missing and returns it, so
     * tests can place input tiles and find output tiles there.
     */
    Path modern() throws Exception {
        return Files.createDirectories(tmp.resolve("assets/tilesets/modern"));
    }

    @Test
    void combatScriptFightsTurnByTurn() throws Exception {
        // The script names a creature and an arena, then repeats the same two turn commands twelve
        // times.
        String out = run("--combat-script", script("@monster rat\n@arena GRASS.CON\n" + "N\nAN\n".repeat(12)));
        assertTrue(out.contains("(Avatar's turn)"), out);
        assertTrue(out.contains("=== result: "), out);
    }

    @Test
    void balanceCountsWins() throws Exception {
        String out = run("--balance", "orc:3");
        assertTrue(out.contains("Balance vs Orc") && out.contains("3 fights"), out);
    }

    @Test
    void magicScriptMixesAndCasts() throws Exception {
        String out = run("--magic-script", script("give 5\nmix a bc 2\ncast a\nstatus\n"));
        assertTrue(out.contains("(granted 5 of every reagent)"), out);
        assertTrue(out.contains("Success! (2x Awaken)") && out.contains("mp=16/20"), out);
    }

    @Test
    void meditateAtTheShrine() throws Exception {
        // --give supplies the rune the shrine job needs before meditating.
        String out = run("--shrine", "honesty", "--give", "rune=honesty", "--meditate", "honesty:3:ahm");
        assertTrue(out.contains("Meditate on Honesty, step 3."), out);
    }

    @Test
    void hawkwindCounselsEveryVirtue() throws Exception {
        String out = run("--hawkwind");
        assertTrue(out.contains("Thou hast made some steps in Humility."), out);
    }

    @Test
    void lordBritishLevelsUpAndHeals() throws Exception {
        String out = run("--lb-script", "--give", "xp=900");
        assertTrue(out.contains("all wounds are mended"), out);
    }

    @Test
    void altarScriptOpensTheAbyssAltar() throws Exception {
        String out = run("--abyss-ready", "--altar-script", script("@abyss 1\nhonesty\nblue\n"));
        assertTrue(out.contains("(the altar is now a ladder down - token 0x20 confirmed)"), out);
    }

    @Test
    void codexScriptWinsAndLeavesTheSave() throws Exception {
        String out = run("--abyss-ready", "--new-game", "--codex-script", script(
                "veramocor\nhonesty\ncompassion\nvalor\njustice\nsacrifice\nhonor\nspirituality\nhumility\n"
                + "truth\nlove\ncourage\ninfinity\n"));
        assertTrue(out.contains("=== result: THE QUEST IS COMPLETE ==="), out);
    }

    @Test
    void altarExitTestListsTwelveExits() throws Exception {
        String out = run("--altar-exit-test");
        assertTrue(out.contains("ALL 12 EXITS CORRECT"), out);
    }

    @Test
    void importTileWritesTheModernTile() throws Exception {
        // A blank 40x40 source image is enough, because the test only checks the size of the tile
        // that gets written.
        ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", tmp.resolve("src.png").toFile());
        run("--import-tile", "97", "src.png");
        // Tile 97 is written as tile_097.png, and the test expects it to be 128 pixels wide
        // whatever the source size.
        assertEquals(128, ImageIO.read(modern().resolve("tile_097.png").toFile()).getWidth());
    }

    @Test
    void deriveArtMakesTheGateOverlays() throws Exception {
        // An empty 128x128 tile 67 is the input; the job is expected to write tile 64 from it.
        ImageIO.write(new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB), "png", modern().resolve("tile_067.png").toFile());
        String out = run("--derive-art");
        assertTrue(Files.exists(modern().resolve("tile_064.png")), out);
    }

    @Test
    void genSignTilesDrawsTheAlphabet() throws Exception {
        Files.createDirectories(tmp.resolve("assets/fonts"));
        // Copies the font from the checkout into the scratch folder's assets before the job runs.
        Files.copy(Path.of("assets/fonts/UnifrakturMaguntia.ttf"), tmp.resolve("assets/fonts/UnifrakturMaguntia.ttf"));
        run("--gen-sign-tiles");
        assertTrue(Files.exists(modern().resolve("tile_096.png")) && Files.exists(modern().resolve("tile_121.png")));
    }
}
