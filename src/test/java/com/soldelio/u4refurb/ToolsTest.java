/*
 * Runs the program's command-line tools through Launch in a fresh temporary folder and checks
 * their exit code, printed output and the files they write. The picture tests decode the same data
 * with ShapesEga, WorldMap and TileColors and compare single pixels with the written PNGs, so a
 * change to tile layout or scaling must keep those coordinates in step. The slot tests first walk
 * once so there is a save to copy, then chain several runs that share one folder.
 */
package com.soldelio.u4refurb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldelio.u4refurb.gfx.EgaPalette;
import com.soldelio.u4refurb.gfx.ShapesEga;
import com.soldelio.u4refurb.map.WorldMap;
import com.soldelio.u4refurb.render.TileColors;
import com.soldelio.u4refurb.tools.TilesPngExporter;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ToolsTest {

    /**
     * JUnit gives each test its own empty folder, and every Launch call in a test is given this
     * one, so runs within a test see each other's saves and config while tests stay apart.
     */
    @TempDir Path tmp;

    @Test
    void pathsNamesTheVariantAndFolders() throws Exception {
        Launch.Result r = Launch.run(tmp, "--paths");
        // The output is passed as the failure message so a failed run shows what the tool printed.
        assertEquals(0, r.code(), r.out());
        assertTrue(r.out().contains("[paths] build variant : "), r.out());
        assertTrue(r.out().contains("JRH Avatar v"), r.out());
    }

    @Test
    void tilesPngAndTileTxtDrawShapesEga() throws Exception {
        Path data = Launch.data();
        Launch.Result r = Launch.run(tmp, "--data", data.toString(), "--tiles-png", "tiles.png", "--tile-txt", "30");
        assertEquals(0, r.code(), r.out());
        int[][] tiles = ShapesEga.decode(data.resolve("SHAPES.EGA"));
        BufferedImage img = ImageIO.read(tmp.resolve("tiles.png").toFile());
        // 1024 is 16 tiles per row at 64 pixels each, that is 16 source pixels scaled 4 times;
        // tile 30 is 1 * 16 + 14, so row 1, column 14, and the +2 on each axis samples the middle
        // of a 4x4 block rather than its edge. The mask drops the alpha byte that getRGB returns.
        assertEquals(1024, img.getWidth());
        // tile 30 sits in row 1, column 14; its pixel (7,6) is 4x4 screen pixels
        assertEquals(EgaPalette.RGB[tiles[30][6 * 16 + 7]], img.getRGB(14 * 64 + 7 * 4 + 2, 64 + 6 * 4 + 2) & 0xFFFFFF);
        // The ASCII dump from --tile-txt 30 must appear word for word in the output, and the next
        // line checks it has one text line per pixel row of the 16x16 tile.
        assertTrue(r.out().contains(TilesPngExporter.toAscii(tiles[30])), r.out());
        assertEquals(16, TilesPngExporter.toAscii(tiles[30]).split("\n").length);
    }

    @Test
    void mapPngPaintsEachTileItsColour() throws Exception {
        Path data = Launch.data();
        Launch.Result r = Launch.run(tmp, "--data", data.toString(), "--map-png", "map.png");
        assertEquals(0, r.code(), r.out());
        WorldMap map = WorldMap.load(data.resolve("WORLD.MAP"));
        BufferedImage img = ImageIO.read(tmp.resolve("map.png").toFile());
        // 1024 is 256 map cells at 4 pixels each; one sample sits at offset +1 inside its block
        // and the other at the block's corner, so both the inside and the edge of a cell must be
        // painted.
        assertEquals(1024, img.getWidth());
        assertEquals(TileColors.rgb(map.tileAt(86, 107)), img.getRGB(86 * 4 + 1, 107 * 4 + 1) & 0xFFFFFF);
        assertEquals(TileColors.rgb(map.tileAt(127, 78)), img.getRGB(127 * 4, 78 * 4) & 0xFFFFFF);
    }

    @Test
    void dollReportFindsAnAnchorForEveryReachableLook() throws Exception {
        Launch.Result r = Launch.run(tmp, "--dolls");
        assertEquals(0, r.code(), r.out());
        // The whole line is matched, so any change in how many anchors the report finds breaks
        // this test, not only a class-illegal one.
        assertTrue(r.out().contains("anchors on reachable cells: 29   on class-illegal cells: 0"), r.out());
    }

    @Test
    void slotToolsCopyTheSaveThroughASlot() throws Exception {
        // The walk leaves a save that --save-slot copies into slot 3 under the label mine;
        // --load-slot then finds the slot by that label and copies it back to save.json.
        Launch.runOnData(tmp, "--walk", "E");
        assertTrue(Launch.run(tmp, "--save-slot", "3:mine").out().contains("wrote slot-3 (\"mine\")"));
        assertTrue(Launch.run(tmp, "--list-slots").out().contains("most recent: slot-3"));
        Launch.Result r = Launch.run(tmp, "--load-slot", "mine");
        assertTrue(r.out().contains("[load-slot] loaded slot-3 -> save.json."), r.out());
    }

    @Test
    void aRenamedSlotThatCannotBeWrittenKeepsItsSave() throws Exception {
        Launch.runOnData(tmp, "--walk", "E");
        Launch.run(tmp, "--save-slot", "3:mine");
        Path saved;
        // The slot file is found by walking the folder because the test does not know which
        // subfolder the program keeps slots in.
        try (var files = Files.walk(tmp)) {
            saved = files.filter(f -> f.endsWith("slot-3 mine.json")).findFirst().orElseThrow();
        }
        // a folder where the new name's temporary file goes makes the write fail
        Files.createDirectory(saved.resolveSibling("slot-3 other.json.tmp"));
        assertTrue(Launch.run(tmp, "--save-slot", "3:other").out().contains("Slot tool failed"));
        // After the failure the listing must still show slot 3 with its old label, which holds
        // only if the earlier file survives the failed write.
        assertTrue(Launch.run(tmp, "--list-slots").out().contains("Slot 3       \"mine\""));
    }

    @Test
    void resetAllForgetsConfigAndSaves() throws Exception {
        Launch.runOnData(tmp, "--walk", "E");
        Launch.Result r = Launch.run(tmp, "--reset-all");
        assertEquals(0, r.code(), r.out());
        // The listing is run after the reset, so the walk's save must be gone for it to report no
        // recent slot.
        assertTrue(Launch.run(tmp, "--list-slots").out().contains("most recent: (none)"), r.out());
    }

    @Test
    void onboardTestFindsAndUnpacksTheArchive() throws Exception {
        // Imitates a downloads folder holding both a zip of the data files and a loose copy of
        // them, which the onboarding check is then pointed at.
        Path sim = Files.createDirectories(tmp.resolve("Downloads"));
        try (var zip = new java.util.zip.ZipOutputStream(Files.newOutputStream(sim.resolve("ultima4.zip")));
             var files = Files.list(Launch.data())) {
            // The cast lets a for-each loop walk the Stream, and the try block closes both the
            // listing and the zip.
            for (Path f : (Iterable<Path>) files::iterator) {
                zip.putNextEntry(new java.util.zip.ZipEntry(f.getFileName().toString()));
                zip.write(Files.readAllBytes(f));
                // Files.createDirectories does nothing when the folder already exists, so calling
                // it on every file is harmless.
                Files.copy(f, Files.createDirectories(sim.resolve("loose")).resolve(f.getFileName()));
            }
        }
        Launch.Result r = Launch.run(tmp, "--onboard-test", sim.toString());
        assertTrue(r.out().contains("ALL ONBOARDING CHECKS PASS"), r.out());
    }

    @Test
    void modernPngFallsBackToTheEgaArt() throws Exception {
        Launch.Result r = Launch.runOnData(tmp, "--modern-png", "modern.png");
        assertEquals(0, r.code(), r.out());
        // The only check is the 1024 width, which the EGA tile sheet also has.
        assertEquals(1024, ImageIO.read(tmp.resolve("modern.png").toFile()).getWidth());
    }
}
