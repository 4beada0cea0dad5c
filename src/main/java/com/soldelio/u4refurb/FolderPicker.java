package com.soldelio.u4refurb;

/**
 * Platform hook for choosing a folder or a file.
 */
public interface FolderPicker {
    /**
     * @param title dialog title
     * @param initialDir start location
     * @return the chosen path, or null if nothing was picked
     */
    String pickFolder(String title, String initialDir);

    /**
     * File picker. Default: unsupported (null).
     *
     * @return the chosen path, or null if nothing was picked
     */
    default String pickFile(String title, String defaultPath,
            String filterPattern, String filterLabel) {
        // Returning null reads the same as a cancelled dialog, so callers cannot tell unsupported
        // from nothing picked.
        return null;
    }
}
