package com.soldelio.u4refurb.render;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.soldelio.u4refurb.data.SaveSlots;

import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The save &amp; load menu: lists the save slots, lets the player save, load
 * or delete the selected one, and spells out every step on screen.
 *
 * Modes: BROWSE → NAMING (typed name) | CONFIRM_OVERWRITE | CONFIRM_LOAD |
 * CONFIRM_DELETE. This class owns the rendering and the small state machine;
 * the callbacks do the real IO, and the save callback returns a one-line
 * status the menu shows.
 */
public class SaveMenuOverlay {
    /**
     * Colors shared by every render() call; each one is a single instance, so it should not be
     * changed in place.
     */
    private static final Color HEAD = new Color(1f, 0.9f, 0.4f, 1f);
    private static final Color CURSOR = new Color(0.6f, 0.9f, 1f, 1f);
    private static final Color EMPTY = new Color(0.5f, 0.5f, 0.55f, 1f);
    private static final Color FOOT = new Color(0.7f, 1f, 0.7f, 1f);

    private boolean open;
    private Mode mode = Mode.BROWSE;
    /**
     * The cursor is not reset by open(), so it carries over between openings of the menu.
     */
    private int cursor;
    private List<SaveSlots.SlotInfo> slots;
    private final StringBuilder nameBuffer = new StringBuilder();
    private String pendingName = "";
    private String footer = "";

    private SaveFn saveFn;
    private LoadFn loadFn;
    private BooleanSupplier dirtyFn;

    /** Slot id, entered name → one-line status for the menu footer. */
    public interface SaveFn {
        String save(String slotId, String name);
    }

    /** Loads the given slot into the running game. */
    public interface LoadFn {
        void load(String slotId);
    }

    private enum Mode {
        BROWSE, NAMING, CONFIRM_OVERWRITE, CONFIRM_LOAD, CONFIRM_DELETE
    }

    public boolean isOpen() {
        return open;
    }

    /** True when the menu is in its plain browse mode (no prompt open). */
    public boolean isBrowsing() {
        return mode == Mode.BROWSE;
    }

    /** True when the menu wants raw key events (typed name or a y/n answer). */
    public boolean needsTypedInput() {
        return mode != Mode.BROWSE;
    }

    public void open(SaveFn saveFn, LoadFn loadFn, BooleanSupplier dirtyFn) {
        this.saveFn = saveFn; this.loadFn = loadFn; this.dirtyFn = dirtyFn;
        this.slots = SaveSlots.list();
        this.mode = Mode.BROWSE;
        this.footer = "Choose a slot.";
        this.open = true;
    }

    public void close() {
        open = false;
        mode = Mode.BROWSE;
        nameBuffer.setLength(0);
    }

    private SaveSlots.SlotInfo selected() {
        // Assumes the slot list is non-empty and that the cursor indexes into it.
        return slots.get(cursor);
    }

    /** Auto-trigger the in-menu Save flow for debugging (same code the
     *  player's S key runs): jump to the first free manual slot, open the name
     *  prompt, type a name. */
    public void debugStartNaming() {
        // If no manual slot is free, the cursor stays where it was and no name is typed.
        for (int i = 0; i < slots.size(); i++) {
            if (SaveSlots.isManual(slots.get(i).id()) && !slots.get(i).occupied()) { cursor = i; break; }
        }
        pressSave();                       // BROWSE → opens the NAMING prompt
        if (mode != Mode.NAMING) return;   // only the name prompt takes the name
        for (char ch : "Yew, before dusk".toCharArray()) typeChar(ch);
    }

    public void moveCursor(int dir) {
        if (mode != Mode.BROWSE) return;
        // Wraps at both ends: with 5 slots, moving up from 0 gives 4 and moving down from 4 gives
        // 0.
        cursor = Math.floorMod(cursor + dir, slots.size());
        footer = "";
    }

    public void pressSave() {
        if (mode != Mode.BROWSE) return;
        SaveSlots.SlotInfo s = selected();
        if (SaveSlots.isManual(s.id())) {
            nameBuffer.setLength(0);
            // Re-saving into an occupied manual slot starts from the old name, so Enter alone
            // keeps it.
            if (s.occupied() && s.meta() != null && s.meta().displayName != null)
                nameBuffer.append(s.meta().displayName);
            mode = Mode.NAMING;
            footer = "Type a name for " + SaveSlots.defaultLabel(s.id()) + ", then Enter.";
        } else if (s.occupied()) {
            // Slots that are not manual are never named; they save under their default label after
            // a y/n.
            pendingName = SaveSlots.defaultLabel(s.id());
            mode = Mode.CONFIRM_OVERWRITE;
            footer = "Overwrite " + slotTitle(s) + "? (y/n)";
        } else {
            doSave(s.id(), SaveSlots.defaultLabel(s.id()));
        }
    }

    public void pressLoad() {
        if (mode != Mode.BROWSE) return;
        SaveSlots.SlotInfo s = selected();
        if (!s.occupied()) { footer = "That slot is empty."; return; }
        // The prompt appears only when dirtyFn reports unsaved progress; with no dirtyFn the load
        // runs at once.
        if (dirtyFn != null && dirtyFn.getAsBoolean()) {
            mode = Mode.CONFIRM_LOAD;
            footer = "Unsaved progress will be lost. Load " + slotTitle(s) + "? (y/n)";
        } else {
            doLoad(s.id());
        }
    }

    public void pressDelete() {
        if (mode != Mode.BROWSE) return;
        SaveSlots.SlotInfo s = selected();
        if (!s.occupied()) { footer = "Nothing to delete there."; return; }
        mode = Mode.CONFIRM_DELETE;
        footer = "Delete " + slotTitle(s) + "? (y/n)";
    }

    public void pressEnter() {
        if (mode == Mode.NAMING) {
            // A name that is all spaces reaches saveFn as an empty string; the callback decides
            // what that means.
            pendingName = nameBuffer.toString().trim();
            SaveSlots.SlotInfo s = selected();
            // The name is typed first and the overwrite is confirmed second, so "n" drops the
            // typed name.
            if (s.occupied()) {
                mode = Mode.CONFIRM_OVERWRITE;
                footer = "Overwrite " + slotTitle(s) + "? (y/n)";
            } else {
                doSave(s.id(), pendingName);
            }
        } else if (mode == Mode.BROWSE) {
            // In browse mode Enter means load, the same as L.
            pressLoad();
        }
    }

    public void pressEscape() {
        if (mode == Mode.BROWSE) {
            close();
        } else {
            // Escape in a prompt only backs out to browse; a second Escape closes the menu.
            mode = Mode.BROWSE;
            nameBuffer.setLength(0);
            footer = "Cancelled.";
        }
    }

    /** Text input: name typing (any printable) or y/n answers (other mode). */
    public void typeChar(char ch) {
        if (mode == Mode.NAMING) {
            // Only printable ASCII (32..126) is kept, up to 24 characters; other characters are
            // dropped silently.
            if (ch == '\b') {
                if (nameBuffer.length() > 0) nameBuffer.setLength(nameBuffer.length() - 1);
            } else if (ch == '\r' || ch == '\n') {
                pressEnter();
            } else if (ch >= 32 && ch < 127 && nameBuffer.length() < 24) {
                nameBuffer.append(ch);
            }
            return;
        }
        // Answers are case-insensitive. Other keys, and y/n typed in browse mode, fall through
        // answerConfirm and do nothing.
        char c = Character.toLowerCase(ch);
        if (c == 'y') answerConfirm(true);
        else if (c == 'n') answerConfirm(false);
    }

    private void answerConfirm(boolean yes) {
        if (mode == Mode.CONFIRM_OVERWRITE) {
            // The cursor cannot move outside browse mode, so selected() here is still the slot the
            // prompt named.
            if (yes) doSave(selected().id(), pendingName);
            else { mode = Mode.BROWSE; footer = "Kept the old save."; }
        } else if (mode == Mode.CONFIRM_LOAD) {
            if (yes) doLoad(selected().id());
            else { mode = Mode.BROWSE; footer = "Load cancelled."; }
        } else if (mode == Mode.CONFIRM_DELETE) {
            if (yes) doDelete(selected().id());
            else { mode = Mode.BROWSE; footer = "Delete cancelled."; }
        }
    }

    private void doSave(String slotId, String name) {
        // The list is re-read after the callback so the row shows the new metadata; the callback's
        // status becomes the footer.
        footer = saveFn != null ? saveFn.save(slotId, name) : "No save handler.";
        slots = SaveSlots.list();
        mode = Mode.BROWSE;
        nameBuffer.setLength(0);
    }

    private void doLoad(String slotId) {
        // The menu closes before the callback runs, so it stays closed even if the load throws.
        close();
        if (loadFn != null) loadFn.load(slotId);
    }

    private void doDelete(String slotId) {
        try {
            // A delete failure is shown in the footer rather than thrown; the list is refreshed
            // either way.
            SaveSlots.delete(slotId);
            footer = "Deleted " + SaveSlots.defaultLabel(slotId) + ".";
        } catch (Exception e) {
            footer = "Delete failed: " + e.getMessage();
        }
        slots = SaveSlots.list();
        mode = Mode.BROWSE;
    }

    private String slotTitle(SaveSlots.SlotInfo s) {
        // A blank or missing name falls back to the default label; quotes mark a name the player
        // typed.
        if (s.occupied() && s.meta() != null && s.meta().displayName != null && !s.meta().displayName.isBlank())
            return "\"" + s.meta().displayName + "\"";
        return SaveSlots.defaultLabel(s.id());
    }

    /**
     * Mouse hit-testing. `rowTopY`, `rowHeight` and `rowCount` are set by
     * render() and read here on the next click, so hit-testing uses the same
     * positions the rows were drawn at. A left click picks the slot under the
     * pointer; a click on the slot already highlighted opens it (click twice
     * to load).
     */
    private float rowTopY, rowHeight;
    private int rowCount;
    private final float[] deleteHelpRect = new float[4], yesRect = new float[4], noRect = new float[4];

    /** Rects are {x, baseline y, width, height}; a zero-width rect never captures a click. */
    private static boolean inRect(float[] r, float ux, float uy) {
        // r[1] is a text baseline, so the hit band runs from r[3] below it to r[3] above it. For
        // example, the yes box at scale 1 has baseline 80 and height 12, giving y 68..92.
        return r[2] > 0 && ux >= r[0] && ux <= r[0] + r[2] && uy <= r[1] + r[3] && uy >= r[1] - r[3];
    }

    private int rowAt(float uy) {
        // Before the first render() the row height is 0, so no row can be hit.
        if (rowHeight <= 0) return -1;
        for (int i = 0; i < rowCount; i++) {
            // The 14 lifts a row from its text baseline to its top, and each row covers (top -
            // rowHeight, top]. With screenH 720 at scale 1, row 0 is 558..604 and row 1 is
            // 512..558.
            float top = rowTopY - i * rowHeight + 14f;
            if (uy <= top && uy > top - rowHeight) return i;
        }
        return -1;
    }

    public void click(float ux, float uy) {
        // While a y/n prompt is open, only the yes/no boxes react; clicks during NAMING are
        // ignored.
        if (mode == Mode.CONFIRM_DELETE || mode == Mode.CONFIRM_OVERWRITE || mode == Mode.CONFIRM_LOAD) {
            if (inRect(yesRect, ux, uy)) answerConfirm(true);
            else if (inRect(noRect, ux, uy)) answerConfirm(false);
            return;
        }
        if (mode != Mode.BROWSE) return;
        if (inRect(deleteHelpRect, ux, uy)) { pressDelete(); return; }      // the "TO DELETE" help line is clickable
        int row = rowAt(uy);
        if (row < 0) return;
        // The first click on a row selects it; a click on the row already selected runs Enter,
        // which loads it.
        if (cursor != row) { cursor = row; footer = ""; }
        else pressEnter();                                                   // second click = open it
    }

    public void render(SpriteBatch batch, BitmapFont font, Texture white, float screenW, float screenH) {
        batch.setColor(0.04f, 0.05f, 0.09f, 0.96f);
        batch.draw(white, 0, 0, screenW, screenH);
        batch.setColor(0.45f, 0.4f, 0.25f, 1f);
        batch.draw(white, 0, screenH - 34, screenW, 2);
        batch.setColor(1, 1, 1, 1);

        font.setColor(HEAD);
        font.draw(batch, "SAVE  /  LOAD", 24, screenH - 12);
        // Every step spelled out in the menu itself.
        font.setColor(new Color(0.78f, 0.78f, 0.84f, 1));
        font.draw(batch, "TO SAVE:    1) up/down (or click) to pick a slot      2) press S      3) name it - and if the slot is full, confirm the overwrite",
            24, screenH - 38);
        font.draw(batch, "TO LOAD:    1) pick a slot      2) press L or Enter (or click it a second time)",
            24, screenH - 60);
        font.draw(batch, "TO DELETE:  1) pick a slot      2) press D (or click this line)      3) confirm with Y",
            24, screenH - 82);
        deleteHelpRect[0] = 24; deleteHelpRect[1] = screenH - 82;
        // The width is a fixed estimate of the help line's length at the current scale, not a
        // measured value.
        deleteHelpRect[2] = 640 * Ui.scale(); deleteHelpRect[3] = 11 * Ui.scale();
        font.setColor(Color.WHITE);

        float rowH = 46 * Ui.scale();
        float y = screenH - 130;
        rowTopY = y; rowHeight = rowH; rowCount = slots.size();
        // Gdx.input.getY() counts down from the top; screenH minus it gives the bottom-up y used
        // for drawing.
        int hoverRow = (mode == Mode.BROWSE) ? rowAt(screenH - Gdx.input.getY()) : -1;
        for (int i = 0; i < slots.size(); i++) {
            SaveSlots.SlotInfo s = slots.get(i);
            boolean here = i == cursor;
            boolean hovered = i == hoverRow && !here;
            font.setColor(here ? CURSOR : hovered ? new Color(0.5f, 0.7f, 0.85f, 1f) : Color.WHITE);
            font.draw(batch, (here ? "> " : "  ") + label(s), 40, y);
            font.setColor(here ? CURSOR : (s.occupied() ? Color.WHITE : EMPTY));
            if (s.occupied() && s.meta() != null) {
                SaveSlots.SlotMeta m = s.meta();
                font.draw(batch, "  " + m.location + "  -  " + m.avatarName + " the " + m.avatarClass
                    + ", Lv" + levelFromSummary(m) + "  -  " + m.moves + " moves", 40, y - 20 * Ui.scale());
                font.draw(batch, "    saved " + m.savedAt, 620, y);
            } else {
                font.draw(batch, "    [empty]", 40, y - 20 * Ui.scale());
            }
            y -= rowH;
        }
        font.setColor(Color.WHITE);

        font.setColor(EMPTY);
        font.draw(batch, "Esc closes.   F5 quick-saves / F9 quick-loads anywhere.   Autosave writes itself on quit.   No saving during battle.", 24, 54);

        // Footer/prompt line; in confirm mode the yes/no answers are spelled out too.
        font.setColor(mode == Mode.NAMING ? Color.WHITE : FOOT);
        // Zeroed every frame, so the yes/no boxes catch clicks only while they are actually drawn.
        yesRect[2] = 0; noRect[2] = 0;
        if (mode == Mode.NAMING) {
            font.draw(batch, "Name: " + nameBuffer + "_", 24, 28);
        } else if (!footer.isEmpty()) {
            font.draw(batch, footer, 24, 28);
            if (mode == Mode.CONFIRM_DELETE || mode == Mode.CONFIRM_OVERWRITE || mode == Mode.CONFIRM_LOAD) {
                // Clickable stand-ins for the Y/N keys.
                float yw = 90 * Ui.scale();
                float baseX = 24, baseY = 54 + 26 * Ui.scale();
                font.setColor(CURSOR);
                font.draw(batch, "[ Y ] yes", baseX, baseY);
                font.draw(batch, "[ N ] no", baseX + yw + 60 * Ui.scale(), baseY);
                yesRect[0] = baseX; yesRect[1] = baseY; yesRect[2] = yw; yesRect[3] = 12 * Ui.scale();
                noRect[0] = baseX + yw + 60 * Ui.scale(); noRect[1] = baseY; noRect[2] = yw; noRect[3] = 12 * Ui.scale();
            }
        }
        font.setColor(Color.WHITE);
    }

    private static String label(SaveSlots.SlotInfo s) {
        String name = SaveSlots.defaultLabel(s.id());
        if (!s.occupied() || s.meta() == null || s.meta().displayName == null || s.meta().displayName.isBlank())
            return name;
        String dn = s.meta().displayName;
        // Slots that are not manual show only their default label, even when they have a stored
        // name.
        return SaveSlots.isManual(s.id()) ? name + ":  " + dn : name;
    }

    /** Pulls the level number after "Lv" out of the slot summary; 1 if it can't be read. */
    private static int levelFromSummary(SaveSlots.SlotMeta m) {
        try {
            // For example, "Lv12" gives 12. "Lv" with no digits after it makes the parse fail, and
            // a null summary throws; both return 1.
            int at = m.summary.indexOf("Lv");
            if (at < 0) return 1;
            int end = at + 2;
            while (end < m.summary.length() && Character.isDigit(m.summary.charAt(end))) end++;
            return Integer.parseInt(m.summary.substring(at + 2, end));
        } catch (Exception e) {
            return 1;
        }
    }
}
