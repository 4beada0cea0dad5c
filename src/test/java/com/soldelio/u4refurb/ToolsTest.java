package com.soldelio.u4refurb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ToolsTest {

    @TempDir Path tmp;

    @Test
    void pathsNamesTheVariantAndFolders() throws Exception {
        Launch.Result r = Launch.run(tmp, "--paths");
        assertEquals(0, r.code(), r.out());
        assertTrue(r.out().contains("[paths] build variant : "), r.out());
        assertTrue(r.out().contains("JRH Avatar v"), r.out());
    }

    @Test
    void tilesPngAndTileTxtDrawShapesEga() throws Exception {
        Path data = Launch.smallData(tmp.resolve("data"));
        Launch.Result r = Launch.run(tmp, "--data", data.toString(), "--tiles-png", "tiles.png", "--tile-txt", "17");
        assertEquals(0, r.code(), r.out());
        BufferedImage img = ImageIO.read(tmp.resolve("tiles.png").toFile());
        assertEquals(1024, img.getWidth());
        // tile 17 (row 1, col 1) is palette 1, EGA blue
        assertEquals(0x0000AA, img.getRGB(64 + 5, 64 + 5) & 0xFFFFFF);
        assertTrue(r.out().contains("1111111111111111\n".repeat(16)), r.out());
    }

    @Test
    void mapPngPaintsEachTileItsColour() throws Exception {
        Path data = Launch.smallData(tmp.resolve("data"));
        Launch.Result r = Launch.run(tmp, "--data", data.toString(), "--map-png", "map.png");
        assertEquals(0, r.code(), r.out());
        BufferedImage img = ImageIO.read(tmp.resolve("map.png").toFile());
        assertEquals(1024, img.getWidth());
        assertEquals(0x143855, img.getRGB(0, 0) & 0xFFFFFF);
        assertEquals(0x4b7410, img.getRGB(1000, 1000) & 0xFFFFFF);
    }
}
