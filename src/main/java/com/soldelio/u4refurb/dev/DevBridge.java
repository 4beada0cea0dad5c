package com.soldelio.u4refurb.dev;

/**
 * The entry point to the optional developer cheat menu. The implementation
 * ({@code CheatMenu}) is named only as a {@code String} and resolved by
 * reflection; any failed lookup is swallowed, so a build without it simply
 * behaves as a release build.
 *
 * <ul>
 *   <li>{@link #isDevBuild()} probes with
 *       {@code Class.forName(name, false, loader)} — <b>initialize = false</b> —
 *       which answers "is it there?" without running any of the class.</li>
 *   <li>Every hook tolerates an absent menu and collapses to its release
 *       behaviour.</li>
 * </ul>
 */
public final class DevBridge {

    /** What the player must say to an NPC to open the window. Case-insensitive. */
    public static final String TRIGGER = "JRHVELTURUS";

    /** Easter-egg text. */
    public static final String EASTER_EGG = "The sages all know that Ultimate Power rests in the Codex with JRH.";

    private static final String IMPL = "com.soldelio.u4refurb.dev.CheatMenu";

    private DevBridge() {}

    private static boolean resolved;
    private static DevMenu menu;
    private static Boolean devBuild;

    /**
     * True iff the optional menu class is on the classpath. Cached after the
     * first call.
     *
     * <p>It only probes the classpath and builds nothing. It is deliberately
     * separate from {@link #present()}, which does the real (reflective)
     * instantiation. {@code initialize=false} means the probe runs none of the
     * optional class's code.
     */
    public static boolean isDevBuild() {
        // A null devBuild means the classpath has not been probed yet. Either answer is cached, so
        // the lookup runs at most once per process.
        if (devBuild == null) {
            try {
                // Catching Throwable makes linkage errors count as a release build, not just
                // ClassNotFoundException.
                Class.forName(IMPL, false, DevBridge.class.getClassLoader());
                devBuild = Boolean.TRUE;
            } catch (Throwable ignored) {
                devBuild = Boolean.FALSE;
            }
        }
        return devBuild;
    }

    /**
     * The menu instance, or {@code null} if the dev build is not present.
     * Resolves once and caches.
     */
    public static DevMenu menu() {
        // resolved is set before the attempt, so a failed instantiation is never retried and later
        // calls return null with no reflection.
        if (!resolved) {
            resolved = true;
            try {
                // Unlike the probe, this forName initializes the class. The class needs a no-arg
                // constructor and must implement DevMenu; otherwise the exception is caught and
                // menu stays null.
                menu = (DevMenu) Class.forName(IMPL).getDeclaredConstructor().newInstance();
                System.out.println("[U4Refurb] DEV BUILD: developer window available (type "
                        + TRIGGER + " to an NPC, or press F12)");
            } catch (Throwable ignored) {
                menu = null; // release build, or the reflective lookup failed
            }
        }
        return menu;
    }

    public static boolean present() {
        return menu() != null;
    }

    /** Does this utterance summon the window? */
    public static boolean matchesTrigger(String input) {
        // Null never matches, and surrounding whitespace is ignored, so " jrhvelturus " matches.
        return input != null && input.trim().equalsIgnoreCase(TRIGGER);
    }

    // --- flag providers: false on a release build ---

    public static boolean suppressPartyDamage() {
        // Calling any flag provider may be what first resolves the menu and prints the dev-build
        // line.
        DevMenu m = menu(); return m != null && m.suppressPartyDamage();
    }

    public static boolean instantKills() {
        DevMenu m = menu(); return m != null && m.instantKills();
    }

    public static boolean suppressWanderingSpawns() {
        DevMenu m = menu(); return m != null && m.suppressWanderingSpawns();
    }
}
