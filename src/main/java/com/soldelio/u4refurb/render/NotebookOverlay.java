/*
 * Draws a full-screen notebook overlay that shows either a filterable, scrollable journal or a map
 * of explored ground, and turns mouse clicks into key codes. Each frame, render draws the header
 * and records where the tab token sits, then hands off to renderJournal or renderMaps;
 * renderJournal records the filter line's position in the same way. clickKey reads those recorded
 * rects, so it only matches what the last render drew. Scroll position, filter choice and browsed
 * dungeon level live in fields that persist across frames, and toggle resets them each time the
 * overlay opens.
 */
package com.soldelio.u4refurb.render;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.Align;
import com.soldelio.u4refurb.data.Settlement;
import com.soldelio.u4refurb.data.Settlements;
import com.soldelio.u4refurb.map.TileGrid;
import com.soldelio.u4refurb.world.DungeonState;
import com.soldelio.u4refurb.world.GameState;
import com.soldelio.u4refurb.world.Journal;
import com.soldelio.u4refurb.world.MapContext;
import com.soldelio.u4refurb.world.Moongates;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The Avatar's Notebook: an overlay over the whole screen with two tabs -
 * the conversation/event journal, and the map (Maps) tab.
 */
public class NotebookOverlay {

    public enum Tab { JOURNAL, MAPS }

    /**
     * Journal rows are colored by kind: manual notes use NOTE_COLOR, entries with no NPC use
     * EVENT_COLOR, and all other entries use CONV_COLOR. NOTE_COLOR is also used for the header
     * and the note prompt.
     */
    private static final Color EVENT_COLOR = new Color(0.55f, 0.85f, 1f, 1f);
    private static final Color NOTE_COLOR = new Color(1f, 0.9f, 0.4f, 1f);
    private static final Color CONV_COLOR = Color.WHITE;

    private boolean open;
    private Tab tab = Tab.JOURNAL;
    /**
     * Number of newest filtered entries to skip when drawing; 0 shows the newest at the bottom.
     */
    private int scroll;
    /**
     * Index into the list built by filters(state), where 0 is always "All"; it can outlive a
     * change in that list, so readers clamp it.
     */
    private int filterIndex;

    private final GlyphLayout layout = new GlyphLayout();

    // On-screen rects of the tab token and the filter line, recorded during render for click detection.
    private final float[] tabRect = new float[4];    // {x, topY, width, height} - y grows upward
    private final float[] filterRect = new float[4]; // {x, topY, width, height} - y grows upward

    /**
     * A rect whose height is still 0 never matches, so clicks before the first render fall
     * through. The rect's y is its top edge, and it extends downward by its height.
     */
    private static boolean in(float[] r, float x, float y) {
        return r[3] > 0 && x >= r[0] && x <= r[0] + r[2] && y <= r[1] && y >= r[1] - r[3];
    }

    /** A click ends up either switching the notebook tab, cycling the filter, or nothing. */
    public int clickKey(float x, float y) {
        if (in(tabRect, x, y)) return Input.Keys.TAB;
        // The filter rect keeps its last values after a switch to Maps, so the tab check stops
        // stale hits on an undrawn line.
        if (tab == Tab.JOURNAL && in(filterRect, x, y)) {
            // Example: with a rect at x=16 and width 400, a click at x=100 is left of 216 and maps
            // to LEFT (previous filter).
            return x < filterRect[0] + filterRect[2] / 2f ? Input.Keys.LEFT : Input.Keys.RIGHT;
        }
        // -1 is not a key code, so callers treat it as a click on nothing.
        return -1;
    }

    public boolean isOpen() {
        return open;
    }

    public void toggle() {
        open = !open;
        // Only opening resets the tab, scroll, filter and browsed dungeon level. Closing leaves
        // them as they are, and the next open clears them anyway.
        if (open) {
            dungeonViewLevel = -1;
            tab = Tab.JOURNAL;
            scroll = 0;
            filterIndex = 0;
        }
    }

    public void switchTab() {
        tab = tab == Tab.JOURNAL ? Tab.MAPS : Tab.JOURNAL;
    }

    public Tab tab() {
        return tab;
    }

    /** Moves the journal view back through history (positive) or down toward newest (negative). */
    public void scrollBy(int delta, GameState state) {
        // Example: with 5 filtered entries, max is 4, so scroll 3 plus delta +10 clamps to 4,
        // which leaves only the oldest entry visible.
        int max = Math.max(0, filtered(state).size() - 1);
        scroll = Math.max(0, Math.min(max, scroll + delta));
    }

    public void cycleFilter(int direction, GameState state) {
        List<String> filters = filters(state);
        // floorMod wraps both ways: from index 0 with 3 filters, direction -1 gives 2, the last
        // filter. There is always at least "All", so the size is never zero. Scroll resets because
        // the new list may be shorter.
        filterIndex = Math.floorMod(filterIndex + direction, filters.size());
        scroll = 0;
    }

    private List<String> filters(GameState state) {
        // LinkedHashSet drops duplicate locations and NPCs while keeping the order in which they
        // first appear in the journal. The result is "All", then each location, then each NPC.
        Set<String> locations = new LinkedHashSet<>();
        Set<String> npcs = new LinkedHashSet<>();
        for (Journal.Entry e : state.journal.entries()) {
            if (!e.location.isEmpty()) locations.add(e.location);
            if (!e.npc.isEmpty()) npcs.add(e.npc);
        }
        List<String> filters = new ArrayList<>();
        filters.add("All");
        locations.forEach(l -> filters.add("@ " + l));
        npcs.forEach(n -> filters.add("NPC: " + n));
        return filters;
    }

    private List<Journal.Entry> filtered(GameState state) {
        List<String> filters = filters(state);
        // Clamping guards against filterIndex pointing past a list that has become shorter.
        String filter = filters.get(Math.min(filterIndex, filters.size() - 1));
        List<Journal.Entry> out = new ArrayList<>();
        for (Journal.Entry e : state.journal.entries()) {
            // The prefix lengths match the substring offsets: "@ " is 2 characters and "NPC: " is
            // 5. An entry with an empty location or NPC is never listed as a filter, so it only
            // appears under "All" or its other field.
            if (filter.equals("All")
                    || (filter.startsWith("@ ") && e.location.equals(filter.substring(2)))
                    || (filter.startsWith("NPC: ") && e.npc.equals(filter.substring(5)))) {
                out.add(e);
            }
        }
        return out;
    }

    public void render(SpriteBatch batch, BitmapFont font, Texture white, GameState state,
                       float screenW, float screenH, boolean noteMode, String noteText) {
        batch.setColor(0.05f, 0.04f, 0.08f, 0.96f);
        batch.draw(white, 0, 0, screenW, screenH);
        batch.setColor(0.45f, 0.4f, 0.25f, 1f);
        batch.draw(white, 0, screenH - 34, screenW, 2);
        batch.setColor(1f, 1f, 1f, 1f);

        // Only the "[Journal]"/"[Maps]" token of the header responds to clicks; record its rect.
        String prefix = "THE AVATAR'S NOTEBOOK   ";
        String tabToken = "[" + (tab == Tab.JOURNAL ? "Journal" : "Maps") + "]";

        String header = prefix + tabToken
                + "   Tab: switch  N: close"
                + (tab == Tab.JOURNAL ? "  up/down: scroll  left/right: filter  M: add note" : "");
        // GlyphLayout measures a whole string, so measure the prefix and the token separately
        // to locate the token within the header.
        layout.setText(font, prefix);
        // The token starts where the measured prefix ends, offset by the same 16px left margin
        // used to draw the header.
        float tabX = 16f + layout.width;
        layout.setText(font, tabToken);
        tabRect[0] = tabX;
        // BitmapFont.draw takes y as the top of the text, so the rect's top equals the draw y. Its
        // height adds 8px of slack below the glyphs.
        tabRect[1] = screenH - 10f;
        tabRect[2] = layout.width;
        tabRect[3] = layout.height + 8f;

        float mx = Gdx.input.getX();
        // Gdx.input reports y from the top of the window, so it is flipped here to match the y-up
        // rects.
        float my = screenH - Gdx.input.getY();
        font.setColor(NOTE_COLOR);
        font.draw(batch, header, 16f, screenH - 10f);
        // On hover the token is redrawn on top of the already drawn header in a highlight color,
        // which recolors just that part.
        if (in(tabRect, mx, my)) {
            font.setColor(0.6f, 0.9f, 1f, 1f);
            font.draw(batch, tabToken, tabX, screenH - 10f);
        }
        font.setColor(Color.WHITE);

        if (tab == Tab.JOURNAL) {
            renderJournal(batch, font, white, state, screenW, screenH, noteMode, noteText);
        } else {
            renderMaps(batch, font, white, state, screenW, screenH);
        }
    }

    private void renderJournal(SpriteBatch batch, BitmapFont font, Texture white, GameState state,
                               float screenW, float screenH, boolean noteMode, String noteText) {
        List<String> filters = filters(state);
        String filter = filters.get(Math.min(filterIndex, filters.size() - 1));
        List<Journal.Entry> entries = filtered(state);

        String filterLine = "Filter: " + filter + "   (" + entries.size()
                + " entries)   [click: left half = previous, right half = next]";
        layout.setText(font, filterLine);
        filterRect[0] = 16f;
        filterRect[1] = screenH - 44f;
        filterRect[2] = layout.width;
        filterRect[3] = layout.height + 8f;

        boolean hoverFilter = in(filterRect, Gdx.input.getX(), screenH - Gdx.input.getY());
        font.setColor(hoverFilter ? new Color(0.6f, 0.9f, 1f, 1f) : EVENT_COLOR);
        font.draw(batch, filterLine, 16f, screenH - 44f);
        font.setColor(Color.WHITE);

        float bottom = 16f;
        if (noteMode) {
            font.setColor(NOTE_COLOR);
            // The note being typed wraps to the text width, with a trailing "_" as a cursor. Its
            // height raises the bottom edge so journal entries start above it.
            layout.setText(font, "New note: " + noteText + "_", NOTE_COLOR, screenW - 32f, Align.left, true);
            font.draw(batch, layout, 16f, bottom + layout.height);
            font.setColor(Color.WHITE);
            bottom += layout.height + 14f;
        }

        // Wrapped entries are bottom-anchored by construction: draw newest first from the bottom of
        // the text area, upward, and stop when out of room. `scroll` skips that many of the *newest*
        // entries before drawing anything.
        float cursor = bottom;
        int skipped = 0;
        for (int i = entries.size() - 1; i >= 0; i--) {
            // Skipping happens before any layout, so skipped entries take no space.
            if (skipped < scroll) { skipped++; continue; }
            Journal.Entry e = entries.get(i);
            Color color = e.manual ? NOTE_COLOR : (e.npc.isEmpty() ? EVENT_COLOR : CONV_COLOR);
            layout.setText(font, Journal.format(e), color, screenW - 32f, Align.left, true);
            // Example: with cursor at 16 and an entry measuring 40px tall, its top is 56 and it is
            // drawn there. The next entry starts at 64, leaving an 8px gap.
            float top = cursor + layout.height;
            // The screenH - 64 limit keeps entries below the filter line drawn at screenH - 44.
            if (top > screenH - 64f) break; // out of room - older entries simply aren't drawn
            font.setColor(color);
            font.draw(batch, layout, 16f, top);
            cursor = top + 8f;
        }
        font.setColor(Color.WHITE);
        // This message only appears when the current filter matches nothing; since filters come
        // from existing entries, that means an empty journal.
        if (entries.isEmpty()) {
            font.draw(batch, "(the journal is empty - talk to the people of Britannia)", 16f, screenH / 2f);
        }
    }

    /**
     * The currently viewed dungeon level, Maps tab. -1 = follow the party's actual level.
     * Up/down browse explored levels.
     */
    private int dungeonViewLevel = -1;

    public void cycleDungeonLevel(int delta, GameState state) {
        if (!state.inDungeon()) return;
        // Stepping starts from the party's level when following it. With delta ±1, the loop
        // reaches the party's own level within 8 steps, and that level always qualifies.
        int current = dungeonViewLevel < 0 ? state.dungeon.level : dungeonViewLevel;
        for (int i = 0; i < 8; i++) {
            current = Math.floorMod(current + delta, 8);
            if (state.exploration.isDungeonLevelSeen(state.dungeon.info.name(), current)
                    || current == state.dungeon.level) {
                dungeonViewLevel = current;
                return;
            }
        }
    }

    /** Per-level top-down map: only cells the party has actually seen, color-coded by kind. */
    private void renderDungeonMap(SpriteBatch batch, BitmapFont font, Texture white, GameState state,
                                  float screenW, float screenH) {
        DungeonState d = state.dungeon;
        int level = dungeonViewLevel < 0 ? d.level : dungeonViewLevel;
        float areaH = screenH - 110f;
        // Cells are square and sized to fit an 8x8 grid within both the width (minus 48px margin)
        // and the height (minus 110px for the header).
        int px = (int) Math.min((screenW - 48f) / 8f, areaH / 8f);
        float ox = (screenW - px * 8) / 2f;
        float oy = 40f;
        for (int cy = 0; cy < 8; cy++) {
            for (int cx = 0; cx < 8; cx++) {
                if (!state.exploration.isDungeonCellSeen(d.info.name(), level, cx, cy)) continue;
                int token = d.data.tokenAt(level, cx, cy);
                // Dungeon token -> map color
                int rgb = switch (token) {
                    // Each listed token gets a fixed map color, 0xE0 and 0xF0 share one, and any
                    // other token gets the default.
                    case 0x10 -> 0x50FF50;
                    case 0x20 -> 0xFF5050;
                    case 0x30 -> 0xFFFF50;
                    case 0x40 -> 0xFFD700;
                    case 0x70 -> 0xFF55FF;
                    case 0x90 -> 0x55FFFF;
                    case 0xA0 -> 0x50D050;
                    case 0xB0 -> 0xFFFFFF;
                    case 0xC0 -> 0x9C6B30;
                    case 0xD0 -> 0xAA3050;
                    case 0xE0, 0xF0 -> 0x30304A;
                    default -> 0xB0A080;
                };
                // Unpacks the 0xRRGGBB value into separate 0..1 channels.
                batch.setColor(((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f, 1f);
                // Row 0 is drawn at the top (7 - cy flips it), and each cell is drawn 2px smaller
                // so gaps show between cells.
                batch.draw(white, ox + cx * px, oy + (7 - cy) * px, px - 2, px - 2);
            }
        }
        if (level == d.level) { // party marker, only on the level the party is actually on
            batch.setColor(1f, 1f, 1f, 1f);
            // A marker one third of a cell in size, offset by one third, sits centred in the
            // party's cell.
            batch.draw(white, ox + d.x * px + px / 3f, oy + (7 - d.y) * px + px / 3f,
                    px / 3f, px / 3f);
        }
        batch.setColor(1f, 1f, 1f, 1f);
        font.setColor(EVENT_COLOR);
        // Levels are stored from 0 but shown from 1, so index 2 reads as "Level 3".
        font.draw(batch, d.info.name() + " - Level " + (level + 1)
                + (level == d.level ? "  (party here, facing " + DungeonState.FACING_NAMES[d.facing] + ")" : "")
                + "   up/down: other explored levels", 24f, screenH - 44f);
        font.setColor(Color.WHITE);
    }

    private void renderMaps(SpriteBatch batch, BitmapFont font, Texture white, GameState state,
                            float screenW, float screenH) {
        // In a dungeon, the level grid replaces the tile map entirely.
        if (state.inDungeon()) {
            renderDungeonMap(batch, font, white, state, screenW, screenH);
            return;
        }
        MapContext ctx = state.context();
        TileGrid grid = ctx.grid;
        float areaX = 24f, areaY = 24f, areaW = screenW - 48f, areaH = screenH - 88f;
        // Example: at 800x600 with a 256x256 grid, the area is 752x512, giving min(2.93, 2), so px
        // is 2. max(1, ...) keeps grids larger than the area at 1px per tile, even though they
        // then overflow.
        int px = Math.max(1, (int) Math.min(areaW / grid.width(), areaH / grid.height()));
        // The map is centred in the area; with the numbers above, ox = 24 + (752 - 512) / 2 = 144
        // and oy = 24.
        float ox = areaX + (areaW - px * grid.width()) / 2f;
        float oy = areaY + (areaH - px * grid.height()) / 2f;

        // Placeholder top-down by tile type - to be replaced by real line-of-sight-walked fog of war.
        for (int y = 0; y < grid.height(); y++) {
            // Flips the row so tile row 0 appears at the top of the screen.
            float drawY = oy + (grid.height() - 1 - y) * px;
            for (int x = 0; x < grid.width(); x++) {
                if (!state.exploration.isExplored(ctx, x, y)) continue;
                int rgb = TileColors.rgb(grid.tileAt(x, y));
                batch.setColor(((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f, 1f);
                batch.draw(white, ox + x * px, drawY, px, px);
            }
        }

        if (ctx.isWorld()) {
            // Settlements only show up once actually discovered.
            for (Settlement s : Settlements.ALL) {
                if (!state.exploration.isDiscovered(s.name())) continue;
                batch.setColor(1f, 0.3f, 1f, 1f);
                // Markers extend 1px past the tile on each side (px + 2), so they stay visible
                // over the ground color even at px = 1.
                batch.draw(white, ox + s.worldX() * px - 1, oy + (grid.height() - 1 - s.worldY()) * px - 1, px + 2, px + 2);
            }
            // Moongates are stored by phase, and Moongates.position turns each phase into the tile
            // coordinates to mark.
            for (int phase : state.exploration.seenMoongates()) {
                int[] pos = Moongates.position(phase);
                batch.setColor(0.2f, 1f, 1f, 1f);
                batch.draw(white, ox + pos[0] * px - 1, oy + (grid.height() - 1 - pos[1]) * px - 1, px + 2, px + 2);
            }
        }

        batch.setColor(1f, 1f, 1f, 1f);
        // The party marker is drawn after all other markers, so it appears on top of them.
        batch.draw(white, ox + state.x() * px - 1, oy + (grid.height() - 1 - state.y()) * px - 1, px + 2, px + 2);

        font.setColor(EVENT_COLOR);
        font.draw(batch, ctx.name + " - explored areas (placeholder colors; line-of-sight is a future refinement)",
                24f, screenH - 44f);
        font.setColor(Color.WHITE);
    }
}
