/*
 * Decides which directory holds the Ultima IV PC data by looking for one that contains both
 * WORLD.MAP and SHAPES.EGA, matched case-insensitively. scan tries a fixed, ordered list of
 * candidate roots, each with its own depth limit, and walks each one with walkFileTree; every
 * directory visited is tested through isU4DataDir, which in turn calls findFileIgnoreCase. The
 * class holds no mutable state; the only shared value is the constant set of directory names to
 * skip.
 */
package com.soldelio.u4refurb.data;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

/** Finds Ultima IV PC data directories without assuming the folder is named "ultima4". */
public final class U4DataLocator {

    /**
     * Entries are lower-case because they are compared against lower-cased directory names, so
     * "Build" or "NODE_MODULES" are skipped as well.
     */
    private static final Set<String> SKIP_DIRS = Set.of(
        ".git", ".gradle", ".idea", "build", "out", "node_modules");

    private U4DataLocator() {}

    /** True when {@code dir} contains WORLD.MAP and SHAPES.EGA, matched case-insensitively. */
    public static boolean isU4DataDir(Path dir) {
        // Both files are required, so a folder with only one of them is not accepted.
        return findFileIgnoreCase(dir, "WORLD.MAP") != null
            && findFileIgnoreCase(dir, "SHAPES.EGA") != null;
    }

    /** The first regular file in {@code dir} matching {@code fileName} case-insensitively, or null if absent. */
    public static Path findFileIgnoreCase(Path dir, String fileName) {
        if (dir == null || !Files.isDirectory(dir)) return null;
        // Locale.ROOT keeps the case mapping independent of the user's locale, so that under a
        // Turkish locale "WORLD.MAP" still lower-cases to match "world.map".
        final String wanted = fileName.toLowerCase(Locale.ROOT);
        try (Stream<Path> stream = Files.list(dir)) {
            // The regular-file filter stops a subdirectory that happens to be named like the
            // wanted file from counting. If several names differ only in case, the one returned
            // depends on the listing order of Files.list.
            return stream.filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).equals(wanted))
                .filter(Files::isRegularFile)
                .findFirst()
                .orElse(null);
        } catch (IOException ignored) {
            // An unreadable directory is treated the same as one that lacks the file.
            return null;
        }
    }

    /** Scans known roots for a data directory; null when none qualifies. */
    public static Path scan(Path workingDir) {
        List<Root> roots = new ArrayList<>();
        // The list order sets priority: the working directory is searched deepest and first, then
        // its parent, Downloads, and fixed Windows locations. On systems without a "C:" drive
        // these roots fail the isDirectory check and are skipped.
        roots.add(new Root(workingDir, 3));
        if (workingDir.getParent() != null) roots.add(new Root(workingDir.getParent(), 2));
        String home = System.getProperty("user.home", "");
        if (!home.isEmpty()) roots.add(new Root(Path.of(home, "Downloads"), 3));
        roots.add(new Root(Path.of("C:", "GOG Games"), 2));
        roots.add(new Root(Path.of("C:", "Program Files (x86)", "GOG Galaxy", "Games"), 2));
        roots.add(new Root(Path.of("C:", "Program Files", "GOG Galaxy", "Games"), 2));
        roots.add(new Root(Path.of("C:", "dosbox"), 2));
        roots.add(new Root(Path.of("C:", "Games"), 2));
        roots.add(new Root(Path.of("C:", "ultima4"), 1));
        // The first root that yields a hit ends the search, so later roots are never walked.
        for (Root root : roots) {
            Path hit = scanRoot(root.dir, root.maxDepth);
            if (hit != null) return hit;
        }
        return null;
    }

    private static Path scanRoot(Path root, int maxDepth) {
        if (!Files.isDirectory(root)) return null;
        final AtomicReference<Path> found = new AtomicReference<>();
        try {
            Files.walkFileTree(root, Set.of(), maxDepth, new SimpleFileVisitor<>() {
                @Override public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                    // A filesystem root has no file name, so an empty string is used instead, and
                    // that never matches a skip entry.
                    String name = dir.getFileName() == null ? "" : dir.getFileName().toString().toLowerCase(Locale.ROOT);
                    if (SKIP_DIRS.contains(name)) return FileVisitResult.SKIP_SUBTREE;
                    if (isU4DataDir(dir)) {
                        found.set(dir);
                        // TERMINATE stops the entire walk, so the first qualifying directory in
                        // walk order is the one returned.
                        return FileVisitResult.TERMINATE;
                    }
                    return FileVisitResult.CONTINUE;
                }

                // Returning CONTINUE skips an entry that cannot be read, so the walk goes on
                // instead of failing with the exception.
                @Override public FileVisitResult visitFileFailed(Path file, IOException exc) {
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException ignored) {
            // unreadable root — try the next one
        }
        return found.get();
    }

    private record Root(Path dir, int maxDepth) {}
}
