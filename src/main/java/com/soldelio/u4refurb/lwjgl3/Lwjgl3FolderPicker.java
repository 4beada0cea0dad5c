/*
 * Adapts the FolderPicker interface to tinyfd native dialogs. When the caller passes null, it
 * substitutes an empty default path, a single "*.zip" filter and an "Archives" label.
 */
package com.soldelio.u4refurb.lwjgl3;

import com.soldelio.u4refurb.FolderPicker;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/** LWJGL3 native folder/file picker via tinyfd. No Swing involved; returns null on cancel. */
public class Lwjgl3FolderPicker implements FolderPicker {
    @Override
    public String pickFolder(String title, String defaultPath) {
        return TinyFileDialogs.tinyfd_selectFolderDialog(title, defaultPath == null ? "" : defaultPath);
    }

    @Override
    public String pickFile(String title, String defaultPath, String filterPattern, String filterLabel) {
        // The filter array and its UTF-8 pattern are allocated on the LWJGL stack, so the dialog
        // has to run inside this try block, before the frame is popped.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            PointerBuffer filters = stack.mallocPointer(1);
            filters.put(stack.UTF8(filterPattern == null ? "*.zip" : filterPattern));
            // Flip sets the limit to 1, so tinyfd receives exactly one filter pattern.
            filters.flip();
            return TinyFileDialogs.tinyfd_openFileDialog(title, defaultPath == null ? "" : defaultPath,
                    filters, filterLabel == null ? "Archives" : filterLabel, false);
        }
    }
}
