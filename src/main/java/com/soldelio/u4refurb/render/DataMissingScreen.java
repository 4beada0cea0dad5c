/*
 * Runs a guided setup for when no usable game data is found, as a three-phase state machine: MENU,
 * then IMPORT_DEST, then SUCCESS. Each frame, render first handles keys and clicks, then draws the
 * current phase and rebuilds the clickable rows. Menu actions report back through statusLine.
 * Detection and pickers lead either to beginImport (for an archive) or to succeed (for a data
 * folder), and succeed validates before entering SUCCESS. Extraction also ends in succeed.
 * Confirming SUCCESS posts readyDataDir to the game for the title screen. An optional screenshot
 * path turns the screen into a one-shot capture that exits the app.
 */
package com.soldelio.u4refurb.render;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.ScreenUtils;
import com.soldelio.u4refurb.U4RefurbGame;
import com.soldelio.u4refurb.data.Onboarding;
import com.soldelio.u4refurb.data.U4Config;
import com.soldelio.u4refurb.data.U4DataLocator;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Guided setup, shown when valid Ultima IV data is absent. Walks the adventurer through a
 *  download (one click of it themselves, in their own browser) or through pointing at a folder/zip
 *  they already have, unpacks an archive where the onboarding can find it again, then hands over
 *  to the title menu. The engine never fetches the archive itself. */
public class DataMissingScreen extends ScreenAdapter {
    /**
     * Supplies the optional folderPicker and receives the handover once data is ready.
     */
    private final U4RefurbGame game;

    /**
     * Selects which render method and which key branch run each frame.
     */
    private enum Phase { MENU, IMPORT_DEST, SUCCESS }

    private record Item(String label, Runnable action) {}

    private final SpriteBatch batch = new SpriteBatch();
    private final BitmapFont font = Ui.font();
    /**
     * A 1x1 opaque white texture, tinted through the batch colour and stretched to draw the dark
     * text panel.
     */
    private final Texture white;
    private final IntroArt art = new IntroArt();
    private final String screenshotPath;   // when set, the second rendered frame is saved here and the app exits
    private int framesRendered;

    /**
     * The screen always starts in MENU; only beginImport, succeed and the debug hooks move it
     * elsewhere.
     */
    private Phase phase = Phase.MENU;
    private final List<Item> items = new ArrayList<>();
    /**
     * Index into items; arrow keys wrap it with floorMod, so up from 0 lands on the last entry.
     */
    private int cursor;
    /**
     * Null means no status block is drawn.
     */
    private String statusLine;

    /** Screen-pixel row for hit-testing: click top = topY + height * 0.3f.
     *  menuIndex >= 0 moves the cursor to that row on click. */
    private record Row(float topY, float height, int menuIndex, Runnable action) {}
    /**
     * Cleared and refilled on every render. Because handleInput runs before the clear, clicks are
     * tested against the rows laid out in the previous frame.
     */
    private final List<Row> rows = new ArrayList<>();

    // pending import state, carried from archive selection into the destination phase
    private Path pendingArchive;
    private Path pendingDest;
    /**
     * Set by succeed only after validation passes (or by debugShowSuccess), and read by
     * enterTitle.
     */
    private Path readyDataDir;

    public DataMissingScreen(U4RefurbGame game, String statusLine) { this(game, statusLine, null); }

    public DataMissingScreen(U4RefurbGame game, String statusLine, String screenshotPath) {
        this.game = game;
        this.statusLine = statusLine;
        this.screenshotPath = screenshotPath;
        // The pixmap can be disposed right after the texture is created from it, because the
        // texture keeps its own copy.
        Pixmap pixel = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pixel.setColor(1f, 1f, 1f, 1f); pixel.fill();
        white = new Texture(pixel); pixel.dispose();
        buildMenu();
    }

    /**
     * The order of entries fixes the cursor indices used by the keys and by click rows. Clearing
     * first makes a rebuild replace the list instead of appending to it.
     */
    private void buildMenu() {
        items.clear();
        items.add(new Item("Download ultima4.zip - the freeware data, straight to thy browser's Downloads",
                () -> openUrl("http://mirror.example/ultima4.zip", "the ultima4.zip download")));
        items.add(new Item("Open the xu4 project's homepage - it links the same freeware download",
                () -> openUrl("https://xu4.sourceforge.net/", "the xu4 homepage")));
        items.add(new Item("Search the web for \"Ultima IV freeware download\"",
                () -> openUrl("https://www.google.com/search?q=Ultima+IV+freeware+download",
                        "a web search")));
        items.add(new Item("I've downloaded it - find it now", this::rescan));
        items.add(new Item("Point me at the ultima4.zip I downloaded", this::pickArchive));
        items.add(new Item("Point me at a folder that has the data", this::pickDataFolder));
        items.add(new Item("Quit", () -> Gdx.app.exit()));
    }

    /**
     * Any exception from openURI counts as failure, and the failure message includes the URL so it
     * can be typed by hand.
     */
    private void openUrl(String url, String label) {
        boolean ok = false;
        try { ok = Gdx.net.openURI(url); } catch (Exception ignored) {}
        statusLine = ok
                ? "Opened " + label + " in thy browser. Download there, then choose \"find it now\"."
                : "Could not open the browser - please visit: " + url;
    }

    /**
     * Searches from the absolute, normalized working directory. A detection carrying a data dir
     * goes straight to validation; otherwise its archive is offered for import.
     */
    private void rescan() {
        statusLine = "Searching the usual places...";
        Onboarding.Detection found = Onboarding.detect(Path.of(".").toAbsolutePath().normalize());
        if (found == null) {
            statusLine = "Nothing yet. Finished the download? It may still be in progress - or point me at the file below.";
            return;
        }
        if (found.dataDir() != null) {
            succeed(found.dataDir());
        } else {
            beginImport(found.archive());
        }
    }

    /**
     * A cancelled dialog (null) leaves state and status unchanged. The archive must pass the
     * signature check before it reaches the import phase.
     */
    private void pickArchive() {
        if (game.folderPicker == null) {
            statusLine = "No file picker available on this platform - use the folder option.";
            return;
        }
        String picked = game.folderPicker.pickFile("Select your downloaded Ultima IV archive",
                System.getProperty("user.home"), "*.zip", "Zip archives");
        if (picked == null) return;
        Path zip = Path.of(picked);
        if (!Onboarding.archiveHasSignature(zip)) {
            statusLine = "That archive does not contain WORLD.MAP + SHAPES.EGA - it does not look "
                    + "like the Ultima IV data. Try another file?";
            return;
        }
        beginImport(zip);
    }

    /**
     * Accepts the chosen folder itself if it is a data dir. Otherwise it searches inside it via
     * findDataDirWithin with a limit of 3, and only reports failure when both checks fail.
     */
    private void pickDataFolder() {
        if (game.folderPicker == null) {
            statusLine = "No folder picker available on this platform.";
            return;
        }
        String picked = game.folderPicker.pickFolder("Select your Ultima IV directory",
                System.getProperty("user.home"));
        if (picked == null) return;
        Path dir = Path.of(picked);
        if (U4DataLocator.isU4DataDir(dir)) {
            succeed(dir);
        } else {
            Path within = Onboarding.findDataDirWithin(dir, 3);
            if (within != null) succeed(within);
            else statusLine = "That folder does not contain WORLD.MAP + SHAPES.EGA: " + picked;
        }
    }

    /**
     * Clears the status so the import prompt shows without any earlier menu message. The
     * destination starts at the suggested data home until C changes it.
     */
    private void beginImport(Path archive) {
        pendingArchive = archive;
        pendingDest = Onboarding.suggestedDataHome();
        phase = Phase.IMPORT_DEST;
        statusLine = null;
    }

    /**
     * On success, the extracted dir still goes through succeed's validation. On any exception the
     * screen returns to MENU and shows the message; a null message leaves no status line.
     */
    private void extractPending() {
        try {
            Path dataDir = Onboarding.extractArchive(pendingArchive, pendingDest);
            succeed(dataDir);
        } catch (Exception e) {
            phase = Phase.MENU;
            statusLine = e.getMessage();
        }
    }

    /**
     * Without a picker this does nothing. A picked folder gets a "U4Data" child appended, so
     * picking /games gives /games/U4Data; cancelling keeps the previous destination.
     */
    private void chooseImportDest() {
        if (game.folderPicker == null) return;
        String picked = game.folderPicker.pickFolder("Where should the Ultima IV data live?",
                pendingDest.toString());
        if (picked != null) pendingDest = Path.of(picked).resolve("U4Data");
    }

    /**
     * Copies readyDataDir into a local so the posted runnable uses the value from this moment.
     * Posting defers the screen change until after the current render call returns.
     */
    private void enterTitle() {
        Path dir = readyDataDir;
        Gdx.app.postRunnable(() -> game.enterTitleAfterOnboarding(dir));
    }

    /**
     * validateForPlay returns a problem description, or null when the data is usable. A problem
     * sends the screen back to MENU with that text rather than into SUCCESS.
     */
    private void succeed(Path dataDir) {
        String problem = Onboarding.validateForPlay(dataDir);
        if (problem != null) {
            phase = Phase.MENU;
            statusLine = problem;
            return;
        }
        readyDataDir = dataDir;
        phase = Phase.SUCCESS;
        statusLine = null;
    }

    // -- debug/screenshot hooks ----------------------------------------------

    public void debugShowImport() {
        // Sets the phase directly, skipping detection and validation. "~" is used when user.home
        // is unset.
        pendingArchive = Path.of(System.getProperty("user.home", "~"), "Downloads", "ultima4.zip");
        pendingDest = Onboarding.suggestedDataHome();
        phase = Phase.IMPORT_DEST;
    }

    public void debugShowSuccess() {
        readyDataDir = Onboarding.suggestedDataHome();
        phase = Phase.SUCCESS;
    }

    // -- render ---------------------------------------------------------------

    private final Matrix4 proj = new Matrix4();

    @Override
    public void render(float delta) {
        // Input is handled before drawing, so a key or click acts on the phase as it was shown in
        // the previous frame.
        handleInput();
        ScreenUtils.clear(0.05f, 0.05f, 0.1f, 1f);
        float w = Gdx.graphics.getWidth(), h = Gdx.graphics.getHeight();
        // A y-up orthographic projection in window pixels, so all drawing and hit tests below
        // measure y from the bottom edge.
        proj.setToOrtho2D(0, 0, w, h);
        batch.setProjectionMatrix(proj);
        batch.begin();

        // Without the splash art, text is drawn straight on the cleared background with no panel.
        Texture bg = art.get("intro/title_splash.png");
        if (bg != null) {
            batch.setColor(0.5f, 0.5f, 0.56f, 1f);
            IntroArt.drawFit(batch, bg, w, h);
            // The batch colour persists across draws, so it is reset after the dimmed backdrop and
            // again after the panel.
            batch.setColor(1f, 1f, 1f, 1f);
            batch.setColor(0f, 0f, 0.04f, 0.74f); // dark panel behind the text
            // The panel is inset 30 px on every side: for an 800x600 window it covers (30,30) to
            // (770,570).
            batch.draw(white, 30, 30, w - 60, h - 60);
            batch.setColor(1f, 1f, 1f, 1f);
        }

        // Layout starts 70 px below the top, and each line call moves y down by one line height.
        float y = h - 70f;
        rows.clear();
        switch (phase) {
            case MENU -> y = renderMenu(y);
            case IMPORT_DEST -> y = renderImportDest(y);
            case SUCCESS -> y = renderSuccess(y);
        }
        if (statusLine != null) {
            y -= 12f;
            font.setColor(0.75f, 1f, 0.75f, 1f);
            // The wrap width is derived from the window width minus 140 px, converted to columns
            // by Ui.wrapCols.
            for (String wrapped : wrap(statusLine, Ui.wrapCols(w - 140f))) y = line(wrapped, y);
            font.setColor(1f, 1f, 1f, 1f);
        }
        batch.end();

        framesRendered++;
        if (screenshotPath != null && framesRendered == 2) {
            // Reads the back buffer size, which can differ from the logical width and height used
            // for layout.
            Pixmap frame = Pixmap.createFromFrameBuffer(0, 0,
                    Gdx.graphics.getBackBufferWidth(), Gdx.graphics.getBackBufferHeight());
            try {
                // Passes -1 for the compression level and true to flip the rows, then exits the
                // app after the file is written.
                PixmapIO.writePNG(Gdx.files.absolute(screenshotPath), frame, -1, true);
                Gdx.app.log("U4Refurb", "Screenshot saved: " + screenshotPath);
            } finally {
                frame.dispose();
            }
            Gdx.app.exit();
        }
    }

    /**
     * Each item registers a Row with its index, so clicking it also moves the cursor. The cursor
     * highlight takes precedence over the hover colour.
     */
    private float renderMenu(float y) {
        y = line("Welcome, Avatar-to-be! One thing before the quest begins:", y);
        y = line("", y);
        y = line("JRH Avatar runs the ORIGINAL Ultima IV data files. Ultima IV is free these days -", y);
        y = line("but it is not ours to give away, so this engine never downloads it for thee.", y);
        y = line("Thou grabbest it thyself (one click below, in thine own browser) and I shall", y);
        y = line("take care of everything else: finding it, unpacking it, and filing it tidily.", y);
        y = line("", y);
        for (int i = 0; i < items.size(); i++) {
            boolean here = (i == cursor);
            if (here) font.setColor(0.6f, 0.9f, 1f, 1f);
            else if (mouseOver(y, Ui.lineH())) font.setColor(0.5f, 0.7f, 0.85f, 1f);
            rows.add(new Row(y, Ui.lineH(), i, items.get(i).action()));
            y = line((here ? "> " : "  ") + items.get(i).label(), y);
            font.setColor(1f, 1f, 1f, 1f);
        }
        y = line("", y);
        y = line("(up/down or mouse: select   Enter or click: choose   O: folder picker   Esc: quit)", y);
        return y;
    }

    /**
     * Each option registers as an action row with menuIndex -1, mirroring the Enter, C and Esc
     * keys handled in handleInput.
     */
    private float renderImportDest(float y) {
        y = line("Found thy archive:  " + pendingArchive, y);
        y = line("", y);
        y = line("I shall unpack it (thy file, thy machine) and keep the data here:", y);
        y = line("", y);
        y = line("    " + pendingDest, y);
        y = line("", y);
        y = actionLine("[Enter]  Unpack it there (recommended)", y, this::extractPending);
        y = actionLine("[C]      Choose a different folder for it", y, this::chooseImportDest);
        y = actionLine("[Esc]    Back", y, () -> phase = Phase.MENU);
        return y;
    }

    private float renderSuccess(float y) {
        y = line("Found it! Ultima IV data is ready - let thy quest begin.", y);
        y = line("", y);
        y = line("    " + readyDataDir, y);
        y = line("", y);
        y = actionLine("(press Enter or click here for the title menu - New game there summons the gypsy)", y, this::enterTitle);
        return y;
    }

    /**
     * Draws at a fixed left margin of 60 px and returns the y for the next line.
     */
    private float line(String text, float y) {
        font.draw(batch, text, 60, y);
        return y - Ui.lineH();
    }

    /** A non-menu screen-pixel hit row (SUCCESS/IMPORT_DEST): registered for click hit-testing and
     *  drawn with the same mouse hover color as menu rows. */
    private float actionLine(String text, float y, Runnable action) {
        // Colours the row before drawing, then resets to white so the colour does not leak into
        // the following lines.
        if (mouseOver(y, Ui.lineH())) font.setColor(0.5f, 0.7f, 0.85f, 1f);
        rows.add(new Row(y, Ui.lineH(), -1, action));
        y = line(text, y);
        font.setColor(1f, 1f, 1f, 1f);
        return y;
    }

    /** Whether the mouse is over the text row drawn at drawY (y-up screen pixels, as drawing uses). */
    private boolean mouseOver(float drawY, float rowH) {
        // Input y is measured from the top, so it is flipped to match drawing. With drawY 500 and
        // rowH 20, the top is 506 and the row covers 486 (exclusive) to 506.
        float my = Gdx.graphics.getHeight() - Gdx.input.getY();
        float top = drawY + rowH * 0.30f;
        return my <= top && my > top - rowH;
    }

    /** Word-wraps text so no line exceeds width columns; continuation lines are returned trimmed. */
    private static List<String> wrap(String text, int width) {
        // Cuts at the last space at or before width, or hard-cuts at width when no such space
        // exists. For example, "aaa bbb ccc" at width 5 yields "aaa", "bbb", "ccc". Text already
        // within width comes back as a single line.
        List<String> out = new ArrayList<>();
        String remaining = text;
        while (remaining.length() > width) {
            int cut = remaining.lastIndexOf(' ', width);
            if (cut <= 0) cut = width;
            out.add(remaining.substring(0, cut));
            remaining = remaining.substring(cut).trim();
        }
        out.add(remaining);
        return out;
    }

    private void handleInput() {
        // text size: F7 / F8 anywhere; persists
        if (Gdx.input.isKeyJustPressed(Input.Keys.F7)
                || Gdx.input.isKeyJustPressed(Input.Keys.F8)) {
            // If F7 and F8 are both pressed in the same frame, F8 wins and the size goes up by
            // one. Each change is saved to the config right away.
            Ui.setSize(Ui.size() + (Gdx.input.isKeyJustPressed(Input.Keys.F8) ? 1 : -1));
            U4Config cfg = U4Config.load();
            cfg.textSize = Ui.size();
            cfg.save();
        }
        switch (phase) {
            // The else-if chain acts on at most one key per frame. Esc quits from the menu but
            // only goes back from the import phase.
            case MENU -> {
                if (Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE)) Gdx.app.exit();
                else if (Gdx.input.isKeyJustPressed(Input.Keys.UP))
                    cursor = Math.floorMod(cursor - 1, items.size());
                else if (Gdx.input.isKeyJustPressed(Input.Keys.DOWN))
                    cursor = Math.floorMod(cursor + 1, items.size());
                else if (Gdx.input.isKeyJustPressed(Input.Keys.ENTER)
                        || Gdx.input.isKeyJustPressed(Input.Keys.NUMPAD_ENTER))
                    items.get(cursor).action().run();
                else if (Gdx.input.isKeyJustPressed(Input.Keys.O)) pickDataFolder();
            }
            case IMPORT_DEST -> {
                if (Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE)) phase = Phase.MENU;
                else if (Gdx.input.isKeyJustPressed(Input.Keys.ENTER)
                        || Gdx.input.isKeyJustPressed(Input.Keys.NUMPAD_ENTER)) extractPending();
                else if (Gdx.input.isKeyJustPressed(Input.Keys.C)) chooseImportDest();
            }
            case SUCCESS -> {
                if (Gdx.input.isKeyJustPressed(Input.Keys.ENTER)
                        || Gdx.input.isKeyJustPressed(Input.Keys.NUMPAD_ENTER)) enterTitle();
            }
        }
        // Clicks are processed after keys, so a key press and a click in the same frame can both
        // take effect.
        handleClick();
    }

    /** Mouse: click a menu row = select + activate; click an action row = activate. Runs once
     *  per press. */
    private void handleClick() {
        // justTouched is true only on the frame the press starts, so holding the button does not
        // repeat the action.
        if (!Gdx.input.justTouched()) return;
        float my = Gdx.graphics.getHeight() - Gdx.input.getY();
        // The first row whose band contains the pointer wins, and the method returns right after
        // running it, so at most one action fires per click.
        for (Row r : new ArrayList<>(rows)) {
            float top = r.topY() + r.height() * 0.30f;
            if (my <= top && my > top - r.height()) {
                if (r.menuIndex() >= 0) cursor = r.menuIndex();
                r.action().run();
                return;
            }
        }
    }

    /**
     * Releases the batch, the white texture and the intro art owned by this screen.
     */
    @Override
    public void dispose() { batch.dispose(); white.dispose(); art.dispose(); }
}
