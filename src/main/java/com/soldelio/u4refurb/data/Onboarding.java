package com.soldelio.u4refurb.data;

import com.soldelio.u4refurb.gfx.ShapesEga;
import com.soldelio.u4refurb.map.WorldMap;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * First-run onboarding support: locates the Ultima IV data source (an existing data
 * folder, or the freeware {@code ultima4.zip}), verifies it is really a complete Ultima IV
 * data set, and extracts it to its permanent home.
 */
public final class Onboarding {

    /** Freeware download of the Ultima IV data. */
    public static final String URL_FREEWARE_ZIP = "http://ultima.freeware-mirror.example/ultima4.zip";
    /** XU4 homepage. */
    public static final String URL_XU4_HOME = "https://xu4.sourceforge.net/";
    /** Web search we point the player to when they need to find the freeware download themselves. */
    public static final String URL_WEB_SEARCH = "https://www.google.com/search?q=Ultima+IV+freeware+download";

    private Onboarding() {
    }

    /** A data source found by {@link #detect}: exactly one of the two fields is non-null. */
    public record Detection(Path dataDir, Path archive) {
    }

    /**
     * Looks for Ultima IV already on hand: a real data folder found by the auto-scan first,
     * then a {@code ultima4*.zip}/{@code u4*.zip} in Downloads or the working directory.
     */
    public static Detection detect(Path workingDir) {
        // A found data dir is only usable if it is somewhere permanent.
        Path dir = U4DataLocator.scan(workingDir);
        if (dir != null && isForbiddenDataLocation(dir)) {
            dir = null;
        }
        if (dir != null) {
            return new Detection(dir, null);
        }
        List<Path> archiveSpots = new ArrayList<>();
        String home = System.getProperty("user.home", "");
        if (!home.isEmpty()) {
            archiveSpots.add(Path.of(home, "Downloads"));
        }
        archiveSpots.add(workingDir);
        for (Path spot : archiveSpots) {
            Path zip = findArchive(spot);
            if (zip != null) {
                return new Detection(null, zip);
            }
        }
        return null;
    }

    /**
     * Finds the first {@code ultima4*.zip} / {@code u4*.zip} in {@code dir} (by sorted path)
     * that actually contains the Ultima IV data signature.
     */
    public static Path findArchive(Path dir) {
        if (dir == null || !Files.isDirectory(dir)) {
            return null;
        }
        try (Stream<Path> stream = Files.list(dir)) {
            return stream
                    .filter(Files::isRegularFile)
                    .filter(p -> {
                        String n = p.getFileName().toString().toLowerCase(Locale.ROOT);
                        return n.endsWith(".zip")
                                && (n.startsWith("ultima4") || n.startsWith("u4"));
                    })
                    .sorted()
                    .filter(Onboarding::archiveHasSignature)
                    .findFirst()
                    .orElse(null);
        } catch (IOException e) {
            return null;
        }
    }

    /** Whether the zip's entry list contains the Ultima IV data signature (WORLD.MAP + SHAPES.EGA). */
    public static boolean archiveHasSignature(Path zip) {
        boolean world = false;
        boolean shapes = false;
        try (ZipFile zf = new ZipFile(zip.toFile())) {
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements() && !(world && shapes)) {
                String name = entryFileName(entries.nextElement());
                if (name.equals("world.map")) {
                    world = true;
                }
                if (name.equals("shapes.ega")) {
                    shapes = true;
                }
            }
        } catch (IOException e) {
            return false;
        }
        return world && shapes;
    }

    /**
     * Extracts {@code zip} into {@code destDir} (created if missing). The archive must carry
     * the data signature (a wrong download is refused), and entry paths are checked against
     * the destination (zip-slip) while extracting.
     *
     * @return the directory (under {@code destDir}) where the data files ended up.
     * @throws IOException if the archive is the wrong game, a path escapes the destination,
     *                     or extraction fails
     */
    public static Path extractArchive(Path zip, Path destDir) throws IOException {
        if (!archiveHasSignature(zip)) {
            throw new IOException("That archive does not contain WORLD.MAP + SHAPES.EGA"
                    + " - it does not look like the Ultima IV data (" + zip.getFileName() + ")");
        }
        // The zip-slip check below compares resolved entry paths against the real destination path.
        Files.createDirectories(destDir);
        Path destReal = destDir.toRealPath();
        try (ZipFile zf = new ZipFile(zip.toFile())) {
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                Path target = destReal.resolve(entry.getName()).normalize();
                if (!target.startsWith(destReal)) {
                    throw new IOException("Archive entry escapes the destination (refused): "
                            + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    try (InputStream in = zf.getInputStream(entry)) {
                        Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
        // The data files may sit in nested folders; walk down to find them.
        Path dataDir = findDataDirWithin(destDir, 4);
        if (dataDir == null) {
            throw new IOException("Extraction finished but WORLD.MAP + SHAPES.EGA were not"
                    + " found under " + destDir + " - the archive layout is unexpected.");
        }
        return dataDir;
    }

    /** Finds a directory that itself satisfies {@link U4DataLocator#isU4DataDir}, within {@code maxDepth}. */
    public static Path findDataDirWithin(Path root, int maxDepth) {
        if (!Files.isDirectory(root)) {
            return null;
        }
        AtomicReference<Path> found = new AtomicReference<>();
        try {
            Files.walkFileTree(root, Set.of(), maxDepth, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                    if (U4DataLocator.isU4DataDir(dir)) {
                        found.set(dir);
                        return FileVisitResult.TERMINATE;
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc) {
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException ignored) {
            // best effort
        }
        return found.get();
    }

    /**
     * The permanent home suggested for extracted data. A packaged app puts the data per-user
     * under {@code APPDATA} (or the user home when that is unset); otherwise it is the
     * {@code U4Data} folder in the working directory.
     */
    public static Path suggestedDataHome() {
        if (!AppDirs.packaged()) {
            return Path.of("U4Data").toAbsolutePath().normalize();
        }
        String appData = System.getenv("APPDATA");
        if (appData == null || appData.isBlank()) {
            appData = System.getProperty("user.home", ".");
        }
        return Path.of(appData, AppDirs.APP_FOLDER_RELEASE, "U4Data");
    }

    /** The data files that must be present for play, besides WORLD.MAP and SHAPES.EGA. */
    static final String[] REQUIRED_FILES = {
            "BRICK.CON", "BRIDGE.CON", "BRUSH.CON", "FOREST.CON", "GRASS.CON",
            "HILL.CON", "MARSH.CON", "SHORE.CON",
            "SHIPSEA.CON", "SHIPSHIP.CON", "SHIPSHOR.CON",
            "DNG0.CON", "DNG1.CON", "DNG2.CON", "DNG3.CON", "DNG4.CON", "DNG5.CON", "DNG6.CON",
            "ABYSS.DNG", "COVETOUS.DNG", "DECEIT.DNG", "DESPISE.DNG", "DESTARD.DNG",
            "HYTHLOTH.DNG", "SHAME.DNG", "WRONG.DNG",
            "BRITAIN.ULT", "COVE.ULT", "DEN.ULT", "EMPATH.ULT", "JHELOM.ULT",
            "LCB_1.ULT", "LCB_2.ULT", "LYCAEUM.ULT", "MAGINCIA.ULT", "MINOC.ULT",
            "MOONGLOW.ULT", "PAWS.ULT", "SERPENT.ULT", "SKARA.ULT", "TRINSIC.ULT",
            "VESPER.ULT", "YEW.ULT",
            "BRITAIN.TLK", "COVE.TLK", "DEN.TLK", "EMPATH.TLK", "JHELOM.TLK", "LCB.TLK",
            "LYCAEUM.TLK", "MAGINCIA.TLK", "MINOC.TLK", "MOONGLOW.TLK", "PAWS.TLK",
            "SERPENT.TLK", "SKARA.TLK", "TRINSIC.TLK", "VESPER.TLK", "YEW.TLK"
    };

    /**
     * Whether a data location must not be used: a null path, a path inside the system temp
     * folder, or a path with a segment named temp, tmp, scratchpad or sim-downloads
     * (case-insensitive).
     */
    public static boolean isForbiddenDataLocation(Path dir) {
        if (dir == null) {
            return true;
        }
        Path abs = dir.toAbsolutePath().normalize();
        try {
            String tmp = System.getProperty("java.io.tmpdir");
            if (tmp != null && abs.startsWith(Path.of(tmp).toAbsolutePath().normalize())) {
                return true;
            }
        } catch (Exception ignored) {
            // unresolvable tmp dir: contributes nothing
        }
        for (Path part : abs) {
            String seg = part.toString().toLowerCase(Locale.ROOT);
            if (seg.equals("temp") || seg.equals("tmp") || seg.equals("scratchpad")
                    || seg.equals("sim-downloads")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether {@code dir} holds a complete, correctly sized Ultima IV data set in a
     * permanent location.
     *
     * @return null when the directory is playable, otherwise a player-facing one-liner
     */
    public static String validateForPlay(Path dir) {
        if (dir == null) {
            return "No Ultima IV data directory is configured.";
        }
        if (isForbiddenDataLocation(dir)) {
            return "The folder " + dir + " is in a temporary location - it would not survive"
                    + " a cleanup. Keep thy Ultima IV data somewhere permanent and point me"
                    + " there.";
        }
        Path world = U4DataLocator.findFileIgnoreCase(dir, "WORLD.MAP");
        Path shapes = U4DataLocator.findFileIgnoreCase(dir, "SHAPES.EGA");
        if (world == null || shapes == null) {
            return "WORLD.MAP + SHAPES.EGA not found in " + dir;
        }
        try {
            if (Files.size(world) != WorldMap.FILE_SIZE) {
                return "WORLD.MAP is the wrong size (" + Files.size(world) + " bytes, expected "
                        + WorldMap.FILE_SIZE + ") - the copy in " + dir + " looks truncated or"
                        + " corrupt.";
            }
            if (Files.size(shapes) != ShapesEga.FILE_SIZE) {
                return "SHAPES.EGA is the wrong size (" + Files.size(shapes) + " bytes, expected "
                        + ShapesEga.FILE_SIZE + ") - the copy in " + dir + " looks truncated or"
                        + " corrupt.";
            }
        } catch (IOException e) {
            return "Could not read the data files in " + dir + ": " + e.getMessage();
        }
        List<String> missing = new ArrayList<>();
        for (String required : REQUIRED_FILES) {
            if (U4DataLocator.findFileIgnoreCase(dir, required) == null) {
                missing.add(required);
            }
        }
        if (!missing.isEmpty()) {
            String shown = missing.size() <= 4
                    ? String.join(", ", missing)
                    : String.join(", ", missing.subList(0, 4)) + " and " + (missing.size() - 4)
                            + " more";
            return "The data in " + dir + " is incomplete - missing " + shown
                    + ". Re-download the full ultima4.zip and import it again.";
        }
        return null;
    }

    /** Lower-case file name of a zip entry, ignoring any folder path. */
    private static String entryFileName(ZipEntry entry) {
        String name = entry.getName().replace('\\', '/').toLowerCase(Locale.ROOT);
        int slash = name.lastIndexOf('/');
        return slash >= 0 ? name.substring(slash + 1) : name;
    }
}
