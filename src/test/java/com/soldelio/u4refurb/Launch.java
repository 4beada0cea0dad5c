/*
 * Starts the real launcher in a separate JVM and captures its exit code and combined output. Every
 * entry point ends in one private run: runOnData adds the data folder, okOnData also demands exit
 * 0, runWindow prefixes a virtual display command, and runProduction swaps a cheat-free copy of
 * the classes into the class path. data() builds the shared data folder once per test JVM, and
 * script writes a script file into the scratch folder.
 */
package com.soldelio.u4refurb;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the launcher as a user does: its own JVM, a scratch working folder (config/ and saves land
 * there), the checkout's assets read through the app-root property.
 */
public final class Launch {

    public record Result(int code, String out) {}

    private Launch() {}

    public static Result run(Path cwd, String... args) throws IOException, InterruptedException {
        return run(List.of(), System.getProperty("java.class.path"), cwd, args);
    }

    /** As {@link #run}, on the stand-in data (--data). */
    public static Result runOnData(Path cwd, String... args) throws IOException, InterruptedException {
        // --data goes first, ahead of the caller's arguments.
        List<String> all = new ArrayList<>(List.of("--data", data().toString()));
        all.addAll(List.of(args));
        return run(cwd, all.toArray(String[]::new));
    }

    /** As {@link #runOnData}, for runs that must succeed: their output. */
    public static String okOnData(Path cwd, String... args) throws IOException, InterruptedException {
        Result r = runOnData(cwd, args);
        if (r.code() != 0) throw new AssertionError("exit " + r.code() + "\n" + r.out());
        return r.out();
    }

    /** Writes a script file into {@code dir}; returns its path. */
    public static String script(Path dir, String text) throws IOException {
        // Always the same name, so a second call in the same folder replaces the first script.
        return Files.writeString(dir.resolve("script.txt"), text).toString();
    }

    /** As {@link #run}, with the game window on an Xvfb display (.ci/run installs Xvfb). */
    public static Result runWindow(Path cwd, String... args) throws IOException, InterruptedException {
        // The -a option picks a free display number, so parallel runs do not clash.
        return run(List.of("xvfb-run", "-a", "-s", "-screen 0 1280x800x24"), System.getProperty("java.class.path"),
                cwd, args);
    }

    /** As {@link #run}, on the production build: the main classes without dev/CheatMenu. */
    public static Result runProduction(Path cwd, String... args) throws IOException, InterruptedException {
        String classes = Path.of("target", "classes").toAbsolutePath().toString();
        Path copy = cwd.resolve("production-classes");
        // Files.walk lists each directory before its contents, so folders exist before files are
        // copied into them.
        try (var files = Files.walk(Path.of(classes))) {
            for (Path f : (Iterable<Path>) files::iterator) {
                // The prefix match also drops the menu's nested classes, whose files start with
                // the same name.
                if (f.getFileName().toString().startsWith("CheatMenu")) continue;
                Path to = copy.resolve(Path.of(classes).relativize(f).toString());
                if (Files.isDirectory(f)) Files.createDirectories(to); else Files.copy(f, to);
            }
        }
        // Only the compiled-classes entry of the class path is replaced; the libraries stay the
        // same.
        return run(List.of(), System.getProperty("java.class.path").replace(classes, copy.toString()), cwd, args);
    }

    private static Result run(List<String> prefix, String classPath, Path cwd, String... args)
            throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>(prefix);
        // The child uses the same Java home as the test JVM, runs headless, and gets the current
        // folder (the checkout) as the app root, so assets come from there while config and saves
        // go to the working folder.
        cmd.addAll(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.awt.headless=true", "-cp", classPath,
                "-Du4refurb.approot=" + Path.of("").toAbsolutePath(),
                "com.soldelio.u4refurb.lwjgl3.Lwjgl3Launcher"));
        cmd.addAll(List.of(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(cwd.toFile()).redirectErrorStream(true);
        // Redirects per-user data that follows APPDATA on Windows into the scratch folder as well.
        pb.environment().put("APPDATA", cwd.toAbsolutePath().toString());
        // Output goes to a log file rather than a pipe, so a chatty child cannot block on a full
        // buffer.
        Path log = Files.createTempFile(cwd, "launch", ".log");
        pb.redirectOutput(log.toFile());
        Process p = pb.start();
        // Closing stdin at once means any read from the console sees end of input instead of
        // waiting.
        p.getOutputStream().close();
        // After 120 seconds the whole process tree is killed, so exitValue below returns the
        // forced exit code instead of hanging.
        if (!p.waitFor(120, TimeUnit.SECONDS)) {
            p.descendants().forEach(ProcessHandle::destroyForcibly);
            p.destroyForcibly().waitFor();
        }
        // The log is read only after the process has ended, so it holds all of the output.
        return new Result(p.exitValue(), Files.readString(log, StandardCharsets.UTF_8));
    }

    private static Path data;

    /** The stand-in data folder (stubs/DataStub.java), written once per test run. */
    public static synchronized Path data() throws IOException, InterruptedException {
        // Synchronized, so concurrent tests build the folder only once; the path is cached for the
        // rest of the JVM.
        if (data == null) {
            Path dir = Files.createTempDirectory("u4data");
            // Runs the generator as a single-file source program with the target folder as its
            // argument; any non-zero exit fails every test that needs the data.
            Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    Path.of("stubs", "DataStub.java").toString(), dir.toString()).inheritIO().start();
            if (p.waitFor() != 0) throw new IOException("stubs/DataStub.java failed");
            data = dir;
        }
        return data;
    }
}
