/*
 * Runs the opening screen as a phase state machine: each show/begin method sets the phase and
 * refills the shared lines list, which render wraps and draws every frame and handleInput matches
 * keys against. Keys arrive three ways: real presses polled through keyHit, a one-frame pendingKey
 * set by a mouse click or the scripted queue, and typed characters that the input processor
 * forwards only while naming. A new game runs story, name, gender and then card questions answered
 * into a GypsyCreation until it reports completion; Enter on the reveal posts name, creation and
 * gender to the game. Render also records the hit rectangles that later clicks are tested against.
 */
package com.soldelio.u4refurb.render;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.ScreenUtils;
import com.soldelio.u4refurb.U4RefurbGame;
import com.soldelio.u4refurb.audio.AudioManager;
import com.soldelio.u4refurb.data.AppVersion;
import com.soldelio.u4refurb.data.SaveSlots;
import com.soldelio.u4refurb.data.TitleExe;
import com.soldelio.u4refurb.data.U4Config;
import com.soldelio.u4refurb.dev.DevBridge;
import com.soldelio.u4refurb.world.Gender;
import com.soldelio.u4refurb.world.GypsyCreation;
import com.soldelio.u4refurb.world.Virtue;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * The opening: title menu, About / Credits, Load Game, and — only for a new
 * game — the story, the name and gender prompts and the gypsy's casting of
 * the cards, which names the avatar's virtue and class; Enter hands the
 * creation to the game.
 */
public class TitleScreen extends ScreenAdapter {

    /**
     * CONFIRM is reached only from MENU when saves exist; NAME is the only phase that accepts
     * typed text, and every phase has its own case in handleInput.
     */
    private enum Phase { MENU, CONFIRM, LOAD_LIST, ABOUT, STORY, NAME, GENDER, QUESTION, REVEAL }

    private final U4RefurbGame game;
    /**
     * Fixed at construction: it gates the J and L menu lines, their keys and the CONFIRM step, and
     * is never refreshed even though the load list re-reads the slots.
     */
    private final boolean saveExists;

    private Phase phase = Phase.MENU;
    /** Saves that are occupied. */
    private List<SaveSlots.SlotInfo> loadSlots = new ArrayList<>();
    /**
     * Index into loadSlots; it survives leaving and re-entering the list and is reset to 0 only
     * when it falls past the end.
     */
    private int loadCursor;
    /**
     * The one text model for the current phase: every show/begin method clears and refills it, and
     * routeClick indexes it by the source-line index stored in lineRects.
     */
    private final List<String> lines = new ArrayList<>();
    /**
     * Held to at most 12 printable ASCII characters by handleTyped.
     */
    private final StringBuilder nameBuffer = new StringBuilder();

    /**
     * Null until the first question round; render checks for null before drawing cards.
     */
    private GypsyCreation creation;
    /**
     * Kept as is when the typed name is blank after trimming.
     */
    private String avatarName = "Avatar";
    /** Chosen on the GENDER beat (M/F) — shapes the avatar's likeness only. */
    private Gender avatarGender = Gender.MALE;
    /**
     * Page p shows STORY_BEATS entries 2p and 2p+1.
     */
    private int storyPage;
    /** Seconds since the screen opened — drives the moongate shimmer only. */
    private float introTime;

    /** Indices of the original's story text, shown two per page. */
    private static final int[] STORY_BEATS = {0, 1, 2, 5, 12, 19, 20, 21, 22, 23};

    private final SpriteBatch batch = new SpriteBatch();
    private final BitmapFont font = Ui.font();
    private final Matrix4 hudMatrix = new Matrix4();
    /**
     * A 1x1 white texture; tinting the batch colour and stretching it draws every solid bar and
     * panel.
     */
    private final Texture white;
    /**
     * Null disables the capture-and-exit path in render.
     */
    private final String screenshotPath;
    private int framesRendered;

    /** Backdrops, logo and card art for the intro. */
    private final IntroArt art = new IntroArt();

    /**
     * Installs a new input processor that overrides only keyTyped, so other key events report
     * unhandled and are instead polled each frame.
     */
    public TitleScreen(U4RefurbGame game, boolean saveExists, String screenshotPath) {
        this.game = game;
        this.saveExists = saveExists;
        this.screenshotPath = screenshotPath;

        Pixmap pixel = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pixel.setColor(1f, 1f, 1f, 1f);
        pixel.fill();
        white = new Texture(pixel);
        // The pixmap can go once the texture is built from it; the texture is disposed separately
        // in dispose.
        pixel.dispose();

        // Pixel-space y-up projection for the current window; resize keeps it in step.
        hudMatrix.setToOrtho2D(0f, 0f, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        // Fills lines before the first render so the first frame has text.
        showMenu();
        Gdx.input.setInputProcessor(new InputAdapter() {
            @Override
            public boolean keyTyped(char ch) {
                return handleTyped(ch);
            }
        });
    }

    // ====================  menu / sub-screens  ====================

    private void showMenu() {
        phase = Phase.MENU;
        lines.clear();
        // A developer build adds a tag to the heading and one extra notice line.
        boolean devBuild = DevBridge.isDevBuild();
        lines.add("J R H   A V A T A R" + (devBuild ? "   ( D E V )" : ""));
        lines.add("An engine for Ultima IV: Quest of the Avatar");
        lines.add("");
        lines.add("v" + AppVersion.version() + " - runs the original 1985 data files - by Alex Morgan");
        if (devBuild) {
            lines.add("DEVELOPER BUILD - cheat menu enabled; saves in %APPDATA%\\U4 Refurb Dev\\");
        }
        lines.add("");
        // J and L are offered only with saves; handleInput checks saveExists too, so the keys do
        // nothing otherwise.
        if (saveExists) {
            lines.add("  J) Journey Onward - resume thy most recent save");
            lines.add("  L) Load Game - choose a saved quest");
        }
        // A leading "X)" makes a line clickable: lineHotkey turns the letter into the key that
        // routeClick injects.
        lines.add("  N) New game - the gypsy awaits");
        lines.add("  D) Locate or change my Ultima IV data");
        // The size is read when the line is built, so the menu must be rebuilt after any size
        // change.
        lines.add("  T) Text size: " + Ui.size() + " of " + Ui.MAX_SIZE + "  (press T to cycle)");
        lines.add("  A) About / Credits");
        lines.add("  Q) Quit");
        if (saveExists) {
            lines.add("");
            lines.add("(saved quests exist; New game will ask before beginning anew)");
        }
    }

    private void showAbout() {
        // No line here carries a hotkey, so routeClick sends Escape for any click in this phase.
        phase = Phase.ABOUT;
        lines.clear();
        lines.add(AppVersion.PRODUCT_NAME);
        lines.add("An engine for Ultima IV");
        lines.add("Version " + AppVersion.version());
        lines.add("by Alex Morgan (AM)");
        lines.add("Contact: alex.morgan@mail.example");
        lines.add("");
        lines.add("JRH Avatar is a modern engine that runs the original, legally-free "
                + "data files of Ultima IV: Quest of the Avatar. It ships no copyrighted "
                + "game content; you supply your own copy of the freeware original. "
                + "In the tradition of Exult and xu4, with improved graphics, an in-game "
                + "notebook, and quality-of-life the 1985 original could only dream of.");
        lines.add("");
        lines.add("Ultima and Ultima IV are trademarks of their respective owners. "
                + "This is a non-commercial, fan-made engine, not affiliated with or "
                + "endorsed by them.");
        lines.add("");
        lines.add("MUSIC: \"Angevin\", \"Townie Loop\", \"Minstrel Guild\", \"Zazie\", "
                + "\"Killers\", \"New Hero in Town\" - Kevin MacLeod (incompetech.com)");
        lines.add("Licensed under Creative Commons: By Attribution 4.0 License - "
                + "http://creativecommons.org/licenses/by/4.0/");
        lines.add("Sound effects: Pixabay Content License / engine-generated - no "
                + "attribution required. Full credit ledger: CREDITS.md");
        lines.add("");
        lines.add("(press Esc or Enter to return)");
    }

    private void showLoadList() {
        phase = Phase.LOAD_LIST;
        // A fresh list on each entry picks up saves written since the last visit.
        loadSlots = new ArrayList<>();
        for (SaveSlots.SlotInfo s : SaveSlots.list()) if (s.occupied()) loadSlots.add(s);
        // Clamps a cursor left over from a longer list; with an empty list it lands on 0 and is
        // never read.
        if (loadCursor >= loadSlots.size()) loadCursor = 0;
        renderLoadList();
    }

    private void renderLoadList() {
        lines.clear();
        lines.add("-- Load Game  (up/down: select, Enter: load, Esc: back) --");
        lines.add("");
        if (loadSlots.isEmpty()) {
            lines.add("(no saved quests found)");
            // With no slots only the header and this notice exist, and input and clicks below bail
            // on the empty list.
            return;
        }
        for (int i = 0; i < loadSlots.size(); i++) {
            SaveSlots.SlotInfo s = loadSlots.get(i);
            SaveSlots.SlotMeta m = s.meta();
            String label = SaveSlots.defaultLabel(s.id());
            // Falls back to the slot's default label when there is no metadata or the stored
            // display name is blank.
            String name = m != null && m.displayName != null && !m.displayName.isBlank()
                    ? m.displayName : label;
            lines.add((i == loadCursor ? "> " : "  ") + label + ":  " + name);
            // Without metadata the detail line is left as indentation only, keeping the
            // two-lines-per-slot layout.
            lines.add("      " + (m != null
                    ? m.location + "  -  " + m.avatarName + " the " + m.avatarClass
                        + "  -  " + m.moves + " moves  -  saved " + m.savedAt : ""));
        }
    }

    // ====================  the new-game scene  ====================

    private void beginStory() {
        // Always restarts at the first page, including after Escape back to the menu.
        phase = Phase.STORY;
        storyPage = 0;
        showStoryPage();
    }

    private void showStoryPage() {
        lines.clear();
        lines.add("-- The journey to the fair (the original's telling) --");
        lines.add("");
        // With ten beats, page 4 starts at 8; 8 + 2 reaches 10, so that page's prompt switches to
        // naming, matching the check in handleInput.
        int from = storyPage * 2;
        // The length bound keeps a final page with a single beat from reading past the array.
        for (int i = from; i < from + 2 && i < STORY_BEATS.length; i++) {
            lines.add(TitleExe.story(STORY_BEATS[i]));
            lines.add("");
        }
        lines.add(from + 2 >= STORY_BEATS.length
                ? "(press Enter to speak thy name)" : "(press Enter to continue)");
    }

    private void beginName() {
        // The buffer is cleared each time, so Escape from the gender prompt starts the name afresh
        // while avatarName keeps its last accepted value.
        phase = Phase.NAME;
        nameBuffer.setLength(0);
        lines.clear();
        lines.add("The gypsy fixes her eyes upon thee.");
        lines.add("");
        lines.add("\"By what name shalt thou be called?\"");
    }

    /** The M/F choice beat — cosmetic; the class comes from the cards. */
    private void beginGender() {
        // Reads avatarName, so it must follow the name step for the prompt to show the chosen
        // name.
        phase = Phase.GENDER;
        lines.clear();
        lines.addAll(genderPromptLines(avatarName));
    }

    /** The gender prompt: likeness, not calling. */
    static List<String> genderPromptLines(String name) {
        // The M) and F) lines carry hotkeys, so clicking them injects M or F like a key press.
        List<String> l = new ArrayList<>();
        l.add("The gypsy studies thee, " + name + ", before turning to her cards.");
        l.add("");
        l.add("\"And how dost thou appear to the world?\"");
        l.add("");
        l.add("  M) Appear Male");
        l.add("  F) Appear Female");
        l.add("");
        l.add("(this shapes thy likeness only - the cards alone name thy calling)");
        return l;
    }

    /** Debug: the hotkey a line carries, or -1. */
    public static int debugHotkeyOf(String line) {
        // Exposes the private hotkey parser unchanged, so it returns -1 for prose exactly as
        // clicks see it.
        return lineHotkey(line);
    }

    /** Debug: the gender prompt for the default name. */
    public static List<String> debugGenderPromptLines() {
        return genderPromptLines("Avatar");
    }

    private void beginQuestions() {
        // A game-supplied creationSeed makes the card draws repeatable; otherwise nanoTime seeds
        // them. A new GypsyCreation each time means re-entering restarts the casting.
        creation = new GypsyCreation(new Random(
                game.creationSeed != null ? game.creationSeed : System.nanoTime()));
        phase = Phase.QUESTION;
        showQuestion();
    }

    private void showQuestion() {
        lines.clear();
        // round() is shown plus one, so the first question reads as 1.
        lines.add("-- The casting of the cards: question " + (creation.round() + 1) + " of 7 --");
        lines.add("");
        lines.add(creation.cardLine());
        lines.add("");
        lines.add(creation.questionText());
        lines.add("");
        lines.add("(press A or B)");
    }

    private void reveal() {
        // Called only after answer reports completion, so chosenVirtue and chosenClass are
        // settled.
        phase = Phase.REVEAL;
        lines.clear();
        Virtue v = creation.chosenVirtue();
        lines.add(TitleExe.gypsy(13));
        lines.add("");
        lines.add("The gypsy's cards name thee: " + creation.chosenClass().displayName()
                + " - the way of " + v.displayName + ".");
        lines.add("");
        lines.add(TitleExe.gypsy(14));
        lines.add("");
        // Quotes the name and class that Enter will hand to journeyOnward.
        lines.add("(press Enter to journey onward, " + avatarName + " the "
                + creation.chosenClass().displayName() + ")");
    }

    // ====================  debug hooks  ====================

    /** Debug: jump straight to the gender screen. */
    public void debugJumpToGender() { beginGender(); }

    /** Debug: jump straight to the first card-pair question. */
    public void debugJumpToQuestions() { beginQuestions(); }

    /** Debug: jump straight to the About/Credits screen. */
    public void debugJumpToAbout() { showAbout(); }

    /** Debug: jump straight to the story/intro crawl. */
    public void debugJumpToStory() { beginStory(); }

    // ====================  input  ====================
    // Also driven by the scripted key queue and the mouse: clicking a virtue
    // card chooses it, clicking a menu line takes its hotkey.

    /** Key injected by a click or the scripted queue, seen by keyHit this frame. */
    private int pendingKey = -1;
    private final List<float[]> lineRects = new ArrayList<>();   // (x,yTop,w,h,line index) per drawn line
    private final float[] cardRectA = new float[4];              // (x,yTop,w,h) of the pair's two cards
    /**
     * Both are (x, top y, width, height) in y-up pixels; a width of 0 switches off hit testing
     * because in() requires a positive width.
     */
    private final float[] cardRectB = new float[4];

    /**
     * True for the key injected this frame or for a real press this frame, so clicks, the script
     * and the keyboard all pass the same checks.
     */
    private boolean keyHit(int key) {
        return pendingKey == key || Gdx.input.isKeyJustPressed(key);
    }

    // ---- scripted title flow ----
    // Tokens, semicolon-separated: a libGDX key name ("Enter", "A", "F5", ...)
    // or "NAME:<text>" to type a name and press Enter.
    private final ArrayDeque<Integer> pressQueue = new ArrayDeque<>();
    /**
     * Runs parallel to pressQueue: one log label per step; pressTyped holds text only for NAME
     * steps.
     */
    private final ArrayDeque<String> pressNames = new ArrayDeque<>();
    /**
     * A negative sentinel, distinct from -1, which Keys.valueOf returns for an unknown name.
     */
    private static final int NAME_TOKEN = -998;   // sentinel: type the queued NAME text
    private final ArrayDeque<String> pressTyped = new ArrayDeque<>();
    /**
     * Countdown to the next step; starting at 0 lets the first token fire on the first drain.
     */
    private float pressNextStep;
    private String pressLast = "(start)";

    /** Queue key / NAME: tokens (semicolon-separated). */
    public void debugPressKeys(String spec) {
        // For "enter; NAME:Kira; m": "enter" fails as is, "Enter" resolves; the NAME step queues
        // the sentinel with "Kira"; "m" resolves as "M" on the third try.
        for (String tok : spec.split(";")) {
            String t = tok.trim();
            if (t.isEmpty()) continue;
            // The prefix matches in any case, while substring keeps the typed text exactly as
            // written.
            if (t.toUpperCase(Locale.ROOT).startsWith("NAME:")) {
                pressQueue.add(NAME_TOKEN);
                pressTyped.add(t.substring(5));
                pressNames.add(t);
            } else {
                // libGDX names keys "Enter"/"Space" (capitalized) while specs
                // may read "ENTER"/"SPACE" — try the token as-is, then Capitalized,
                // then uppercase, so any mix resolves.
                String up = t.toUpperCase(Locale.ROOT);
                // Safe to index character 0 because empty tokens were skipped above.
                String cap = up.charAt(0) + up.substring(1).toLowerCase(Locale.ROOT);
                int code = Input.Keys.valueOf(t);
                if (code == -1) code = Input.Keys.valueOf(cap);
                if (code == -1) code = Input.Keys.valueOf(up);
                if (code == -1) {
                    // An unknown token is logged and dropped; later tokens still queue.
                    System.out.println("[press-title] unknown key token: " + t);
                } else {
                    pressQueue.add(code);
                    pressNames.add(up);
                }
            }
        }
        System.out.println("[press-title] queued " + pressQueue.size() + " step(s)");
    }

    /** Where the title state machine stands (phase + name/gender/saves). */
    private String pressStateLine() {
        // Only read by the scripted log lines.
        return "phase=" + phase + " name=\"" + avatarName + "\" gender=" + avatarGender
                + " saveExists=" + saveExists
                + " mostRecentSlot=" + SaveSlots.mostRecentId();
    }

    /**
     * Releases one token per 0.12 s, roughly every seven or eight frames at 60 fps. Key tokens
     * become pendingKey for this frame's phase switch; NAME tokens are fed straight to
     * handleTyped.
     */
    private void drainPressQueue(float delta) {
        if (pressQueue.isEmpty()) return;
        pressNextStep -= delta;
        if (pressNextStep > 0f) return;
        pressNextStep = 0.12f;   // one step every 0.12 s
        // Before each step: the state the previous step left, which the next
        // key lands on.
        System.out.println("[press-title] after " + pressLast + ": " + pressStateLine());
        int code = pressQueue.poll();
        pressLast = pressNames.poll();
        if (code == NAME_TOKEN) {
            // handleTyped ignores everything outside NAME, so a misplaced NAME step, Enter
            // included, changes nothing.
            for (char c : pressTyped.poll().toCharArray()) handleTyped(c);
            handleTyped('\n');   // ...and press Enter, as the player would
        } else {
            pendingKey = code;
        }
        // One extra log after the last step shows the final state, since no later step would print
        // it.
        if (pressQueue.isEmpty()) {
            System.out.println("[press-title] after " + pressLast + ": " + pressStateLine());
        }
    }

    /**
     * The letter hotkey a menu/choice line carries at its front
     * ("  J) Journey...") — pressing it is the keyboard equivalent of
     * clicking that line. -1 = prose, not clickable.
     */
    private static int lineHotkey(String line) {
        // "  J) Journey" strips to "J) Journey"; 'J' - 'A' = 9 gives Keys.A + 9, which is Keys.J
        // since libGDX numbers A to Z consecutively. Lowercase, digits and "(press ...)" lines
        // return -1.
        String s = line == null ? "" : line.stripLeading();
        if (s.length() >= 2 && s.charAt(1) == ')' && s.charAt(0) >= 'A' && s.charAt(0) <= 'Z') {
            return Input.Keys.A + (s.charAt(0) - 'A');
        }
        return -1;
    }

    private static boolean in(float[] r, float x, float y) {
        // Rectangles hang down from their top edge in y-up coordinates; zero width never matches.
        return r[2] > 0 && x >= r[0] && x <= r[0] + r[2]
                && y <= r[1] && y >= r[1] - r[3];
    }

    /**
     * Returns the source-line index of the first wrapped row hit, so every row of a wrapped line
     * maps to the same line.
     */
    private int lineIndexAt(float x, float y) {
        for (float[] r : lineRects) {
            if (x >= r[0] && x <= r[0] + r[2] && y <= r[1] && y >= r[1] - r[3]) {
                return (int) r[4];
            }
        }
        return -1;
    }

    /** Turns a click into the key the clicked card or line stands for. */
    private void routeClick() {
        // Input reports y from the top; subtracting from the height puts the click in the same
        // y-up space as the rectangles, which come from the previous render.
        float x = Gdx.input.getX(), y = Gdx.graphics.getHeight() - Gdx.input.getY();
        switch (phase) {
            case MENU, CONFIRM, GENDER -> {
                int idx = lineIndexAt(x, y);
                if (idx >= 0) {
                    int key = lineHotkey(lines.get(idx));
                    if (key != -1) pendingKey = key;   // hotkey = the line (incl. M/F)
                }
            }
            case LOAD_LIST -> {
                int idx = lineIndexAt(x, y);
                if (idx >= 2 && !loadSlots.isEmpty()) {   // 2 header lines, 2 lines/slot
                    int slot = Math.min((idx - 2) / 2, loadSlots.size() - 1);
                    // The first tap on a row only moves the cursor; a tap on the already selected
                    // row loads it.
                    if (slot != loadCursor) { loadCursor = slot; renderLoadList(); }
                    else pendingKey = Input.Keys.ENTER;   // second tap loads
                }
            }
            case ABOUT -> pendingKey = Input.Keys.ESCAPE;   // back
            case STORY, REVEAL -> pendingKey = Input.Keys.ENTER;   // Continue
            case QUESTION -> {
                if (in(cardRectA, x, y)) pendingKey = Input.Keys.A;
                else if (in(cardRectB, x, y)) pendingKey = Input.Keys.B;
            }
            default -> { }   // NAME: typing only
        }
    }

    /**
     * Returns true to consume the character only while naming. Enter commits, code 8 is backspace,
     * and codes 32 to 126 are appended up to 12; anything else is swallowed.
     */
    private boolean handleTyped(char ch) {
        if (phase != Phase.NAME) return false;
        if (ch == '\r' || ch == '\n') {
            String name = nameBuffer.toString().trim();
            // A blank or all-space name keeps the previous avatarName, "Avatar" by default.
            if (!name.isEmpty()) avatarName = name;
            beginGender();
        } else if (ch == 8) {
            if (nameBuffer.length() > 0) nameBuffer.setLength(nameBuffer.length() - 1);
        } else if (ch >= 32 && ch < 127 && nameBuffer.length() < 12) {
            nameBuffer.append(ch);
        }
        return true;
    }

    /** The illustration that carries the current screen (null = no art). */
    private Texture backgroundFor(Phase p) {
        // Every phase maps to an image; render treats a null result as no art and skips backdrop,
        // logo, panel and cards.
        return switch (p) {
            case MENU, CONFIRM, LOAD_LIST, ABOUT -> art.get("intro/title_splash.png");
            case STORY -> art.get("intro/intro_moongate.png");
            case NAME, GENDER, QUESTION, REVEAL -> art.get("intro/gypsy_scene.png");
        };
    }

    /**
     * Input runs first so this frame draws the lines and phase it produced. Then backdrop, logo,
     * frame, panel, text and cards are drawn in that order, with the capture last.
     */
    @Override
    public void render(float delta) {
        handleInput();

        ScreenUtils.clear(0f, 0f, 0.05f, 1f);
        batch.setProjectionMatrix(hudMatrix);
        batch.begin();

        float w = Gdx.graphics.getWidth();
        float h = Gdx.graphics.getHeight();

        Texture bg = backgroundFor(phase);
        boolean illustrated = bg != null;
        // Advances in every phase, but only the story shimmer reads it.
        introTime += Gdx.graphics.getDeltaTime();
        if (illustrated) {
            // The About backdrop is dimmed by tint; the reset below restores full colour for all
            // later draws.
            if (phase == Phase.ABOUT) batch.setColor(0.45f, 0.45f, 0.52f, 1f);
            IntroArt.drawFit(batch, bg, w, h);
            if (phase == Phase.STORY) {
                // The moongate lives: a slow, subtle shimmer (backdrop redrawn at a pulsing alpha).
                float pulse = 0.10f + 0.08f * (float) Math.sin(introTime * 2.2f);
                batch.setColor(1f, 1f, 1f, pulse);
                IntroArt.drawFit(batch, bg, w, h);
            }
            batch.setColor(1f, 1f, 1f, 1f);
        }

        // The logo, height-fit at top-center on the splash.
        Texture logo = illustrated && (phase == Phase.MENU || phase == Phase.CONFIRM)
                ? art.get("intro/title_logo.png") : null;
        if (logo != null) {
            // Height 180, centred at x w/2 at y h - 214; the text then starts at h - 250, below
            // it.
            IntroArt.drawAtHeight(batch, logo, w / 2f, h - 214f, 180f);
        }

        // Decorative frame.
        batch.setColor(0.10f, 0.10f, 0.35f, 1f);
        // Four 4-px bars inset 20 px form the frame, and the 40 px text floor below clears it.
        batch.draw(white, 20, 20, w - 40, 4);
        batch.draw(white, 20, h - 24, w - 40, 4);
        batch.draw(white, 20, 20, 4, h - 44);
        batch.draw(white, w - 24, 20, 4, h - 44);
        batch.setColor(1f, 1f, 1f, 1f);

        // During a card-pair question the text stays LEFT and the cards take
        // the right side — so the wrap width is bounded by the text block,
        // not the whole screen behind the cards.
        boolean cardsShown = illustrated && phase == Phase.QUESTION && creation != null;
        // With cards the text wraps to the left 42% of the width, leaving the right side to the
        // pair.
        int wrapWidth = Ui.wrapCols(cardsShown ? w * 0.42f : w - 200);
        float yStart = logo != null ? h - 250f : h - 70f;
        if (cardsShown) {   // center the (wrapped) question block vertically
            int qLines = 0;
            for (String line : lines) qLines += wrap(line, wrapWidth).size();
            // With h = 720, ten wrapped rows and a 24 px line height: (720 + 240) / 2 = 480, under
            // the h - 60 cap, so the block runs from 480 down to 240, centred.
            yStart = Math.min(h - 60f, (h + qLines * Ui.lineH()) / 2f);
        }
        // Two extra rows leave room for the typed-name line drawn under the text.
        int fitLines = phase == Phase.NAME ? 2 : 0;   // room for the input line
        for (String line : lines) fitLines += wrap(line, wrapWidth).size();
        float needed = 40f + fitLines * Ui.lineH();   // 40 = frame bottom + margin
        // Raises the block so its last row stays above y = 40, but never above h - 44, so a very
        // long block can still run off the bottom.
        if (yStart < needed) yStart = Math.min(h - 44f, needed);   // move the block up so it fits
        // Legibility panel: a translucent slab behind the text lifts it off
        // the painted background without hiding it.
        if (illustrated) {
            // Same row count as fitLines; the slab reaches 28 px above yStart and 6 px below the
            // last row.
            int totalLines = phase == Phase.NAME ? 2 : 0;
            for (String line : lines) totalLines += wrap(line, wrapWidth).size();
            float panelW = cardsShown ? w * 0.46f : w - 160f;
            batch.setColor(0f, 0f, 0.04f, 0.72f);
            batch.draw(white, 40, yStart - totalLines * Ui.lineH() - 6,
                    panelW, totalLines * Ui.lineH() + 34f);
            batch.setColor(1f, 1f, 1f, 1f);
        }

        float y = yStart;
        // Rebuilt each frame, so clicks are tested against what was drawn last.
        lineRects.clear();
        float mouseX = Gdx.input.getX(), mouseY = h - Gdx.input.getY();
        for (int li = 0; li < lines.size(); li++) {
            String line = lines.get(li);
            // Clickable = a key-choice line (hotkey prefix) or a loadable save row.
            boolean clickable = phase == Phase.LOAD_LIST
                    ? li >= 2 && !loadSlots.isEmpty() : lineHotkey(line) != -1;
            for (String wrapped : wrap(line, wrapWidth)) {
                // Each row spans a fixed x 60 to w - 60, whatever the text length; index 4 holds
                // the source-line index.
                float[] r = {60, y, w - 120, Ui.lineH(), li};
                lineRects.add(r);
                // in() reads only the first four values, so the copy matches the row itself.
                boolean hover = clickable && in(new float[]{r[0], r[1], r[2], r[3]}, mouseX, mouseY);
                if (hover) font.setColor(0.6f, 0.9f, 1f, 1f);   // the glow
                font.draw(batch, wrapped, 60, y);
                if (hover) font.setColor(Color.WHITE);
                y -= Ui.lineH();
            }
        }
        if (phase == Phase.NAME) {
            // Drawn 10 px below the last row, with a trailing underscore as the cursor.
            font.draw(batch, "> " + nameBuffer + "_", 60, y - 10f);
        }

        // ---- The casting: the current pair of cards, right of the text ----
        if (cardsShown && !creation.isDone()) {
            Virtue[] pair = creation.currentPair();
            Texture ca = art.card(pair[0]), cb = art.card(pair[1]);
            float cardH = Math.min(h * 0.55f, 420f);
            // At 1280x720: cardH = min(396, 420) = 396, cardW = 297, total 612; cx = min(921.6,
            // 950) = 921.6, so the cards centre at about 764 and 1079.
            float cardW = cardH * 0.75f;   // 3:4 card aspect
            float gap = 18f;
            // Keep the pair clear of the text block — push right, don't overlap:
            // the wrap width above already reserves the left ~42%.
            float total = 2 * cardW + gap;
            float cx = Math.min(w * 0.72f, w - 24f - total / 2f), cy = (h - cardH) / 2f;
            if (ca != null) IntroArt.drawAtHeight(batch, ca, cx - (cardW + gap) / 2f, cy, cardH);
            if (cb != null) IntroArt.drawAtHeight(batch, cb, cx + (cardW + gap) / 2f, cy, cardH);
            // Assumes drawAtHeight centres each card on x with its bottom at cy; the hit boxes
            // span a 297 px width and run from cy + cardH down.
            cardRectA[0] = cx - (cardW + gap) / 2f - cardW / 2f; cardRectA[1] = cy + cardH; cardRectA[2] = cardW; cardRectA[3] = cardH;
            cardRectB[0] = cx + (cardW + gap) / 2f - cardW / 2f; cardRectB[1] = cy + cardH; cardRectB[2] = cardW; cardRectB[3] = cardH;
            // Hover: a glow frame around the card under the mouse.
            float mx = Gdx.input.getX(), my = h - Gdx.input.getY();
            float[] hoverCard = in(cardRectA, mx, my) ? cardRectA
                    : in(cardRectB, mx, my) ? cardRectB : null;
            if (hoverCard != null) {
                batch.setColor(0.6f, 0.9f, 1f, 0.9f);   // hover glow
                batch.draw(white, hoverCard[0] - 3, hoverCard[1] - hoverCard[3] - 3, hoverCard[2] + 6, 3);
                batch.draw(white, hoverCard[0] - 3, hoverCard[1], hoverCard[2] + 6, 3);
                batch.draw(white, hoverCard[0] - 3, hoverCard[1] - hoverCard[3], 3, hoverCard[3]);
                batch.draw(white, hoverCard[0] + hoverCard[2], hoverCard[1] - hoverCard[3], 3, hoverCard[3]);
                batch.setColor(1f, 1f, 1f, 1f);
            }
        } else {
            // Zero width stops stale rectangles from matching outside a live question.
            cardRectA[2] = 0; cardRectB[2] = 0;
        }
        // REVEAL: the chosen virtue's card beside the text.
        if (illustrated && phase == Phase.REVEAL && creation != null && creation.isDone()) {
            Texture cardWon = art.card(creation.chosenVirtue());
            if (cardWon != null) {
                float cardH = Math.min(h * 0.55f, 420f);
                // Half the card width is cardH * 0.375, so the revealed card's right edge stays at
                // least 24 px from the window edge.
                float cx = Math.min(w * 0.72f, w - 24f - cardH * 0.375f);
                IntroArt.drawAtHeight(batch, cardWon, cx, (h - cardH) / 2f, cardH);
            }
        }
        batch.end();

        framesRendered++;
        // The back buffer is read on exactly the second render; writePNG's true flips the rows
        // because the buffer is read bottom-up. The app then exits.
        if (screenshotPath != null && framesRendered == 2) {
            Pixmap frame = Pixmap.createFromFrameBuffer(0, 0,
                    Gdx.graphics.getBackBufferWidth(), Gdx.graphics.getBackBufferHeight());
            try {
                PixmapIO.writePNG(Gdx.files.absolute(screenshotPath), frame, -1, true);
                Gdx.app.log("U4Refurb", "Screenshot saved: " + screenshotPath);
            } finally {
                frame.dispose();
            }
            Gdx.app.exit();
        }
    }

    /**
     * Keeps the projection in pixels; lines rewrap on the next render since wrap width comes from
     * the current size.
     */
    @Override
    public void resize(int width, int height) {
        hudMatrix.setToOrtho2D(0f, 0f, width, height);
    }

    /**
     * Sets the title music context and advances audio each frame before any key is read.
     */
    private void handleInput() {
        AudioManager audio = AudioManager.get();
        audio.setContext(AudioManager.Context.TITLE);
        audio.update(Gdx.graphics.getDeltaTime());
        // comma = mute; in the name prompt a comma is text
        if (keyHit(Input.Keys.COMMA) && phase != Phase.NAME) audio.toggleMute();
        // An injected key lives one frame: cleared here, then set again by the script and by a
        // click, so a click in the same frame overrides a scripted key.
        pendingKey = -1;
        drainPressQueue(Gdx.graphics.getDeltaTime());   // scripted title flow
        if (Gdx.input.justTouched()) routeClick();
        // F7 / F8 shrink / grow the text live.
        if (keyHit(Input.Keys.F7) || keyHit(Input.Keys.F8)) {
            // F8 wins if both keys are down, giving +1; the new size is saved to the config so it
            // persists.
            Ui.setSize(Ui.size() + (keyHit(Input.Keys.F8) ? 1 : -1));
            U4Config cfg = U4Config.load();
            cfg.textSize = Ui.size();
            cfg.save();
            if (phase == Phase.MENU) showMenu();   // rebuild lines at the new metrics
        }
        switch (phase) {
            case MENU -> {
                if (saveExists && keyHit(Input.Keys.J)) {
                    // Screen changes are posted so this frame finishes on this screen before the
                    // game switches.
                    Gdx.app.postRunnable(game::continueQuest);
                } else if (saveExists && keyHit(Input.Keys.L)) {
                    showLoadList();
                } else if (keyHit(Input.Keys.D)) {   // available even when no save exists
                    // Re-run onboarding's folder picker to locate or change the data.
                    Gdx.app.postRunnable(() -> game.showOnboarding(
                            "Choose where thy Ultima IV data lives (current data stays "
                            + "until thou pickest anew; Esc quits)."));
                } else if (keyHit(Input.Keys.T)) {
                    game.cycleTextSize();
                    showMenu();
                } else if (keyHit(Input.Keys.A)) {
                    showAbout();
                } else if (keyHit(Input.Keys.N)) {
                    // The data is checked before the story; on a problem onboarding is shown at
                    // once and the return skips the other phases.
                    String problem = game.validateDataForPlay();   // data gate before the story
                    if (problem != null) { game.showOnboarding(problem); return; }
                    if (saveExists) {
                        phase = Phase.CONFIRM;
                        lines.clear();
                        lines.add("Saved quests already exist.");
                        lines.add("");
                        lines.add("A new game is a fresh quest; it will not erase thy existing saves");
                        lines.add("unless thou dost overwrite a slot from within the game.");
                        lines.add("");
                        lines.add("  Y) Yes, begin a new quest");
                        lines.add("  N) No - return to the menu");
                    } else {
                        beginStory();
                    }
                } else if (keyHit(Input.Keys.Q) || keyHit(Input.Keys.ESCAPE)) {
                    Gdx.app.exit();
                }
            }
            case CONFIRM -> {
                if (keyHit(Input.Keys.Y)) beginStory();
                else if (keyHit(Input.Keys.N) || keyHit(Input.Keys.ESCAPE)) showMenu();
            }
            case LOAD_LIST -> {
                // Escape is handled before the empty check, so the way back works with no saves.
                if (keyHit(Input.Keys.ESCAPE)) { showMenu(); return; }
                if (loadSlots.isEmpty()) return;
                if (keyHit(Input.Keys.UP)) {
                    // floorMod wraps: with three slots, up from 0 gives 2 and down from 2 gives 0.
                    loadCursor = Math.floorMod(loadCursor - 1, loadSlots.size());
                    renderLoadList();
                } else if (keyHit(Input.Keys.DOWN)) {
                    loadCursor = Math.floorMod(loadCursor + 1, loadSlots.size());
                    renderLoadList();
                } else if (keyHit(Input.Keys.ENTER) || keyHit(Input.Keys.NUMPAD_ENTER)) {
                    // The slot id is read now so the posted load uses this frame's cursor.
                    String slotId = loadSlots.get(loadCursor).id();
                    Gdx.app.postRunnable(() -> game.loadFromSlot(slotId));
                }
            }
            case ABOUT -> {
                if (keyHit(Input.Keys.ESCAPE) || keyHit(Input.Keys.ENTER)
                        || keyHit(Input.Keys.NUMPAD_ENTER)) {
                    showMenu();
                }
            }
            case STORY -> {
                if (keyHit(Input.Keys.ENTER) || keyHit(Input.Keys.NUMPAD_ENTER)) {
                    storyPage++;
                    // The page counter is bumped first; from page 4 it goes to 5, 10 reaches the
                    // beat count, and naming begins.
                    if (storyPage * 2 >= STORY_BEATS.length) beginName();
                    else showStoryPage();
                } else if (keyHit(Input.Keys.ESCAPE)) {
                    showMenu();
                }
            }
            case GENDER -> {
                if (keyHit(Input.Keys.M)) {
                    avatarGender = Gender.MALE;
                    beginQuestions();
                } else if (keyHit(Input.Keys.F)) {
                    avatarGender = Gender.FEMALE;
                    beginQuestions();
                } else if (keyHit(Input.Keys.ESCAPE)) {
                    // Escape returns to naming with an empty buffer; the gender is kept until M or
                    // F is pressed again.
                    beginName();
                }
            }
            case NAME -> { /* typing goes through the InputAdapter above */ }
            case QUESTION -> {
                // Both keys are read up front; if both arrive in one frame, 'a' is the answer.
                boolean a = keyHit(Input.Keys.A);
                boolean b = keyHit(Input.Keys.B);
                if (a || b) {
                    // answer returns true once the casting is complete, which moves to the reveal;
                    // otherwise the next pair is shown.
                    if (creation.answer(a ? 'a' : 'b')) reveal();
                    else showQuestion();
                }
            }
            case REVEAL -> {
                if (keyHit(Input.Keys.ENTER) || keyHit(Input.Keys.NUMPAD_ENTER)) {
                    // Copies go into locals so the posted call receives the values as they stand
                    // this frame.
                    String name = avatarName;
                    GypsyCreation done = creation;
                    Gender g = avatarGender;
                    Gdx.app.postRunnable(() -> game.journeyOnward(name, done, g));
                }
            }
        }
    }

    /**
     * Greedy word wrap by character count: "the quick brown" at width 10 cuts at the space at 9,
     * giving "the quick" and "brown". With no usable space the line is cut hard at width. Empty
     * text still yields one empty row, so blank lines keep their height.
     */
    private static List<String> wrap(String text, int width) {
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

    /**
     * Frees the batch, the white texture and the intro art; the font from Ui is not disposed here.
     */
    @Override
    public void dispose() {
        batch.dispose();
        white.dispose();
        art.dispose();
    }
}
