package com.soldelio.u4refurb.data;

import com.soldelio.u4refurb.dev.DevBridge;

import java.nio.file.Path;

/**
 * Application folder conventions, packaged vs loose (unpackaged) runs:
 *
 *   Packaged — saves in %APPDATA%/&lt;App Data Folder&gt;/saves, settings in
 *       .../config.
 *
 *   Loose    — settings in config/ (config-dev/ for dev builds), saves in
 *       its saves/ subfolder.
 *
 * Dev builds use APP_FOLDER_DEV under %APPDATA% and never write into the
 * production saves folder: --saves-dir pointing at it is refused (see
 * setSavesDirOverride).
 */
public final class AppDirs {

    private AppDirs() {}

    /**
     * Setting this property both switches to packaged mode and moves the assets folder under its
     * value.
     */
    public static final String APP_ROOT_PROPERTY = "u4refurb.approot";

    /** Folder under %APPDATA% for release builds. */
    public static final String APP_FOLDER_RELEASE = "U4 Refurb";
    /** Folder under %APPDATA% for dev builds. */
    public static final String APP_FOLDER_DEV = "U4 Refurb Dev";

    /**
     * Null means the default location is used. It is only assigned through setSavesDirOverride, so
     * a refused path is never stored.
     */
    private static Path savesDirOverride;

    /** True when the app root property is set, i.e. running as an installed app. */
    public static boolean packaged() {
        return System.getProperty(APP_ROOT_PROPERTY) != null;
    }

    private static boolean dev() {
        return DevBridge.isDevBuild();
    }

    /**
     * The %APPDATA% folder name this runtime writes to: the production name
     * for release builds, the dev name for dev builds.
     */
    public static String appDataFolder() {
        return dev() ? APP_FOLDER_DEV : APP_FOLDER_RELEASE;
    }

    /**
     * The loose config folder for unpackaged runs: "config" for production
     * runs, "config-dev" for dev builds, so the two never share state.
     */
    public static String localConfigFolder() {
        return dev() ? "config-dev" : "config";
    }

    private static Path appDataRoot() {
        String appData = System.getenv("APPDATA");
        // A missing or blank APPDATA falls back to the home directory, or to the working directory
        // if user.home is unset.
        if (appData == null || appData.isBlank()) {
            appData = System.getProperty("user.home", ".");
        }
        return Path.of(appData, appDataFolder());
    }

    public static Path configDir() {
        if (!packaged()) {
            return Path.of(localConfigFolder());
        }
        return appDataRoot().resolve("config");
    }

    public static Path assetsDir() {
        String appRoot = System.getProperty(APP_ROOT_PROPERTY);
        return appRoot != null
                ? Path.of(appRoot, "assets")
                : Path.of("assets");
    }

    /**
     * Passing null clears the override. A refused path leaves any earlier override in place.
     */
    public static void setSavesDirOverride(Path p) {
        if (p != null && dev() && pointsAtProductionSaves(p)) {
            System.out.println("[U4Refurb] REFUSED --saves-dir " + p);
            System.out.println("[U4Refurb]   This is a DEV build; it must never write into the "
                    + "production save folder (" + APP_FOLDER_RELEASE + ").");
            System.out.println("[U4Refurb]   Use a production build to work with those saves.");
            return;
        }
        savesDirOverride = p;
    }

    private static boolean pointsAtProductionSaves(Path p) {
        // Relative paths resolve against the working directory, and normalizing first stops ".."
        // segments from hiding the folder. Whole components are compared case-insensitively, so
        // "U4 Refurb Dev" does not match.
        Path abs = p.toAbsolutePath().normalize();
        for (Path part : abs) {
            if (part.toString().equalsIgnoreCase(APP_FOLDER_RELEASE)) return true;
        }
        return false;
    }

    /**
     * The override wins in both packaged and loose runs.
     */
    public static Path savesDir() {
        if (savesDirOverride != null) {
            return savesDirOverride;
        }
        if (!packaged()) {
            // Loose saves sit inside the config folder, so dev and production loose runs keep
            // separate saves.
            return Path.of(localConfigFolder(), "saves");
        }
        return appDataRoot().resolve("saves");
    }
}
