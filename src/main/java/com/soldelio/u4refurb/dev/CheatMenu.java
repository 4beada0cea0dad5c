/*
 * A developer overlay that holds the cheat flags and turns keys, clicks and typed digits into
 * actions on the attached game. attach must come before any action; until then act only logs a
 * notice. rows() rebuilds the visible labels from the current tab each time it is called, and act,
 * click and key all index into that same list by row. The selected row therefore picks both what
 * render highlights and what act does. Results go into a message queue that the caller empties
 * with drainMessages, and the flag getters are read by other code at any time.
 */
package com.soldelio.u4refurb.dev;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.soldelio.u4refurb.data.DungeonRegistry;
import com.soldelio.u4refurb.data.ItemRegistry;
import com.soldelio.u4refurb.world.Creature;
import com.soldelio.u4refurb.world.GameState;

import java.util.ArrayList;
import java.util.List;

/**
 * The developer window: five tabs (cheats, dungeons, encounters, map, items), driven by keys
 * (Left/Right tab, Up/Down row, Enter act, Esc minimise, F12 close) or clicks. Compiled into the
 * developer build only; {@link DevBridge} finds it by name. The constructor touches no graphics,
 * since the cheat flags are read in headless runs too.
 */
public class CheatMenu implements DevMenu {

    private static final String[] TABS = {"Cheats", "Dungeons", "Encounters", "Map", "Items"};
    private static final float PANEL_W = 460f;

    private GameState state;
    private Host host;
    private boolean visible;
    private boolean minimised;
    /**
     * Index into TABS; LEFT/RIGHT and header clicks keep it in 0..4 and always reset row to 0, so
     * row stays within the new tab's list.
     */
    private int tab;
    private int row;
    /**
     * Zero-based dungeon level, set only by typing '1'..'8' on the Dungeons tab and shown one
     * higher in the row labels.
     */
    private int level;
    private final List<String> messages = new ArrayList<>();

    /**
     * Cheat flags start off and change only through act on the Cheats tab; they are read back
     * through the DevMenu getters.
     */
    private boolean noDamage;
    private boolean oneHitKills;
    private boolean noSpawns;
    private boolean readout;

    /** Layout of the last frame, for clicks: panel rect and row pitch. */
    private float panelX, panelTop, lineH = 20f;

    public CheatMenu() {}

    @Override
    public void attach(GameState state, Host host) {
        this.state = state;
        this.host = host;
    }

    @Override
    public void open() {
        visible = true;
        minimised = false;
    }

    @Override
    public boolean capturesInput() { return visible && !minimised; }

    @Override
    public boolean isVisible() { return visible; }

    /**
     * Row order here must match the row numbers act switches on: Cheats rows 0..3 are the four
     * toggles in this order, and Encounters row 4 is the abandon entry after the four creatures.
     */
    private List<String> rows() {
        List<String> r = new ArrayList<>();
        switch (tab) {
            case 0 -> {
                r.add("No party damage: " + onOff(noDamage));
                r.add("Instant kills: " + onOff(oneHitKills));
                r.add("No wandering monsters: " + onOff(noSpawns));
                r.add("Position readout: " + onOff(readout));
            }
            case 1 -> {
                for (DungeonRegistry.DungeonInfo d : DungeonRegistry.ALL) r.add("Enter " + d.name() + ", level " + (level + 1));
            }
            case 2 -> {
                // act recovers the creature name by cutting the "Force encounter: " prefix off
                // this label, so the label text and that prefix must change together.
                for (Creature c : new Creature[]{Creature.ORC, Creature.SKELETON, Creature.TROLL, Creature.DRAGON})
                    r.add("Force encounter: " + c.displayName);
                r.add("Abandon the current battle");
            }
            case 3 -> r.add("Reveal the map");
            default -> {
                for (ItemRegistry.Loc loc : ItemRegistry.ALL) r.add("Grant " + loc.name());
            }
        }
        return r;
    }

    private static String onOff(boolean b) { return b ? "ON" : "off"; }

    /**
     * Acts on the selected row of the current tab and reports the host's answer as one "[dev] "
     * message.
     */
    private void act() {
        if (state == null || host == null) { messages.add("[dev] no game attached."); return; }
        switch (tab) {
            case 0 -> {
                switch (row) {
                    case 0 -> noDamage = !noDamage;
                    case 1 -> oneHitKills = !oneHitKills;
                    case 2 -> noSpawns = !noSpawns;
                    default -> readout = !readout;
                }
                // Re-reads the label after the toggle, so the message shows the new value, e.g.
                // "Instant kills: ON".
                messages.add("[dev] " + rows().get(row));
            }
            case 1 -> messages.add("[dev] " + host.enterDungeon(DungeonRegistry.ALL.get(row).name(), level));
            case 2 -> {
                if (row == 4) messages.add("[dev] " + (host.abandonCombat() ? "Battle abandoned." : "No battle to abandon."));
                else messages.add("[dev] " + host.forceEncounter(rows().get(row).substring("Force encounter: ".length())));
            }
            case 3 -> messages.add("[dev] " + host.revealMap());
            default -> messages.add("[dev] " + state.debugAcquire(ItemRegistry.ALL[row]));
        }
    }

    @Override
    public void render(SpriteBatch batch, BitmapFont font, Texture white, float width, float height) {
        // Stores this frame's layout so click can map screen points back to rows; clicks before
        // the first render see the default values.
        lineH = font.getLineHeight();
        panelX = width - PANEL_W - 10f;
        panelTop = height - 10f;
        List<String> rows = minimised ? List.of() : rows();
        // The panel is the row count plus 3.4 lines tall (header, footer and padding), e.g. 4 rows
        // at lineH 20 give 148 pixels; minimised, it is 1.4 lines.
        float h = lineH * (minimised ? 1.4f : rows.size() + 3.4f);
        batch.setColor(0f, 0f, 0f, 0.85f);
        batch.draw(white, panelX, panelTop - h, PANEL_W, h);
        batch.setColor(1f, 1f, 1f, 1f);
        float y = panelTop - lineH * 0.2f;
        font.setColor(1f, 0.85f, 0.3f, 1f);
        if (minimised) {
            font.draw(batch, "DEV (click to open)", panelX + 8f, y);
            font.setColor(1f, 1f, 1f, 1f);
            return;
        }
        StringBuilder tabs = new StringBuilder("DEV  ");
        for (int i = 0; i < TABS.length; i++) tabs.append(i == tab ? "[" + TABS[i] + "] " : TABS[i] + " ");
        font.draw(batch, tabs.toString(), panelX + 8f, y);
        y -= lineH * 1.4f;
        for (int i = 0; i < rows.size(); i++) {
            if (i == row) font.setColor(0.6f, 1f, 0.6f, 1f); else font.setColor(1f, 1f, 1f, 1f);
            font.draw(batch, (i == row ? "> " : "  ") + rows.get(i), panelX + 8f, y);
            y -= lineH;
        }
        font.setColor(0.7f, 0.7f, 0.7f, 1f);
        font.draw(batch, tab == 1 ? "1-8 level  Enter act  Esc hide  F12 close" : "Enter act  Esc hide  F12 close",
                panelX + 8f, y - lineH * 0.2f);
        font.setColor(1f, 1f, 1f, 1f);
    }

    @Override
    public boolean click(float sx, float sy) {
        // Points outside the panel's width or above its top never count; the bottom edge is
        // checked per case below.
        if (!visible || sx < panelX || sx > panelX + PANEL_W || sy > panelTop) return false;
        if (minimised) {
            if (sy < panelTop - lineH * 1.4f) return false;
            minimised = false;
            return true;
        }
        int line = (int) ((panelTop - sy) / lineH - 0.4f);
        if (line == 0) {
            // The header is split into five equal 92-pixel slots; e.g. 200 pixels in gives tab 2,
            // and the far right edge gives 5, clamped to 4.
            tab = Math.min(TABS.length - 1, (int) ((sx - panelX) / (PANEL_W / TABS.length)));
            row = 0;
            return true;
        }
        int r = line - 1;
        List<String> rows = rows();
        // Clicks up to two lines past the last row, such as the footer, are still reported as
        // handled; lower ones return false.
        if (r < 0 || r >= rows.size()) return r <= rows.size() + 1;
        row = r;
        act();
        return true;
    }

    @Override
    public boolean key(int keycode) {
        if (!visible) return false;
        // Counted before the switch so UP and DOWN wrap within the current tab, e.g. 4 rows: DOWN
        // from 3 goes to 0, UP from 0 goes to (0+4-1)%4 = 3.
        int count = rows().size();
        switch (keycode) {
            case Input.Keys.ESCAPE -> minimised = true;
            case Input.Keys.F12 -> visible = false;
            case Input.Keys.RIGHT -> { tab = (tab + 1) % TABS.length; row = 0; }
            case Input.Keys.LEFT -> { tab = (tab + TABS.length - 1) % TABS.length; row = 0; }
            case Input.Keys.DOWN -> row = (row + 1) % count;
            case Input.Keys.UP -> row = (row + count - 1) % count;
            case Input.Keys.ENTER, Input.Keys.NUMPAD_ENTER -> act();
            default -> { return false; }
        }
        return true;
    }

    @Override
    public boolean typed(char c) {
        if (!capturesInput()) return false;
        // While the window captures input, every typed character is consumed; only '1'..'8' on the
        // Dungeons tab has an effect, setting level to 0..7.
        if (tab == 1 && c >= '1' && c <= '8') level = c - '1';
        return true;
    }

    @Override
    public List<String> drainMessages() {
        // Copies and then clears the queue, so each message is returned exactly once.
        List<String> out = new ArrayList<>(messages);
        messages.clear();
        return out;
    }

    @Override public boolean suppressPartyDamage() { return noDamage; }
    @Override public boolean instantKills() { return oneHitKills; }
    @Override public boolean suppressWanderingSpawns() { return noSpawns; }
    @Override public boolean readoutOn() { return readout; }

    @Override
    public String readoutLine() {
        if (state == null) return "DEV";
        return "DEV  " + state.context().name + " (" + state.x() + "," + state.y() + ")  moves " + state.moves()
                + (noDamage ? "  no-damage" : "") + (oneHitKills ? "  instant-kills" : "")
                + (noSpawns ? "  no-spawns" : "");
    }
}
