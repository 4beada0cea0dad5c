package com.soldelio.u4refurb;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.soldelio.u4refurb.audio.AudioManager;
import com.soldelio.u4refurb.data.AppDirs;
import com.soldelio.u4refurb.data.AvatarExe;
import com.soldelio.u4refurb.data.ConReader;
import com.soldelio.u4refurb.data.DngReader;
import com.soldelio.u4refurb.data.DungeonRegistry;
import com.soldelio.u4refurb.data.Onboarding;
import com.soldelio.u4refurb.data.SaveGame;
import com.soldelio.u4refurb.data.SaveSlots;
import com.soldelio.u4refurb.data.Settlement;
import com.soldelio.u4refurb.data.SettlementMap;
import com.soldelio.u4refurb.data.Settlements;
import com.soldelio.u4refurb.data.Shrines;
import com.soldelio.u4refurb.data.TitleExe;
import com.soldelio.u4refurb.data.TlkReader;
import com.soldelio.u4refurb.data.U4Config;
import com.soldelio.u4refurb.data.U4DataLocator;
import com.soldelio.u4refurb.data.UltReader;
import com.soldelio.u4refurb.data.Vendors;
import com.soldelio.u4refurb.gfx.ModernTileset;
import com.soldelio.u4refurb.gfx.OriginalEgaTileset;
import com.soldelio.u4refurb.gfx.PlaceholderTileset;
import com.soldelio.u4refurb.gfx.ShapesEga;
import com.soldelio.u4refurb.gfx.Tileset;
import com.soldelio.u4refurb.map.WorldMap;
import com.soldelio.u4refurb.render.DataMissingScreen;
import com.soldelio.u4refurb.render.EquipmentOverlay;
import com.soldelio.u4refurb.render.TitleScreen;
import com.soldelio.u4refurb.render.Ui;
import com.soldelio.u4refurb.render.WeaponArt;
import com.soldelio.u4refurb.render.WorldMapScreen;
import com.soldelio.u4refurb.world.Armor;
import com.soldelio.u4refurb.world.ArmorTier;
import com.soldelio.u4refurb.world.CharacterClass;
import com.soldelio.u4refurb.world.Creature;
import com.soldelio.u4refurb.world.Dialogue;
import com.soldelio.u4refurb.world.DungeonState;
import com.soldelio.u4refurb.world.EnchantGlow;
import com.soldelio.u4refurb.world.GameState;
import com.soldelio.u4refurb.world.Gender;
import com.soldelio.u4refurb.world.GypsyCreation;
import com.soldelio.u4refurb.world.Magic;
import com.soldelio.u4refurb.world.Party;
import com.soldelio.u4refurb.world.PartyMember;
import com.soldelio.u4refurb.world.QuestItems;
import com.soldelio.u4refurb.world.Spell;
import com.soldelio.u4refurb.world.Terrain;
import com.soldelio.u4refurb.world.Transport;
import com.soldelio.u4refurb.world.Virtue;
import com.soldelio.u4refurb.world.Weapon;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

/**
 * The game shell: a libGDX {@link Game} that owns the screen lifecycle and the
 * collaborators every screen shares (the {@link FolderPicker} seam, the startup
 * {@link Options}), and drives the boot sequence — find the data dir, decode it,
 * restore or create the party, then hand off to the {@link TitleScreen} /
 * {@link WorldMapScreen}. If no data directory can be found, the setup screen
 * ({@link DataMissingScreen}) is shown instead.
 */
public class U4RefurbGame extends Game {
    private static final String TAG = "U4Refurb";

    /** Spawn when no creation/save exists and no --start-x/--start-y position was given. */
    public static final int DEFAULT_START_X = 86;
    public static final int DEFAULT_START_Y = 108;

    /** Everything the optional command-line boot switches set. Named fields, not
     *  a map - a typo for a flag becomes a compile error. */
    public static class Options {
        // ── boot / where the run starts ────────────────────────────────────
        public String dataDirOverride;   // --data, bypasses locate/validate
        public String startTileset;      // --tileset
        public String screenshotPath;    // --screenshot
        public Integer startX, startY;   // --start-x, --start-y
        public Long startMoves;          // --moves
        public Long seed;                // --seed (deterministic RNG)
        public boolean ghost;            // --ghost: no-clip
        public String enterName;         // --enter: start in a named settlement
        public String talkName;          // --talk
        public boolean newGame;          // --new-game: skip loading a save, start fresh
        public String notebookTab;       // --notebook
        // ── creation ───────────────────────────────────────────────────────
        public String className;         // --class (avatar)
        public Gender avatarGender;      // --gender (avatar appearance)
        public Integer windDir;          // --wind (locked)
        public final Map<String, Integer> karmaSets = new HashMap<>(); // --karma VIRTUE=V
        // ── party ──────────────────────────────────────────────────────────
        public String avatarName;        // --name: rename avatar
        public Integer giveGold;         // --give gold=
        public Integer giveFood;         // --give food= (whole rations)
        public Integer giveXp;           // --give xp= (avatar)
        public final Map<Spell, Integer> giveMixtures = new HashMap<>(); // --give-mix
        public final List<String> joinNames = new ArrayList<>();     // --join
        public final List<String> giveRunes = new ArrayList<>();     // --give rune=
        public final List<String> giveItems = new ArrayList<>();     // --give item=
        public final List<String> giveStones = new ArrayList<>();    // --give stone=
        public final List<String> giveWeapons = new ArrayList<>();   // --give weapon=
        public final List<String> giveArmor = new ArrayList<>();     // --give armor=
        public final List<String> wearSpecs = new ArrayList<>();     // --wear
        public final List<String> readySpecs = new ArrayList<>();    // --ready
        // ── gear / supplies ────────────────────────────────────────────────
        public Integer giveTorches;      // --give torches=
        public Integer giveGems;         // --give gems=
        public Integer giveKeys;         // --give keys=
        public Float weaponScale;        // --weapon-scale
        public boolean abyssReady;       // --abyss-ready
        public boolean ztatsQuest;       // --ztats-quest
        public String shrineName;        // --shrine
        public Integer roomIndex;        // --room
        public boolean codex;            // --codex
        public final List<String> giveTransports = new ArrayList<>(); // transports parked beside the party
        // ── demo / debug switches (each is a one-flag playthrough) ─────────
        public boolean lbDemo;           // --lb
        public boolean giveSextant;      // --give sextant
        public String fightName;         // --fight
        public String fightCast;         // --fight-cast
        public boolean mixUi;            // --mix-ui
        public String shopType;          // --shop type[:input,input...]
        public boolean broadside;        // --broadside
        public String dungeonName;       // --dungeon
        public Integer dungeonLevel;     // --level (1-8, used with --dungeon)
        public String themeName;         // --theme
        public boolean title;            // --title: screenshot the title screen
        public boolean gypsyDemo;        // --gypsy: jump to the questions
        public boolean appearanceDemo;   // --appearance: jump to the gender phase
        public boolean aboutDemo;        // --about: jump to the about page
        public boolean storyDemo;        // --story: jump to the story
        public boolean firstRunDemo;     // --first-run: force onboarding
        public String firstRunPhase;     //   (phase: import|success)
        public boolean crashTest;        // --crash-test: force a fatal exception
        public String resizeTest;        // --resize-test WxH (resize after boot, proves a live resize)
        public boolean audioTrace;       // --audio-trace: run a timed fight/flee script and dump audio state every 30 frames
        public boolean showTitle;        // show the title screen before the world
        public String spawnName;         // --spawn
        public boolean radar;            // --radar
        public boolean worldmap;         // --worldmap
        public boolean tweenTrace;       // --tween-trace
        public boolean openEquipment;    // --equipment
        public String glowPreview;       // --glow blue|purple|red|none (solid glow-colour override)
        public String pressKeys;         // --press: a sequence of named keys fired at the active
                                         //   screen after boot; a part before ">>" goes to the
                                         //   title screen, the rest to the world screen.
        public boolean ztats;            // --ztats
        public boolean ztatsVirtues;     // --ztats-virtues (open the Virtues ztat inside the stats sheet)
        public boolean saveMenu;         // --save-menu
        public boolean saveMenuNaming;   // --save-menu-naming (SAVE menu, then open NAME A NEW SAVE)
    }

    public final FolderPicker folderPicker;
    private final Options options;
    private U4Config config;
    private GameState currentState;
    private WorldMapScreen activeScreen;
    private Path resolvedDataDir;
    private GypsyCreation pendingCreation;
    private String pendingName;
    private Gender pendingGender;
    private String pendingLoadSlot;   // set by the title screen's load picker
    private boolean createdThisBoot;
    private String loadedSlotId;      // the slot this session is bound to
    public Long creationSeed;         // --seed
    /** Opaque seam — hand it any OS native-folder-picker adapter; {@code null} = none. */
    public U4RefurbGame(FolderPicker folderPicker, Options options) {
        this.folderPicker = folderPicker;
        this.options = options;
    }

    @Override
    public void create() {
        config = U4Config.load();
        if (config.textSize > 0) Ui.setSize(config.textSize);
        // A forced crash is thrown before any data lookup or screen exists, so the crash-log
        // handler is exercised at the earliest point of the boot.
        if (options.crashTest) {
            throw new IllegalStateException("(--crash-test) forced crash to prove the crash-log handler");
        }
        // The onboarding demo returns before any data directory is looked up, so resolvedDataDir
        // stays null for this run.
        if (options.firstRunDemo) {
            Gdx.app.log(TAG, "(--first-run) showing the onboarding screen.");
            DataMissingScreen onboarding = new DataMissingScreen(this, null, options.screenshotPath);
            // The phase is matched case-insensitively; any other value, or none, shows the
            // screen's default page.
            if ("import".equalsIgnoreCase(options.firstRunPhase)) onboarding.debugShowImport();
            if ("success".equalsIgnoreCase(options.firstRunPhase)) onboarding.debugShowSuccess();
            setScreen(onboarding);
            return;
        }
        Path dataDir = null;
        // Lookup order is --data, then the remembered directory, then a scan; each later step runs
        // only while dataDir is still null. --data is checked only with isU4DataDir, not the full
        // validateForPlay.
        if (options.dataDirOverride != null) {
            Path p = Path.of(options.dataDirOverride);
            if (U4DataLocator.isU4DataDir(p)) {
                dataDir = p;
                Gdx.app.log(TAG, "Using U4 data directory from --data: " + p);
            } else {
                Gdx.app.error(TAG, "--data directory is not a U4 data directory (needs WORLD.MAP + SHAPES.EGA): " + p);
            }
        }
        // Stays null unless a remembered directory was rejected; only then does the setup screen
        // carry a reason.
        String rememberedProblem = null;
        if (dataDir == null && config.dataDir != null) {
            Path p = Path.of(config.dataDir);
            rememberedProblem = Onboarding.validateForPlay(p);     // full validation, not hasWorldMap()
            if (rememberedProblem == null) {
                dataDir = p;
                Gdx.app.log(TAG, "Using remembered U4 data directory (re-validated): " + p);
            } else {
                Gdx.app.error(TAG, "Remembered U4 data directory rejected: " + rememberedProblem);
                // The config is re-read from disk before writing, so only dataDir changes in what
                // is saved back.
                config = U4Config.load();   // forget the rejected directory
                config.dataDir = null;
                config.save();
            }
        }
        if (dataDir == null) {
            Gdx.app.log(TAG, "Scanning common locations for U4 data files (WORLD.MAP + SHAPES.EGA)...");
            // The scan starts from the working directory, made absolute and normalized.
            Path scanned = U4DataLocator.scan(Path.of(".").toAbsolutePath().normalize());
            if (scanned != null && Onboarding.validateForPlay(scanned) == null) {
                dataDir = scanned;
                Gdx.app.log(TAG, "Found U4 data directory: " + dataDir);
            } else if (scanned != null) {
                // Consistent with validation: a scan hit not ALSO readable by the same
                // validation Continue uses must not reach startWorld() as though it worked.
                Gdx.app.log(TAG, "Scan hit " + scanned + " but it failed full validation - ignoring.");
            }
        }
        if (dataDir != null) {
            this.resolvedDataDir = dataDir;
            // creationSeed is set from --seed only once a data directory is known.
            this.creationSeed = options.seed;
            // Move a legacy save into the slot system, if there is one.
            String migrated = SaveSlots.migrateLegacyIfNeeded();
            if (migrated != null) Gdx.app.log(TAG, migrated);
            if (options.showTitle) {
                // The title screen's text comes from TITLE.EXE. Harmless if it fails
                // (the screens fall back to terse text).
                try { TitleExe.load(dataDir); } catch (Exception e) {
                    Gdx.app.error(TAG, "TITLE.EXE text unavailable (story/questions will be terse)", e);
                }
                TitleScreen title = new TitleScreen(this,
                        SaveSlots.anyExist() && !options.newGame,
                        options.title ? options.screenshotPath : null);
                // --appearance wins over --gypsy; --about and --story are applied independently
                // after it.
                if (options.appearanceDemo) title.debugJumpToGender();
                else if (options.gypsyDemo) title.debugJumpToQuestions();
                if (options.aboutDemo) title.debugJumpToAbout();
                if (options.storyDemo) title.debugJumpToStory();
                if (options.pressKeys != null) {
                    // The part before ">>" goes to the title screen; the rest is kept
                    // for the world screen.
                    int bar = options.pressKeys.indexOf(">>");
                    String clicks = bar >= 0 ? options.pressKeys.substring(0, bar) : options.pressKeys;
                    options.pressKeys = bar >= 0 ? options.pressKeys.substring(bar + 2) : null;
                    title.debugPressKeys(clicks);
                }
                setScreen(title);
            } else startWorld(dataDir);
        } else {
            Gdx.app.log(TAG, "No U4 data directory found — showing setup screen.");
            // A reason is shown only when a remembered directory was rejected; a first run or a
            // failed scan shows the plain setup screen.
            setScreen(new DataMissingScreen(this, rememberedProblem == null ? null
                    : "Thy Ultima IV data is incomplete or missing - let us find it. (" + rememberedProblem + ")"));
        }
    }

    /** CONTINUE: resume the newest slot (or a fresh character if none). */
    public void continueQuest() { pendingLoadSlot = null; startWorld(resolvedDataDir); }

    /** Load a specific slot chosen on the title screen's LOAD GAME picker. */
    public void loadFromSlot(String slotId) { pendingLoadSlot = slotId; startWorld(resolvedDataDir); }

    /** Journey onward with the answers from the Gypsy's consult. */
    public void journeyOnward(String name, GypsyCreation creation) { journeyOnward(name, creation, null); }
    /** Journey onward, with an explicit appearance from the gender screen
     *  (overrides the look {@code buildAvatar} sets). */
    public void journeyOnward(String name, GypsyCreation creation, Gender gender) {
        this.pendingName = name;
        this.pendingCreation = creation;
        this.pendingGender = gender;
        startWorld(resolvedDataDir);
    }

    /**
     * Re-run full validation against the resolved data directory - the same check
     * {@code create()} uses.
     *
     * @return {@code null} when playable, else a human reason
     */
    public String validateDataForPlay() { return Onboarding.validateForPlay(resolvedDataDir); }

    @Override
    public void render() {
        // The frame counter advances while --resize-test is set, and the resize fires once, on
        // frame 12. It shares debugFrames with --audio-trace, which then reads it without a
        // second step.
        if (options.resizeTest != null && ++debugFrames == 12) {
            try {
                // The value is lower-cased first, so "1280X720" also parses. A missing half or a
                // non-number lands in the catch and is only logged; there is no retry.
                String[] wh = options.resizeTest.toLowerCase().split("x");
                Gdx.graphics.setWindowedMode(Integer.parseInt(wh[0]), Integer.parseInt(wh[1]));
                Gdx.app.log(TAG, "(--resize-test) window resized to " + options.resizeTest);
            } catch (Exception e) {
                Gdx.app.error(TAG, "--resize-test expects WxH, got " + options.resizeTest);
            }
        }
        // Audio soak (--audio-trace): scripted cue/context sequence, audio-state
        // dumps every 30 frames. Drives AudioManager directly (no real input) so the
        // scenarios of the crossfade rules are reproducible unattended.
        if (options.audioTrace) {
            // Frame numbers, not time, drive the script, so each scenario fires at the same point
            // on every run.
            AudioManager audio = AudioManager.get();
            int f = options.resizeTest != null ? debugFrames : ++debugFrames;
            if (f == 30) { audio.setContext(AudioManager.Context.COMBAT); Gdx.app.log(TAG, "(audio-trace) A: fight 1 START"); }
            else if (f == 120) { audio.playCue(AudioManager.Context.VICTORY); audio.setContext(AudioManager.Context.OVERWORLD); Gdx.app.log(TAG, "(audio-trace) A: VICTORY (fanfare should be the ONLY stream)"); }
            else if (f == 240) { audio.setContext(AudioManager.Context.TOWN); Gdx.app.log(TAG, "(audio-trace) B: walked into TOWN mid-fanfare (resume must be TOWN)"); }
            else if (f == 660) { audio.setContext(AudioManager.Context.COMBAT); Gdx.app.log(TAG, "(audio-trace) C: fight 2 START"); }
            else if (f == 780) { audio.playCue(AudioManager.Context.VICTORY); audio.setContext(AudioManager.Context.OVERWORLD); Gdx.app.log(TAG, "(audio-trace) C: VICTORY"); }
            else if (f == 840) { audio.setContext(AudioManager.Context.COMBAT); Gdx.app.log(TAG, "(audio-trace) C: IMMEDIATE fight 3 (fanfare must be superseded)"); }
            else if (f == 960) { audio.setContext(AudioManager.Context.DUNGEON); Gdx.app.log(TAG, "(audio-trace) C: fled into DUNGEON"); }
            // Real elapsed seconds are summed alongside the frame count, so the log shows both.
            audioTraceSeconds += Gdx.graphics.getDeltaTime();
            if (f % 30 == 0) Gdx.app.log(TAG, String.format("(audio-trace) f%04d t=%5.1fs  %s", f, audioTraceSeconds, audio.audioStateLine()));
            // The trace ends the app at frame 1800, i.e. after 60 state dumps.
            if (f >= 1800) { Gdx.app.log(TAG, "(audio-trace) done"); Gdx.app.exit(); }
        }
        // The active screen renders after the debug hooks, so a cue set this frame is already in
        // place when it draws.
        super.render();
    }
    private float audioTraceSeconds;
    private int debugFrames;

    /** Grow the UI text scale one notch (wrapping back to the smallest), persist
     *  it, and hand it back so the live screen can re-snap immediately. */
    public int cycleTextSize() {
        // Sizes run 1 to 7 and wrap: 3 becomes 4, 7 becomes 1.
        Ui.setSize(Ui.size() % Ui.MAX_SIZE + Ui.MIN_SIZE);
        // Re-read before writing, as with dataDir, so other saved fields are not overwritten by
        // stale values.
        config = U4Config.load();
        config.textSize = Ui.size();
        config.save();
        return config.textSize;
    }

    /** Switch to the onboarding screen with a reason (used by the live-play
     *  safety net when a U4 file turns out to be missing/unreadable mid-game). */
    public void showOnboarding(String reason) {
        Gdx.app.error(TAG, "Data problem - routing to onboarding: " + reason);
        // libGDX's setScreen only hides the old screen, so it is disposed here explicitly before
        // the switch.
        if (screen != null) {
            screen.dispose();
        }
        setScreen(new DataMissingScreen(this, reason));
    }

    /** Onboarding finished: remember the dir, then go to the title screen. */
    public void enterTitleAfterOnboarding(Path dataDir) {
        this.resolvedDataDir = dataDir;
        this.creationSeed = options.seed;
        // A temp or test location is still used for this session but never remembered.
        if (!Onboarding.isForbiddenDataLocation(dataDir)) {
            config = U4Config.load();
            config.dataDir = dataDir.toAbsolutePath().toString();
            config.save();
        }
        String migrated = SaveSlots.migrateLegacyIfNeeded();
        if (migrated != null) Gdx.app.log(TAG, migrated);
        try { TitleExe.load(dataDir); } catch (Exception e) {
            Gdx.app.error(TAG, "TITLE.EXE text unavailable (story/questions will be terse)", e);
        }
        if (screen != null) {
            screen.dispose();
        }
        // This path applies no debug jumps and no screenshot.
        setScreen(new TitleScreen(this, SaveSlots.anyExist() && !options.newGame, null));
    }

    /** Build the world from a validated data dir and show the map. */
    public void startWorld(Path dataDir) {
        try {
            // The file name is matched case-insensitively in the data directory.
            Path worldMapPath = U4DataLocator.findFileIgnoreCase(dataDir, "WORLD.MAP");
            WorldMap map = WorldMap.load(worldMapPath);
            Gdx.app.log(TAG, "Data directory: " + dataDir.toAbsolutePath());
            Gdx.app.log(TAG, "WORLD.MAP loaded: 256x256 tiles (" + map.tileCount() + " total)");
            // The directory is remembered as soon as WORLD.MAP loads, before the rest of the boot
            // runs.
            if (!Onboarding.isForbiddenDataLocation(dataDir)) {
                config = U4Config.load();
                config.dataDir = dataDir.toAbsolutePath().toString();
                config.save();
            } else Gdx.app.log(TAG, "Data dir is in a temp/test location - NOT remembering it: " + dataDir);

            // One cached loader is shared by the save resolver, --enter and the world screen, so
            // each settlement file is parsed at most once per startWorld call.
            WorldMapScreen.SettlementLoader loader = makeLoader(dataDir);

            // Restore or create the game.
            SaveGame.SettlementResolver resolver = name -> {
                Settlement s = Settlements.byName(name);
                if (s == null) throw new IllegalArgumentException("Unknown settlement in save: " + name);
                return loader.load(s);
            };
            // Dungeon loader (cached), mirroring the settlement loader above.
            Map<String, DngReader.DungeonData> dngCache = new HashMap<>();
            Function<String, DngReader.DungeonData> dngLoader = name ->
                    dngCache.computeIfAbsent(name, n -> {
                        try {
                            DungeonRegistry.DungeonInfo inf = DungeonRegistry.byName(n);
                            return DngReader.load(dataDir, inf.dngFile(), inf.name());
                        } catch (Exception e) { throw new RuntimeException(e); }
                    });
            // Each call builds a new DungeonState, but the parsed dungeon data is shared from the
            // cache.
            SaveGame.DungeonResolver dngResolver = name -> new DungeonState(
                    DungeonRegistry.byName(name), dngLoader.apply(name));

            GameState state = null;
            // Reset so a new game stays unbound to any slot until its first save.
            loadedSlotId = null;
            // A pending creation or --new-game skips save loading entirely.
            if (pendingCreation == null && !options.newGame) {
                // Booted via load (or the most-recent slot on a plain relaunch).
                String slotId = pendingLoadSlot != null ? pendingLoadSlot : SaveSlots.mostRecentId();
                if (slotId != null) try {
                    SaveGame.SaveData sd = SaveSlots.read(slotId);
                    // A null read is treated like no save, and a new game follows.
                    if (sd != null) {
                        state = SaveGame.restore(map, sd, resolver, dngResolver);
                        // Set only after restore succeeds, so a failed load leaves the session
                        // unbound.
                        loadedSlotId = slotId;
                        Gdx.app.log(TAG, "Loaded slot '" + slotId + "' (moves=" + state.moves()
                                + ", " + state.journal.entries().size() + " journal entries, in " + state.context().name + ")");
                    }
                } catch (Exception e) { Gdx.app.error(TAG, "Failed to load slot '" + slotId + "' - starting a new game", e); }
            }
            // Cleared on every path, so a later startWorld from journeyOnward cannot reuse an old
            // pick; --new-game, like --press, counts for the first start only.
            pendingLoadSlot = null;
            options.newGame = false;
            // Diagnostic: log each restored member's class and gender, so the
            // Avatar's appearance can be checked.
            if (state != null) {
                StringBuilder gl = new StringBuilder();
                for (PartyMember mm : state.party.members) {
                    gl.append("  ").append(mm.name).append('/').append(mm.klass.name().toLowerCase(Locale.ROOT))
                      .append('=').append(mm.gender);
                }
                Gdx.app.log(TAG, "Restored appearances (member 0 = Avatar):" + gl);
            }
            if (state == null) {
                // Spawn priority per axis: --start-x/--start-y, then the creation's start position,
                // then DEFAULT_START_X/Y.
                int[] spawn = pendingCreation != null ? pendingCreation.startPosition() : null;
                state = new GameState(map,
                        options.startX != null ? options.startX : (spawn != null ? spawn[0] : DEFAULT_START_X),
                        options.startY != null ? options.startY : (spawn != null ? spawn[1] : DEFAULT_START_Y),
                        options.startMoves != null ? options.startMoves : 0,
                        options.seed != null ? options.seed : System.nanoTime());
                if (pendingCreation != null) {
                    int[] karma = new int[8];   // filled in by buildAvatar
                    PartyMember avatar = pendingCreation.buildAvatar(pendingName, karma);
                    // Appearance priority: the gender-screen pick, then --gender, then whatever
                    // buildAvatar set.
                    if (pendingGender != null) avatar.gender = pendingGender;   // the gender-screen pick
                    else if (options.avatarGender != null) avatar.gender = options.avatarGender;   // demo flag
                    state.party.applyCreation(avatar, karma);
                    // The journal entry is written after the GameState exists, so it quotes the
                    // actual spawn square.
                    state.journal.addEvent(0, "The Fair", "The gypsy's cards name thee: "
                            + avatar.klass.displayName() + " - the way of "
                            + pendingCreation.chosenVirtue().displayName + ". "
                            + avatar.name + "'s quest begins at ("
                            + state.x() + "," + state.y() + ").");
                    Gdx.app.log(TAG, "Created " + avatar.name + " the " + avatar.klass.displayName()
                            + " (STR " + avatar.str + " DEX " + avatar.dex + " INT " + avatar.intel
                            + ", Lv" + avatar.level + ")");
                    Gdx.app.log(TAG, "Avatar appearance: " + avatar.gender + " (doll key "
                            + avatar.klass.name().toLowerCase(Locale.ROOT) + "_" + avatar.gender.token + "_<look>)");
                    // The pending answers are cleared only after a successful creation; if
                    // anything above throws they survive for a retry.
                    pendingCreation = null;
                    pendingName = null;
                    pendingGender = null;
                    // The autosave for a new character is deferred until currentState is assigned,
                    // since saveNow reads currentState.
                    createdThisBoot = true;
                }
            } else if (options.startX != null && options.startY != null) {
                // On a restored save --start-x/--start-y apply only when both coordinates were given.
                state.teleport(options.startX, options.startY); // explicit test spawn wins over a save
            }
            state.ghostMode = options.ghost;
            // Grants run after restore or creation on every boot path, so --class, --name and the
            // rest override what the save or the gypsy produced.
            applyPartyGrants(state, options);
            // --give-mix (repeatable): stack that many mixtures for the named spell.
            GameState stateForGrants = state;
            options.giveMixtures.forEach((spell, n) -> grantMixtures(stateForGrants, spell, n));
            applyTransportGrants(state, options);
            if (options.windDir != null) { state.windDir = options.windDir; state.windLock = true; }

            // Vendor data - its own try, so a failure here doesn't stop the boot.
            try {
                Vendors.ensureLoaded();
            } catch (Exception e) {
                Gdx.app.error(TAG, "Vendor data unavailable (assets/vendors.json)", e);
            }
            // AVATAR.EXE strings (the shrine visions + Hawkwind) are an optional
            // extra, so a failure here only costs the prose.
            try {
                AvatarExe.load(dataDir);
            } catch (Exception e) {
                Gdx.app.error(TAG, "AVATAR.EXE text unavailable (shrine visions/Hawkwind will be terse)", e);
            }
            // --enter: drop the party inside a named settlement (dev/test boot only).
            if (options.enterName != null) {
                Settlement se = Settlements.byName(options.enterName);
                if (se != null && !state.context().name.equals(se.name())) {
                    // The world position is moved to the settlement's square first, unless
                    // --start-x set it or the party is not on the world map.
                    if (options.startX == null && state.context().isWorld()) {
                        state.teleport(se.worldX(), se.worldY());
                    }
                    state.enterSettlement(loader.load(se));
                    Gdx.app.log(TAG, "Booting inside " + se.name());
                } else if (se == null) {
                    Gdx.app.error(TAG, "--enter: no settlement matches '" + options.enterName + "'");
                }
            }
            Gdx.app.log(TAG, "Party starts at (" + state.x() + "," + state.y() + ") in "
                    + state.context().name + ", moves=" + state.moves()
                    + (state.ghostMode ? ", GHOST MODE (passability off)" : ""));
            // --dungeon: drop the party at a dungeon's entrance and go in.
            if (options.dungeonName != null && !state.inDungeon()) {
                // Light a torch so the dungeon isn't dark.
                state.party.torchDuration = Math.max(state.party.torchDuration, 100);
                DungeonRegistry.DungeonInfo inf = DungeonRegistry.byName(options.dungeonName);
                // An unknown dungeon name leaves the party where it is, with no message.
                if (inf != null) {
                    state.teleport(inf.worldX(), inf.worldY());
                    state.enterDungeon(new DungeonState(inf, dngLoader.apply(inf.name())));
                    // --level N: start on floor N (1-8).
                    if (options.dungeonLevel != null) {
                        // Floors are 0-based and clamped: --level 3 gives 2, --level 0 gives 0
                        // (floor 1), --level 12 gives 7 (floor 8).
                        state.dungeon.level = Math.max(0, Math.min(7, options.dungeonLevel - 1));
                    }
                    Gdx.app.log(TAG, "Booting inside dungeon " + inf.name()
                            + " level " + (state.dungeon.level + 1));
                }
            }
            // --room N: queue dungeon room N on boot (debug only).
            if (options.roomIndex != null && state.inDungeon()) {
                state.pendingRoom = new int[]{options.roomIndex, 2};
                Gdx.app.log(TAG, "Booting into dungeon room " + options.roomIndex + " (debug)");
            }
            // --codex: queue the Chamber of the Codex on boot (debug only).
            if (options.codex) {
                state.pendingCodex = true;
                Gdx.app.log(TAG, "Booting into the Chamber of the Codex (debug)");
            }

            // Must precede saveNow() below and every save handler the world screen calls.
            this.currentState = state;
            if (createdThisBoot) {
                createdThisBoot = false;
                Gdx.app.log(TAG, "New character: " + saveNow());
            }
            if (screen != null) {
                screen.dispose();
            }
            // --tileset overrides the tileset remembered in the config.
            String wantTileset = options.startTileset != null ? options.startTileset : U4Config.load().tileset;
            WorldMapScreen worldScreen = new WorldMapScreen(state, buildTilesets(dataDir), loader,
                    wantTileset, options.screenshotPath);
            worldScreen.setSaveHandler(this::saveNow);
            worldScreen.setSlotHandlers(this::saveToSlot, this::loadFromSlot);
            // Live-play data-loss backstop: a U4 file that turns out to be missing
            // or unreadable mid-game routes to the onboarding screen with its root cause.
            worldScreen.setLoadFailureHandler(e -> {
                Throwable root = e;
                while (root.getCause() != null) root = root.getCause();
                String reason = "The Ultima IV data is incomplete or unreadable: " + root.getMessage();
                // Posted rather than called directly, so the screen switch and dispose happen on
                // the render thread after the current call returns, not inside the world screen's
                // own code.
                Gdx.app.postRunnable(() -> showOnboarding(reason));
            });
            // A just-loaded slot matches disk, so the screen starts with no unsaved changes.
            if (loadedSlotId != null) worldScreen.markSaved(); // a freshly loaded slot starts out saved
            worldScreen.setDungeonLoader(dngLoader);
            if (options.themeName != null) worldScreen.debugForceTheme(options.themeName);
            // Combat arenas come from the .CON files, cached per file.
            Map<String, ConReader.CombatArena> arenaCache = new HashMap<>();
            worldScreen.setArenaLoader(conFile -> arenaCache.computeIfAbsent(conFile, f -> {
                try { return ConReader.load(dataDir, f); }
                catch (Exception e) { throw new RuntimeException(e); }
            }));
            if (options.spawnName != null) {
                Creature sc = Creature.byName(options.spawnName);
                if (sc != null) {
                    state.debugSpawnAdjacent(sc);
                    Gdx.app.log(TAG, "Spawned " + sc.displayName + " adjacent (debug)");
                } else {
                    Gdx.app.error(TAG, "--spawn: unknown monster '" + options.spawnName + "'");
                }
            }
            if (options.fightName != null) {
                Creature fc = Creature.byName(options.fightName);
                if (fc != null) {
                    // In a dungeon the fight is queued as a dungeon fight; elsewhere
                    // the monster is spawned beside the party.
                    if (state.inDungeon()) {
                        state.pendingDungeonFight = fc;
                    } else {
                        state.pendingEncounter = state.debugSpawnAdjacent(fc);
                    }
                    Gdx.app.log(TAG, "Booting into combat vs " + fc.displayName + " (debug)");
                }
            }
            if (options.talkName != null) {
                worldScreen.debugStartConversation(options.talkName);
            }
            if (options.lbDemo) {
                worldScreen.debugOpenLordBritish();
            }
            if (options.shopType != null) {
                worldScreen.debugStartShop(options.shopType);
            }
            if (options.notebookTab != null) {
                worldScreen.debugOpenNotebook(options.notebookTab);
            }
            // Queue the avatar's cast for the next combat.
            if (options.fightCast != null) {
                worldScreen.debugQueueCombatCast(options.fightCast);
            }
            if (options.mixUi) {
                worldScreen.debugOpenMixUi();
            }
            if (options.ztats) {
                worldScreen.debugOpenZtats();
            }
            if (options.saveMenu) {
                worldScreen.debugOpenSaveMenu();
            }
            if (options.saveMenuNaming) {
                worldScreen.debugOpenSaveMenuNaming();
            }
            if (options.ztatsVirtues) {
                worldScreen.debugOpenZtatsVirtues();
            }
            if (options.ztatsQuest) {
                worldScreen.debugOpenZtatsQuest();
            }
            // --shrine <NAME>: move the party to the named shrine when it has a
            // world position, then open it.
            if (options.shrineName != null) {
                Shrines.Shrine sh = Shrines.byName(options.shrineName);
                if (sh != null) {
                    // A negative worldX marks a shrine with no world square; the shrine then opens
                    // wherever the party stands.
                    if (sh.worldX() >= 0) state.teleport(sh.worldX(), sh.worldY());
                    worldScreen.debugOpenShrine(sh);
                    Gdx.app.log(TAG, "Booting at the " + sh.name());
                }
            }
            if (options.broadside) {
                worldScreen.debugBroadside();
            }
            if (options.radar) {
                worldScreen.debugOpenRadar();
            }
            if (options.worldmap) {
                worldScreen.debugOpenWorldMap();
            }
            if (options.tweenTrace) {
                worldScreen.debugTweenTrace();
            }
            // --press: fire a named-key sequence at the world screen
            // (see WorldMapScreen.debugPressKeys).
            if (options.pressKeys != null) {
                worldScreen.debugPressKeys(options.pressKeys);
                options.pressKeys = null;    // consumed - don't re-fire on a later re-boot path
            }
            if (options.openEquipment) {
                worldScreen.debugOpenEquipment();
            }
            if (options.glowPreview != null) {
                EnchantGlow g = EnchantGlow.byName(options.glowPreview);
                if (g != null) worldScreen.debugGlowOverride(g);
                else System.out.println("[U4Refurb] --glow: unknown colour '" + options.glowPreview + "' (blue|purple|red|none)");
            }
            // dispose() reads this to skip the exit autosave during combat.
            activeScreen = worldScreen;
            setScreen(worldScreen);
        } catch (Exception e) {
            // Any failure in the world boot lands on the setup screen with the exception's
            // message.
            Gdx.app.error(TAG, "Failed to load U4 data from " + dataDir, e);
            if (screen != null) {
                screen.dispose();
            }
            setScreen(new DataMissingScreen(this, "Failed to load: " + e.getMessage()));
        }
    }

    private static void grantMixtures(GameState state, Spell spell, int n) {
        // Adds n and caps the count at 99: 95 + 10 gives 99.
        state.party.mixtures[spell.ordinal()] = Math.min(Magic.MIXTURE_CAP, state.party.mixtures[spell.ordinal()] + n);
    }

    /** Apply every debug party grant from the options to a freshly loaded,
     *  restored, or newly-created {@link GameState}. */
    public static void applyPartyGrants(GameState state, Options options) {
        Party party = state.party;
        // --name: rename the avatar.
        if (options.avatarName != null) {
            // The join pool is rebuilt after every change to the avatar's name or class.
            party.avatar().name = options.avatarName;
            party.rebuildJoinPool();
        }
        // --class: respec the AVATAR (member 0) to a fresh start of the chosen
        // class - level, XP and start equipment from the class's start table.
        if (options.className != null) {
            // The first class, in enum order, whose name starts with the given prefix wins; no
            // match changes nothing and prints nothing.
            for (CharacterClass k : CharacterClass.values()) {
                if (k.name().toLowerCase(Locale.ROOT)
                        .startsWith(options.className.toLowerCase(Locale.ROOT))) {
                    PartyMember av = party.avatar();
                    GypsyCreation.ClassStart cs = GypsyCreation.CLASS_STARTS[k.ordinal()];
                    av.klass = k;
                    av.level = cs.level();
                    av.exp = cs.xp();
                    // HP and MP are refilled after class and level change, so maxHp() and maxMp()
                    // are read for the new class and level.
                    av.hp = av.maxHp();
                    av.equippedWeapon = cs.weapon();
                    av.equippedArmor = cs.armor();
                    av.mp = av.maxMp();
                    av.gender = Gender.canonicalFor(k);   // the class's own look (--gender, applied after, overrides it)
                    party.rebuildJoinPool();
                    System.out.println("[U4Refurb] (debug) class override: " + k.displayName()
                            + " Lv" + av.level + " (" + cs.weapon().displayName + "/"
                            + cs.armor().displayName + ")");
                    break;
                }
            }
        }
        // --join NAME (repeatable): recruit a companion straight into the party.
        for (String name : options.joinNames) {
            PartyMember joined = party.debugJoin(name);
            if (joined != null) System.out.println("[U4Refurb] (debug) " + joined.name
                    + " the " + joined.klass.displayName() + " joins - party of " + party.size());
            else if (party.memberByName(name) == null)
                System.out.println("[U4Refurb] (debug) --join: no companion named " + name);
        }
        // --ready <index>=<weapon>: like --wear, but for weapons - the weapon goes
        // into the pool, then the member tries to equip it (and may be refused).
        for (String spec : options.readySpecs) {
            // Spec form INDEX=NAME: "2=Magic Axe" gives index 2 and "magicaxe". The name is
            // compared with spaces stripped from display names and underscores stripped from enum
            // names, first match in enum order.
            int eq = spec.indexOf('=');
            if (eq < 0) { System.out.println("[U4Refurb] (debug) --ready: bad spec '" + spec + "'"); continue; }
            int idx;
            try { idx = Integer.parseInt(spec.substring(0, eq).trim()); }
            catch (NumberFormatException e) { System.out.println("[U4Refurb] (debug) --ready: bad index in '" + spec + "'"); continue; }
            String want = spec.substring(eq + 1).trim().toLowerCase(Locale.ROOT).replace(" ", "").replace("_", "");
            if (idx < 0 || idx >= party.size()) { System.out.println("[U4Refurb] (debug) --ready: no member " + idx + " (party of " + party.size() + ")"); continue; }
            Weapon wp = null;
            for (Weapon c : Weapon.values()) {
                String disp = c.displayName.toLowerCase(Locale.ROOT).replace(" ", "");
                String enm = c.name().toLowerCase(Locale.ROOT).replace("_", "");
                if (disp.startsWith(want) || enm.startsWith(want)) { wp = c; break; }
            }
            if (wp == null) { System.out.println("[U4Refurb] (debug) --ready: no weapon matches '" + want + "'"); continue; }
            PartyMember mm = party.members.get(idx);
            // Bare hands are never added to the pool; every other weapon is banked before the
            // equip attempt, so a refused weapon stays in the pool.
            if (wp != Weapon.HANDS) party.weapons[wp.ordinal()]++;
            String refusal = mm.tryEquipWeapon(party, wp);
            System.out.println("[U4Refurb] (debug) --ready " + idx + " " + mm.name + " the " + mm.klass.displayName()
                    + " -> " + wp.displayName
                    + (refusal == null ? "  OK, overlay=" + WeaponArt.token(mm.equippedWeapon) + ".png glow=" + EnchantGlow.of(mm.equippedWeapon) + " art=" + (WeaponArt.hasArt(mm.equippedWeapon) ? "real" : "PLACEHOLDER") : "  REFUSED: " + refusal));
        }
        if (options.weaponScale != null) EquipmentOverlay.debugWeaponScale(options.weaponScale);
        // Applied after --class, so --gender overrides the class's canonical look.
        if (options.avatarGender != null) {
            party.avatar().gender = options.avatarGender;
            System.out.println("[U4Refurb] (debug) avatar appearance: " + options.avatarGender
                    + " (doll key " + party.avatar().klass.name().toLowerCase(Locale.ROOT)
                    + "_" + options.avatarGender.token + "_<look>)");
        }
        if (options.giveGold != null) party.adjustGold(options.giveGold);
        if (options.giveFood != null) party.adjustFood(options.giveFood * 100);   // food= is whole rations, stored in hundredths
        if (options.giveXp != null) party.avatar().awardXp(options.giveXp);
        // --karma VIRTUE=VALUE (repeatable): set one virtue's 0-99 standing before
        // play starts, matched by name prefix in the order below.
        String[] virtues = {"honesty", "compassion", "valor", "justice",
                "sacrifice", "honor", "spirituality", "humility"};
        options.karmaSets.forEach((virtue, v) -> {
            String want = virtue.toLowerCase(Locale.ROOT);
            for (int i = 0; i < virtues.length; i++) {
                if (virtues[i].startsWith(want)) {
                    // Clamped to 0-99: a value of 150 stores 99, -5 stores 0.
                    party.karma[i] = Math.max(0, Math.min(99, v));
                    System.out.println("[U4Refurb] (debug) karma " + virtues[i] + " = " + party.karma[i]);
                    break;
                }
            }
        });
        // --give rune=VIRTUE (repeatable) / rune=all: a rune of entry (bit i ↔ virtue i).
        for (String runeName : options.giveRunes) {
            if (runeName.equalsIgnoreCase("all")) {
                // Sets all eight low bits at once.
                party.runes = 0xFF;
                System.out.println("[U4Refurb] (debug) all eight runes of entry granted");
            } else {
                Virtue v = Virtue.byPrefix(runeName);
                // An unmatched rune name is ignored without a message.
                if (v != null) {
                    party.runes |= 1 << v.ordinal();
                    System.out.println("[U4Refurb] (debug) rune of " + v.displayName + " granted");
                }
            }
        }
        // --give item=NAME (repeatable) / item=all: a quest item straight into the packs.
        for (String itemName : options.giveItems) {
            if (itemName.equalsIgnoreCase("all")) {
                // OR keeps any items already held; the mask only adds bits.
                party.items |= 0x3BF;
                System.out.println("[U4Refurb] (debug) all quest items granted");
                continue;
            }
            int bit = QuestItems.itemBitByName(itemName);
            // A zero bit means no item matched, and the name is ignored silently.
            if (bit != 0) { party.items |= bit; System.out.println("[U4Refurb] (debug) item granted: " + itemName); }
        }
        // --give stone=NAME (repeatable) / stone=all: straight into the stones bitfield.
        for (String stoneName : options.giveStones) {
            if (stoneName.equalsIgnoreCase("all")) {
                party.stones = 0xFF;
                System.out.println("[U4Refurb] (debug) all eight stones granted");
            } else {
                int bit = QuestItems.stoneBit(stoneName);
                if (bit != 0) { party.stones |= bit; System.out.println("[U4Refurb] (debug) stone granted: " + stoneName); }
            }
        }
        // --give weapon=NAME / armor=NAME: one of a weapon/armour into the pooled store.
        for (String spec : options.giveWeapons) {
            // Unlike --ready, this matches only the display name prefix, spaces included, and
            // never banks bare hands.
            Weapon w = null;
            for (Weapon c : Weapon.values())
                if (c.displayName.toLowerCase(Locale.ROOT).startsWith(spec.toLowerCase(Locale.ROOT))) { w = c; break; }
            if (w != null && w != Weapon.HANDS) { party.weapons[w.ordinal()]++; System.out.println("[U4Refurb] (debug) party pool +1 " + w.displayName); }
            else System.out.println("[U4Refurb] (debug) --give weapon: no match for '" + spec + "'");
        }
        for (String spec : options.giveArmor) {
            Armor a = null;
            for (Armor c : Armor.values())
                if (c.displayName.toLowerCase(Locale.ROOT).startsWith(spec.toLowerCase(Locale.ROOT))) { a = c; break; }
            // Skin is never banked; a match on it reports "no match".
            if (a != null && a != Armor.SKIN) { party.armor[a.ordinal()]++; System.out.println("[U4Refurb] (debug) party pool +1 " + a.displayName); }
            else System.out.println("[U4Refurb] (debug) --give armor: no match for '" + spec + "'");
        }
        // --wear INDEX=ARMOUR: put the armour into the pool, then have party member
        // INDEX (0 = the Avatar) try to equip it; a class that can't wear it is refused.
        for (String spec : options.wearSpecs) {
            int eq = spec.indexOf('=');
            if (eq < 0) { System.out.println("[U4Refurb] (debug) --wear: bad spec '" + spec + "'"); continue; }
            int idx;
            try { idx = Integer.parseInt(spec.substring(0, eq).trim()); }
            catch (NumberFormatException e) { System.out.println("[U4Refurb] (debug) --wear: bad index in '" + spec + "'"); continue; }
            String want = spec.substring(eq + 1).trim().toLowerCase(Locale.ROOT).replace(" ", "").replace("_", "");
            if (idx < 0 || idx >= party.size()) { System.out.println("[U4Refurb] (debug) --wear: no member " + idx + " (party of " + party.size() + ")"); continue; }
            Armor a = null;
            for (Armor c : Armor.values()) {
                String disp = c.displayName.toLowerCase(Locale.ROOT).replace(" ", "");
                String enm = c.name().toLowerCase(Locale.ROOT).replace("_", "");
                if (disp.startsWith(want) || enm.startsWith(want)) { a = c; break; }
            }
            if (a == null) { System.out.println("[U4Refurb] (debug) --wear: no armour matches '" + want + "'"); continue; }
            PartyMember m = party.members.get(idx);
            // The armour stays in the pool even when the equip attempt is refused.
            if (a != Armor.SKIN) party.armor[a.ordinal()]++;   // pool +1, as a purchase banks it
            String refusal = m.tryEquipArmor(party, a);
            System.out.println("[U4Refurb] (debug) --wear " + idx + " " + m.name + " the " + m.klass.displayName()
                    + " -> " + a.displayName
                    + (refusal == null ? "  OK, look=" + ArmorTier.of(m.equippedArmor).token + " glow=" + EnchantGlow.of(m.equippedArmor)
                                       : "  REFUSED: " + refusal));
        }
        // --give torches=N / gems=N / keys=N: supply grants, like food=.
        if (options.giveTorches != null) party.torches += options.giveTorches;
        if (options.giveGems != null) party.gems += options.giveGems;
        if (options.giveKeys != null) party.keys += options.giveKeys;
        if (options.giveSextant) party.sextant = true;
        // --abyss-ready: straight to the gate - a full party, every virtue at 0
        // (full Avatarhood), all stones + runes, and the quest items.
        if (options.abyssReady) {
            while (!party.joinPool.isEmpty()) party.debugJoin(party.joinPool.get(0).name);
            Arrays.fill(party.karma, 0);
            party.runes = 0xFF;
            party.stones = 0xFF;
            // OR adds these item bits to whatever is already held.
            party.items |= 0x1F87;
            System.out.println("[U4Refurb] (debug) --abyss-ready: party of " + party.size()
                    + ", full Avatarhood, key/stones/runes granted, the Abyss gate stands open");
        }
    }

    /** Place every granted transport on the first fitting, unoccupied square beside
     *  the party - a real {@link GameState.TransportObj}, so boarding works the
     *  stock way. Unknown transport names are skipped. */
    public static void applyTransportGrants(GameState state, Options options) {
        for (String name : options.giveTransports) {
            Transport t;
            // valueOf is case-sensitive, so the name must equal the enum constant exactly;
            // anything else is skipped.
            try { t = Transport.valueOf(name); } catch (IllegalArgumentException e) { continue; }
            // Beside the party: the four neighbouring squares, in order.
            for (int[] d : new int[][]{{1, 0}, {0, 1}, {-1, 0}, {0, -1}}) {
                // Coordinates wrap at 256: from x = 255, +1 gives 0; from x = 0, -1 gives 255.
                int tx = Math.floorMod(state.x() + d[0], WorldMap.SIZE);
                int ty = Math.floorMod(state.y() + d[1], WorldMap.SIZE);
                int tile = state.context().grid.tileAt(tx, ty);
                boolean fits = t == Transport.SHIP ? (tile == 0x00 || tile == 0x01)
                                                   : Terrain.walkable(tile);   // ships need tile 0 or 1, everything else walkable ground
                if (fits && state.transportAt(tx, ty) == null) {
                    state.parkedTransports.add(new GameState.TransportObj(t, tx, ty, 3));
                    break;
                }
            }
        }
    }

    /** Save into the autosave slot; returns a status line. */
    public String saveNow() { return saveToSlot(SaveSlots.AUTOSAVE, "Autosave"); }
    /** Save into {@code slotId}, naming it; returns a status line. */
    public String saveToSlot(String slotId, String displayName) {
        // Before startWorld has run, for example on the title screen, there is no state to save.
        if (currentState == null) return "Nothing to save.";
        // A won game is never written, so its last save stays exactly as it was.
        if (currentState.gameWon) return "The quest is complete - the chronicle is sealed (save untouched).";
        try {
            SaveSlots.write(slotId, SaveGame.capture(currentState), displayName);
            // The session rebinds to whichever slot was written last.
            loadedSlotId = slotId;
            Gdx.app.log(TAG, "Saved slot '" + slotId + "'");
            return SaveSlots.QUICKSAVE.equals(slotId) ? "Quick-saved."
                    : "Saved to " + describeSlot(slotId, displayName) + ".";
        } catch (Exception e) {
            Gdx.app.error(TAG, "Save failed", e);
            return "Save FAILED: " + e.getMessage();
        }
    }

    /** The status name for a slot - its quoted label when the player named it,
     *  else {@link SaveSlots#defaultLabel}. */
    private String describeSlot(String slotId, String displayName) {
        // A blank or missing name falls back to the slot's default label; a given name is trimmed
        // and quoted.
        if (displayName != null && !displayName.isBlank()) return "\"" + displayName.trim() + "\"";
        return SaveSlots.defaultLabel(slotId);
    }

    /** The slot this session is bound to ({@code null} = unsaved so far). */
    public String loadedSlotId() { return loadedSlotId; }

    @Override
    public void dispose() {
        // Exit autosaves via the slot system. Never persist a finished game, or
        // one abandoned mid-fight.
        if (currentState != null) {
            // The exit autosave is skipped for a won game, an active fight or a quit without
            // saving; every other session with a state is saved.
            if (currentState.gameWon) {
                Gdx.app.log(TAG, "Game WON - the save is left exactly as it was (no autosave).");
            } else if (activeScreen != null && activeScreen.inCombat()) {
                Gdx.app.log(TAG, "Exited during combat - battle abandoned, no autosave.");
            } else if (activeScreen != null && activeScreen.quitWithoutSaving()) {
                Gdx.app.log(TAG, "Quit without saving - the saves are left as they were.");
            } else {
                saveNow();
                Gdx.app.log(TAG, "Autosaved on exit.");
            }
        }
        // libGDX's Game.dispose hides the current screen, so saving happens first, while the state
        // is intact.
        super.dispose();
    }

    private WorldMapScreen.SettlementLoader makeLoader(Path dataDir) {
        Map<String, SettlementMap> cache = new HashMap<>();
        return settlement -> {
            // The cache is keyed by .ULT file, so settlements sharing one file get the map, and
            // dialogues, of whichever was loaded first.
            SettlementMap cached = cache.get(settlement.ultFile());
            if (cached != null) return cached;
            // Dialogues are read before the map because UltReader takes them as input.
            List<Dialogue> dialogues =
                    TlkReader.load(U4DataLocator.findFileIgnoreCase(dataDir, settlement.tlkFile()));
            SettlementMap map = UltReader.load(dataDir, settlement, dialogues);
            Gdx.app.log(TAG, "Loaded " + settlement.name() + ": " + map.npcs.size()
                    + " NPCs, " + dialogues.stream().filter(Dialogue::isUsable).count() + " dialogues");
            cache.put(settlement.ultFile(), map);
            return map;
        };
    }

    private List<Tileset> buildTilesets(Path dataDir) {
        List<Tileset> tilesets = new ArrayList<>();
        // Stays null if SHAPES.EGA fails; the modern tileset is then built without EGA fallback
        // art.
        int[][] egaTiles = null;
        try {
            egaTiles = ShapesEga.decode(U4DataLocator.findFileIgnoreCase(dataDir, "SHAPES.EGA"));
            tilesets.add(new OriginalEgaTileset(egaTiles));
            Gdx.app.log(TAG, "SHAPES.EGA decoded: 256 tiles with baked animation frames");
        } catch (Exception e) {
            Gdx.app.error(TAG, "Could not decode SHAPES.EGA — original tileset unavailable", e);
        }
        try {
            ModernTileset modern = new ModernTileset(
                    Gdx.files.absolute(AppDirs.assetsDir().resolve("tilesets").resolve("modern").toAbsolutePath().toString()),
                    egaTiles);
            tilesets.add(modern);
            Gdx.app.log(TAG, "Modern tileset: " + modern.customTileCount() + "/256 custom PNGs + "
                    + modern.familyResolvedCount() + " family-resolved, " + modern.tileSizePx()
                    + "px tiles (remaining ids use scaled EGA art)");
        } catch (Exception e) {
            Gdx.app.log(TAG, "Modern tileset unavailable: " + e.getMessage());
        }
        // The placeholder tileset is always added last, so the list is never empty even when both
        // real tilesets fail.
        tilesets.add(new PlaceholderTileset());
        return tilesets;
    }
}
