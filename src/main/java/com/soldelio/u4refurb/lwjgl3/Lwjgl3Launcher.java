/*
 * Turns the command line into either the game window or one of many console-only tools. main first
 * strips developer-only flags, then parses every argument into a U4RefurbGame.Options object plus
 * local tool settings. A fixed series of checks picks one branch: the path report, doll report,
 * save-slot tools, onboarding harness, data reset, audits, the headless tool runner, or the LWJGL3
 * window. The script harnesses restore or build a GameState from the located U4 data and drive the
 * same world, conversation, shop, combat, magic and altar classes the game uses, printing a
 * transcript; several of them write the result back to save.json. Shared helpers resolve the data
 * folder, load settlements and dungeons by name, automate combat turns, and catch crashes for the
 * windowed launch.
 */
package com.soldelio.u4refurb.lwjgl3;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.soldelio.u4refurb.U4RefurbGame;
import com.soldelio.u4refurb.data.AppDirs;
import com.soldelio.u4refurb.data.AppVersion;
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
import com.soldelio.u4refurb.dev.DevBridge;
import com.soldelio.u4refurb.gfx.ShapesEga;
import com.soldelio.u4refurb.map.WorldMap;
import com.soldelio.u4refurb.render.DollAnchors;
import com.soldelio.u4refurb.tools.ArtDeriver;
import com.soldelio.u4refurb.tools.MapPngExporter;
import com.soldelio.u4refurb.tools.ModernAtlasPngExporter;
import com.soldelio.u4refurb.tools.SignTileGenerator;
import com.soldelio.u4refurb.tools.TileImporter;
import com.soldelio.u4refurb.tools.TilesPngExporter;
import com.soldelio.u4refurb.world.AbyssAltarSession;
import com.soldelio.u4refurb.world.ArmorTier;
import com.soldelio.u4refurb.world.CharacterClass;
import com.soldelio.u4refurb.world.CodexSession;
import com.soldelio.u4refurb.world.CombatState;
import com.soldelio.u4refurb.world.Conversation;
import com.soldelio.u4refurb.world.Creature;
import com.soldelio.u4refurb.world.Dialogue;
import com.soldelio.u4refurb.world.DungeonState;
import com.soldelio.u4refurb.world.GameState;
import com.soldelio.u4refurb.world.Gender;
import com.soldelio.u4refurb.world.GypsyCreation;
import com.soldelio.u4refurb.world.HawkwindSession;
import com.soldelio.u4refurb.world.Journal;
import com.soldelio.u4refurb.world.LordBritishSession;
import com.soldelio.u4refurb.world.Magic;
import com.soldelio.u4refurb.world.Monster;
import com.soldelio.u4refurb.world.MoveResult;
import com.soldelio.u4refurb.world.Npc;
import com.soldelio.u4refurb.world.Party;
import com.soldelio.u4refurb.world.PartyMember;
import com.soldelio.u4refurb.world.QuestItems;
import com.soldelio.u4refurb.world.Reagent;
import com.soldelio.u4refurb.world.ShopSession;
import com.soldelio.u4refurb.world.ShrineSession;
import com.soldelio.u4refurb.world.Spell;
import com.soldelio.u4refurb.world.Terrain;
import com.soldelio.u4refurb.world.Virtue;
import com.soldelio.u4refurb.world.Weapon;

import org.lwjgl.util.tinyfd.TinyFileDialogs;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;

/**
 * Holds only static members: main dispatches on the parsed flags, and every other method is a
 * console harness, report or helper that main reaches directly or through runHeadless; no instance
 * is created.
 */
public class Lwjgl3Launcher {

    /** The living-art directory; ModernTileset re-scans it at every launch (no caching). */
    private static final Path MODERN_DIR = Path.of("assets", "tilesets", "modern");

    /** The bundled sign font. */
    private static final Path SIGN_FONT = Path.of("assets", "fonts", "UnifrakturMaguntia.ttf");

    /**
     * Returns the first candidate that exists as a regular file, and falls back to the bundled
     * path even when that file is missing too. The candidate array can name SIGN_FONT only because
     * SIGN_FONT is declared earlier, since a static initializer may not read a field declared
     * after it by simple name.
     */
    private static Path signFont() {
        for (Path p : SIGN_FONT_CANDIDATES) if (Files.isRegularFile(p)) return p;
        return SIGN_FONT;
    }

    /**
     * Preference-ordered sign-font candidates: installed Windows serifs first, the bundled font as the final fallback.
     */
    private static final Path[] SIGN_FONT_CANDIDATES = {
        Path.of("C:", "Windows", "Fonts", "palab.ttf"),
        Path.of("C:", "Windows", "Fonts", "ANTQUAB.TTF"),
        SIGN_FONT,
    };

    /**
     * Printed to stderr with exit code 2 whenever an argument is unknown or a value is missing or
     * not a number. It is documentation only: the switch in main decides which flags exist, and
     * that switch also accepts flags this text does not list, such as --talk, --fight and
     * --dungeon.
     */
    private static final String USAGE = """
            Usage:
              (no args)                        launch the game window
              --data <u4-dir>                  override the U4 data directory
              --tileset <name>                 start on this tileset (substring match)
              --start-x <n> --start-y <n>      party start position (default 86,108 by Castle Britannia)
              --moves <n>                      preset the move counter / game clock
              --seed <n>                       RNG seed (slow-progress & effect rolls)
              --ghost                          DEBUG: ignore passability
              --enter <settlement>             boot directly inside a settlement (name substring)
              --new-game                       ignore an existing save and start fresh
              --name <name>                    the Avatar's name (default "Avatar")
              --give gold=N,food=N             testing grants (either or both)
              --screenshot <out.png>           render, save frames 2 and 32 (out, out-b), exit
              --ztats                          DEBUG: boot with the Z(tats) party screen open
            Headless tools (no window):
              --walk <script>                  run moves through the turn engine and log each step;
                                               script = comma list of N/S/E/W/P(ass), e.g. "E*3,N,P*5";
                                               combine with --enter to walk inside a settlement
              --talk-script <file>             run scripted conversations against a live GameState
                                               (journal captures replies, saves at the end); file
                                               lines: @settlement <name>, @npc <name>, typed inputs
              --dump-journal                   print the journal from the save file and exit
              --shop-script <file>             scripted shop session against a live GameState;
                                               lines: @settlement <name>, @shop <type>, inputs
              --spawn <monster>                (windowed) force-spawn a monster next to the party
              --combat-script <file>           headless scripted combat; lines: @monster <name>,
                                               @arena <con>, @weapon <name>, @party <n>, @join <name>,
                                               then N/S/E/W (move), AN/AS/AE/AW (attack), P (pass) -
                                               each action is the CURRENT member's turn (roster order)
              --party-script <file>            alias of --combat-script (multi-member transcripts)
              --party <n>                      party size for --balance (recruits n-1 companions)
              --join <name[,name...]>          DEBUG: instant recruits, bypassing the join gates
              --karma <virtue:n[,...]>         DEBUG: set karma (test the join virtue gate)
              --balance <monster>:<n>          headless auto-combat harness: n fights, win rate
              --loadout "fireball=5,sleep=3"   pre-mixed spells for --balance's auto-Avatar
              --shrine <virtue>                boot standing at that virtue's shrine (opens the visit)
              --meditate "<virtue>:<cyc>:<mantra>"  HEADLESS shrine meditation transcript
                                               (combine with --shrine, --karma, --give rune=<virtue|all>)
              --hawkwind                       HEADLESS: Hawkwind's counsel for all eight virtues
                                               (combine with --karma to preset the vector)
              --give item=<n>|stone=<c>|rune=<v> quest grants (each also accepts "all")
              --abyss-ready                    grant the full authentic endgame prerequisite set
              --altar-script <file>            HEADLESS altar room: @dungeon/@column/use + colors
              --codex-script <file>            HEADLESS Chamber of the Codex Q&A transcript;
                                               proves save.json is untouched by victory
              --ztats-quest                    DEBUG: boot with the ztats quest-item page open
              (S)earch on world/town/dungeon tiles finds items; U(se) works them
              --title                          force the title menu (plain launches show it anyway)
              --about                          boot the title with the About screen open (screenshots)
              --first-run                      boot the guided onboarding screen even with data configured
              --onboard-test <dir>             headless: onboarding checks against a simulated Downloads dir
              --class <name>                   DEBUG: override the Avatar's class (authentic kit)
              --create-script "abababa"        HEADLESS gypsy casting: 7 a/b answers -> class/stats,
                                               saved as a real new game (refuses to clobber a save
                                               without --new-game)
              --lb / --lb-script               Lord British at the castle throne (windowed / headless
                                               level-up + dialogue); --give xp=N to make a member due
              --guild-script / --tavern-script HEADLESS shop scripts (@settlement/@shop/inputs) for the
                                               guild (torches/gems/keys/sextant) and tavern gossip
              --give torches=N,gems=N,keys=N,sextant   guild provisions (also gold/food/xp/rune/item/stone)
              --magic-script <file>            headless mixing/casting on the live GameState;
                                               lines: mix <letter> <reagents a-h> <qty>,
                                               cast <letter> [n/s/e/w|1-8], status
              --map-png <out.png>              export the world map as PNG
              --dng-map <dungeon[:level]>      print a dungeon's levels (all eight, or one) as ASCII
              --tiles-png <out.png>            export the decoded SHAPES.EGA atlas as PNG
              --tile-txt <id[,id...]>          print tiles as ASCII (hex palette index per pixel)
              --modern-png <out.png>           export the modern tileset as resolved (custom + EGA fallback)
              --import-tile <id> <src.png>     import square art -> 128px tile_NNN.png + previews
                  [--frame <n>]                import as animation frame n (tile_NNN_fn.png)
              --import-batch <folder>          import every NNN[_fK].png / tile_NNN[_fK].png in a folder
              --gen-sign-tiles                 render sign letters A-Z (ids 96-121) from the bundled font
              --derive-art                     derive tile art (shore flips, gate overlays, mirrors) from drawn tiles
              --save-slot <id[:name]>          headless: read config/save.json -> save it into a slot
                                               (id = autosave|quicksave|slot-N|N; optional display name)
              --load-slot <ref>                headless: read a slot -> write config/save.json
                                               ref = autosave | quicksave | slot-N | N | part of a slot name
              --saves-dir <dir>                point the slot tools at another saves folder, e.g. the
                                               installed game's %APPDATA% / U4 Refurb / saves folder
              --list-slots                     headless: print the slot table (names/location/moves/time)
              --paths                          headless: print this build's variant + config/saves/assets dirs
              --reset-data                     headless: forget the remembered data folder (config and saves stay)
              --reset-all                      headless: delete config, data path and every save (a true first run)
              --dolls                          headless: paper-doll 8x5 grid report (reachable/art/anchor) + anchor_frac table
              --gender m|f                     force the Avatar's paper-doll appearance
              --appearance                     boot the title on the Appear Male/Female step (screenshots)
              --wear 0=plate,2=magic chain     dress party members via the real tryEquipArmor (doll screenshots)
              --ready 0=sword,1=magic_axe      ready weapons via the real tryEquipWeapon (weapon-overlay screenshots)
              --weapon-scale <float>           override the weapon-overlay length fraction (default 0.62) for calibration
              --press "K;D;UP"                 DEBUG: feed keys through the screen's own dispatch + log state
              --migrate-test                   headless: run the one-time v9 save.json -> autosave migration
              --softlock-audit                 headless: run the anti-softlock probe suite, print the pass/fail table
              --edge-test                      headless: prove the edge mechanics (horn ward, rest ambush)
              --altar-exit-test                headless: print the 12 altar-room cross-dungeon exits + entry positions
              --audio-trace                    windowed: drive 3 combat-end transitions and log audible music streams (must settle to 1)""";

    /**
     * Cheat and test flags that only the developer build accepts; the gate below strips them from any other build.
     */
    private static final Set<String> CHEAT_FLAGS_WITH_VALUE = Set.of(
        "--give", "--give-mix", "--karma", "--level", "--class", "--join",
        "--loadout", "--moves", "--spawn", "--fight", "--fight-cast", "--wind",
        "--wear", "--ready", "--glow", "--weapon-scale", "--shrine", "--meditate",
        "--room", "--dungeon", "--enter", "--start-x", "--start-y", "--balance",
        "--combat-script", "--party-script", "--magic-script", "--altar-script", "--codex-script",
        "--import-tile", "--import-batch", "--theme");
    /**
     * Flags in this set are dropped alone, while the set above also drops the value after each
     * flag. A flag is gated only if it appears in one of the two sets, so a cheat flag added to
     * the switch in main but to neither set reaches a production build.
     */
    private static final Set<String> CHEAT_FLAGS_NO_VALUE = Set.of(
        "--ghost", "--abyss-ready", "--lb", "--lb-script", "--codex", "--hawkwind",
        "--broadside", "--derive-art", "--gen-sign-tiles", "--altar-exit-test");

    /**
     * Strips cheat flags (and their values) from the argument vector unless this is the developer build. Stripped, not rejected:
     * the remaining arguments still launch the normal game.
     */
    static String[] gateCheatFlags(String[] args) {
        // In the developer build the argument vector passes through untouched, every cheat flag
        // included.
        if (DevBridge.isDevBuild()) return args;
        // kept becomes the returned vector; refused only feeds the console notice, so a production
        // user sees which flags had no effect.
        List<String> kept = new ArrayList<>();
        List<String> refused = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            // A no-value cheat flag is dropped on its own and the next argument is examined
            // normally, so '--ghost --new-game' keeps --new-game.
            if (CHEAT_FLAGS_NO_VALUE.contains(a)) { refused.add(a); continue; }
            // A flag that takes a value also drops the argument after it (--import-tile the two
            // after it), whatever that argument is, so `--moves --ghost` drops both. Past the last
            // argument there is nothing more to skip.
            if (CHEAT_FLAGS_WITH_VALUE.contains(a)) {
                refused.add(a);
                // Worked example: for {'--moves', '500', '--new-game'} at i = 0 the skip is 1, i
                // becomes 1, and the loop's own i++ lands on '--new-game', the only argument kept.
                // For '--import-tile 12 art.png' the skip is 2, covering both the tile id and the
                // source file.
                i += Math.min(a.equals("--import-tile") ? 2 : 1, args.length - 1 - i);
                continue;
            }
            kept.add(a);
        }
        // Printed only when something was actually removed, so an ordinary production launch stays
        // silent.
        if (!refused.isEmpty()) {
            System.out.println("[U4Refurb] REFUSED - developer build only: " + String.join(" ", refused));
            System.out.println("[U4Refurb] This is the production build; those flags were ignored and changed nothing.");
        }
        // The result is a new array; callers must use the return value, as main does by
        // reassigning args.
        return kept.toArray(new String[0]);
    }

    /**
     * Gating runs before parsing, so a stripped value can never be read as a flag or trip the
     * unknown-argument exit. After parsing, a fixed series of checks runs the first matching
     * console branch and returns; only when none matches is the window opened.
     */
    public static void main(String[] args) throws Exception {
        // From here on args holds only what this build accepts; every later read goes through the
        // filtered vector.
        args = gateCheatFlags(args);
        // options carries every setting that reaches U4RefurbGame or the shared grant helpers; the
        // plain locals below are tool settings that only this launcher reads.
        U4RefurbGame.Options options = new U4RefurbGame.Options();
        String mapPngPath = null;
        String tilesPngPath = null;
        String tileTxtId = null;
        String modernPngPath = null;
        String importId = null;
        String importSrc = null;
        // Animation frame used by --import-tile when --frame is absent; both flags only assign
        // values, so they may appear in either order.
        int importFrame = 1;
        String importBatchDir = null;
        boolean genSignTiles = false;
        String walkScript = null;
        String talkScriptPath = null;
        String shopScriptPath = null;
        String combatScriptPath = null;
        String balanceSpec = null;
        String loadoutSpec = null;
        // Party size for --balance; the harness caps recruiting at eight members, and a value of
        // one or less recruits no companions.
        int partySize = 1;
        String meditateSpec = null;
        boolean hawkwindRun = false;
        boolean lbScript = false;
        String altarScriptPath = null;
        String codexScriptPath = null;
        String createScript = null;
        String magicScriptPath = null;
        String dngMapSpec = null;
        boolean dumpJournal = false;
        boolean deriveArt = false;
        String saveSlotSpec = null;
        String loadSlotSpec = null;
        boolean listSlots = false;
        boolean showPaths = false;
        boolean dollReport = false;
        boolean migrateTest = false;
        boolean softlockAudit = false;
        boolean edgeTest = false;
        String onboardTestDir = null;
        boolean resetData = false;
        boolean resetAll = false;
        boolean altarExitTest = false;

        // One try wraps the whole parse loop: a flag at the end with no value makes args[++i] run
        // past the array, and a non-numeric value fails Integer, Long or Float parsing; both end
        // at the handler below with the usage text and exit code 2.
        try {
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                // Value-taking flags read their value with args[++i], which also advances the loop
                // past it, so the value is never reinterpreted as a flag on the next pass.
                case "--data" -> options.dataDirOverride = args[++i];
                case "--tileset" -> options.startTileset = args[++i];
                case "--screenshot" -> options.screenshotPath = args[++i];
                case "--start-x" -> options.startX = Integer.parseInt(args[++i]);
                case "--start-y" -> options.startY = Integer.parseInt(args[++i]);
                case "--moves" -> options.startMoves = Long.parseLong(args[++i]);
                case "--seed" -> options.seed = Long.parseLong(args[++i]);
                case "--ghost" -> options.ghost = true;
                case "--enter" -> options.enterName = args[++i];
                case "--talk" -> options.talkName = args[++i];
                case "--new-game" -> options.newGame = true;
                case "--notebook" -> options.notebookTab = args[++i];
                case "--name" -> options.avatarName = args[++i];
                case "--give" -> {
                    // Worked example: '--give gold=500,food=200,horse,rune=all' sets giveGold to
                    // 500 and giveFood to 200, adds HORSE to the transports and adds 'all' to the
                    // runes. A part with '=' but an unrecognised key falls through every branch
                    // and is ignored; numeric values go through Integer.parseInt, so 'gold=lots'
                    // ends at the usage exit.
                    for (String part : args[++i].split(",")) {
                        String[] kv = part.split("=");
                        // A bare "sextant" is the sextant; any other part with no '=' is taken as a
                        // transport name, upper-cased with the root locale so the result does not
                        // depend on the system language.
                        if (kv[0].equalsIgnoreCase("sextant")) {
                            options.giveSextant = true;
                        } else if (kv.length == 1) {
                            // bare word = a transport grant
                            options.giveTransports.add(kv[0].toUpperCase(Locale.ROOT));
                        } else if (kv[0].equalsIgnoreCase("gold")) {
                            options.giveGold = Integer.parseInt(kv[1]);
                        } else if (kv[0].equalsIgnoreCase("food")) {
                            options.giveFood = Integer.parseInt(kv[1]);
                        } else if (kv[0].equalsIgnoreCase("xp")) {
                            options.giveXp = Integer.parseInt(kv[1]);
                        } else if (kv[0].equalsIgnoreCase("rune")) {
                            options.giveRunes.add(kv[1]);          // a virtue or "all"
                        } else if (kv[0].equalsIgnoreCase("item")) {
                            options.giveItems.add(kv[1]);
                        } else if (kv[0].equalsIgnoreCase("stone")) {
                            options.giveStones.add(kv[1]);
                        } else if (kv[0].equalsIgnoreCase("weapon")) {
                            options.giveWeapons.add(kv[1]);
                        } else if (kv[0].equalsIgnoreCase("armor")) {
                            options.giveArmor.add(kv[1]);
                        } else if (kv[0].equalsIgnoreCase("torches")) {
                            options.giveTorches = Integer.parseInt(kv[1]);
                        } else if (kv[0].equalsIgnoreCase("gems")) {
                            options.giveGems = Integer.parseInt(kv[1]);
                        } else if (kv[0].equalsIgnoreCase("keys")) {
                            options.giveKeys = Integer.parseInt(kv[1]);
                        }
                    }
                }
                case "--shrine" -> options.shrineName = args[++i];
                case "--meditate" -> meditateSpec = args[++i];
                case "--hawkwind" -> hawkwindRun = true;
                case "--abyss-ready" -> options.abyssReady = true;
                case "--room" -> options.roomIndex = Integer.parseInt(args[++i]);
                case "--codex" -> options.codex = true;   // windowed Chamber of the Codex
                case "--title" -> options.title = true;   // force the title menu on a plain launch
                case "--gypsy" -> {
                    // screenshot rig: boot straight onto the card casting; implies the title flow
                    options.title = true;
                    options.gypsyDemo = true;
                }
                case "--appearance" -> {                  // title on the appearance step
                    options.title = true;
                    options.appearanceDemo = true;
                }
                case "--about" -> {                       // title on its About screen (screenshot rig)
                    options.title = true;
                    options.aboutDemo = true;
                }
                case "--story" -> {                       // title on its story panel
                    options.title = true;
                    options.storyDemo = true;
                }
                case "--first-run" -> options.firstRunDemo = true;
                case "--crash-test" -> options.crashTest = true;
                case "--resize-test" -> options.resizeTest = args[++i];
                case "--audio-trace" -> options.audioTrace = true;
                case "--reset-data" -> resetData = true;                // forget only the remembered data folder (config survives)
                case "--reset-all" -> resetAll = true;                  // config + data path + all saves
                case "--first-run-phase" -> options.firstRunPhase = args[++i];
                case "--onboard-test" -> onboardTestDir = args[++i];    // onboarding checks against a simulated Downloads dir
                case "--class" -> options.className = args[++i];
                case "--create-script" -> createScript = args[++i];   // headless casting ("abababa")
                case "--ztats-quest" -> options.ztatsQuest = true;   // windowed ztats quest-item page
                case "--altar-script" -> altarScriptPath = args[++i];
                case "--codex-script" -> codexScriptPath = args[++i];
                // Only the first letter counts after root-locale lower-casing: n gives 0, e gives
                // 1, s gives 2 and w gives 3, the index runWalk prints through
                // DungeonState.FACING_NAMES. Any other letter pins the wind to 0, the same value
                // as north.
                case "--wind" -> options.windDir = switch (args[++i].toLowerCase(Locale.ROOT).charAt(0)) {
                    case 'n' -> 0; case 's' -> 2; case 'e' -> 1; case 'w' -> 3;
                    default -> 0;
                };
                case "--fight" -> options.fightName = args[++i];
                case "--dungeon" -> options.dungeonName = args[++i];
                case "--level" -> options.dungeonLevel = Integer.parseInt(args[++i]);
                case "--theme" -> options.themeName = args[++i];
                case "--dng-map" -> dngMapSpec = args[++i];
                case "--derive-art" -> deriveArt = true;
                case "--broadside" -> options.broadside = true;
                case "--fight-cast" -> options.fightCast = args[++i]; // mix+cast in --fight
                case "--mix-ui" -> options.mixUi = true;
                case "--ztats" -> options.ztats = true;        // boot with the Z(tats) party screen open
                case "--save-menu" -> options.saveMenu = true; // boot with the S(ave) slot menu open
                case "--save-menu-naming" -> options.saveMenuNaming = true; // boot with it on the name step
                case "--ztats-virtues" -> options.ztatsVirtues = true;
                // Each comma part is letter=count, keyed by the spell for its first character, for
                // example 'f=5,s=3'. A later part for the same spell replaces the earlier count
                // because this is a map put; a part without '=' fails on kv[1] and ends at the
                // usage exit.
                case "--give-mix" -> {
                    for (String part : args[++i].split(",")) {
                        String[] kv = part.split("=");
                        Spell s = Spell.byLetter(kv[0].charAt(0));
                        options.giveMixtures.put(s, Integer.parseInt(kv[1]));
                    }
                }
                // All three flags share one path: guild and tavern scripts are ordinary shop
                // scripts whose @shop lines name other vendor types, and when several are given
                // the last one wins.
                case "--shop-script", "--guild-script", "--tavern-script" -> shopScriptPath = args[++i];
                case "--lb-script" -> lbScript = true;
                // The order of --lb and --enter does not change the destination: given first, --lb
                // sets Castle Britannia and a later --enter overwrites it; given after --enter, it
                // leaves that name in place.
                case "--lb" -> {
                    // straight to Lord British at Castle Britannia unless another settlement was named
                    options.lbDemo = true;
                    if (options.enterName == null) options.enterName = "Castle Britannia";
                }
                case "--save-slot" -> saveSlotSpec = args[++i];   // headless: save.json -> slot
                case "--load-slot" -> loadSlotSpec = args[++i];   // headless: slot -> save.json
                // Applied at once rather than stored, so it affects every later AppDirs.savesDir()
                // call, including the slot tools, --paths and --reset-all, wherever on the command
                // line it appears.
                case "--saves-dir" -> AppDirs.setSavesDirOverride(Path.of(args[++i]));
                case "--list-slots" -> listSlots = true;          // headless: slot table
                case "--paths" -> showPaths = true;               // headless: this build's dirs (dev vs production)
                case "--dolls" -> dollReport = true;              // headless: paper-doll grid report
                case "--weapon-scale" -> options.weaponScale = Float.parseFloat(args[++i]);
                case "--gender" -> {                              // force the Avatar's appearance
                    // Gender.parse yields null for anything it does not accept; this flag then
                    // exits with code 2 on its own rather than through the shared usage handler.
                    options.avatarGender = Gender.parse(args[++i]);
                    if (options.avatarGender == null) { System.err.println("--gender expects m|male|f|female"); System.exit(2); }
                }
                case "--press" -> options.pressKeys = args[++i]; // DEBUG: keys fed through the screen's own dispatch
                case "--equipment" -> options.openEquipment = true;  // boot with the equipment screen open
                case "--wear" -> {                                // dress members (0=plate,2=magic chain)
                    // The specs are only split on commas and trimmed here, for example '0=plate'
                    // and '2=magic chain'; the member index and armor name are interpreted
                    // elsewhere.
                    for (String part : args[++i].split(",")) options.wearSpecs.add(part.trim());
                }
                case "--ready" -> {                               // DEBUG: ready weapons (0=sword,1=magic_axe,...)
                    for (String part : args[++i].split(",")) options.readySpecs.add(part.trim());
                }
                case "--glow" -> options.glowPreview = args[++i]; // DEBUG: paper-doll glow preview
                case "--migrate-test" -> migrateTest = true;      // headless: run the v9 migration once
                case "--softlock-audit" -> softlockAudit = true;  // headless: anti-softlock probe suite
                case "--edge-test" -> edgeTest = true;            // headless: edge mechanics test
                case "--altar-exit-test" -> altarExitTest = true; // headless: altar-room exit table
                case "--shop" -> options.shopType = args[++i];
                case "--spawn" -> options.spawnName = args[++i];
                case "--radar" -> options.radar = true;
                case "--worldmap" -> options.worldmap = true;
                case "--tween-trace" -> options.tweenTrace = true;
                // --party-script is an alias: both names fill the same path, so the last one given
                // is the script that runs.
                case "--combat-script", "--party-script" -> combatScriptPath = args[++i];
                case "--party" -> partySize = Integer.parseInt(args[++i]);
                case "--join" -> {
                    for (String n : args[++i].split(",")) options.joinNames.add(n.trim());
                }
                // Each part is virtue:value, for example 'honesty:0,valor:40'; the trimmed virtue
                // name is stored as typed and a repeated virtue keeps its last value. A part
                // without ':' fails on kv[1] and ends at the usage exit.
                case "--karma" -> {
                    for (String part : args[++i].split(",")) {
                        String[] kv = part.split(":");
                        options.karmaSets.put(kv[0].trim(), Integer.parseInt(kv[1].trim()));
                    }
                }
                case "--balance" -> balanceSpec = args[++i];
                case "--loadout" -> loadoutSpec = args[++i];
                case "--magic-script" -> magicScriptPath = args[++i];
                case "--walk" -> walkScript = args[++i];
                case "--talk-script" -> talkScriptPath = args[++i];
                case "--dump-journal" -> dumpJournal = true;
                case "--map-png" -> mapPngPath = args[++i];
                case "--tiles-png" -> tilesPngPath = args[++i];
                case "--tile-txt" -> tileTxtId = args[++i];
                case "--modern-png" -> modernPngPath = args[++i];
                // The only flag that takes two values: the tile id and the source PNG are read
                // back to back, which is why the production gate skips two arguments after it.
                case "--import-tile" -> {
                    importId = args[++i];
                    importSrc = args[++i];
                }
                // Stored independently of --import-tile, so the frame may be given before or after
                // it.
                case "--frame" -> importFrame = Integer.parseInt(args[++i]);
                case "--import-batch" -> importBatchDir = args[++i];
                case "--gen-sign-tiles" -> genSignTiles = true;
                // Any string not matched above, including a stray value, prints the usage and
                // exits with code 2 before any tool or window starts.
                default -> {
                    System.err.println("Unknown argument: " + args[i]);
                    System.err.println(USAGE);
                    System.exit(2);
                }
            }
        }
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            // The message is the JDK's own text, such as the out-of-range index or the unparseable
            // string, not the name of the flag.
            System.err.println("Bad or missing argument value: " + e.getMessage());
            System.err.println(USAGE);
            System.exit(2);
        }

        // True when any tool handled by runHeadless was requested. The slot tools, doll report,
        // onboarding harness, resets, audits and --paths are not part of it because each has its
        // own branch below, and those branches run first.
        boolean headless = mapPngPath != null || tilesPngPath != null || tileTxtId != null
                || modernPngPath != null || importId != null || importBatchDir != null || genSignTiles
                || walkScript != null || talkScriptPath != null || shopScriptPath != null
                || combatScriptPath != null || balanceSpec != null || magicScriptPath != null || dngMapSpec != null
                || dumpJournal || deriveArt || meditateSpec != null || hawkwindRun
                || lbScript || altarScriptPath != null || codexScriptPath != null || createScript != null;
        // any staging or fast-launch flag skips the title menu; a plain launch (or --title) shows it
        boolean staged = options.enterName != null || options.dungeonName != null || options.talkName != null
                || options.fightName != null || options.shopType != null || options.spawnName != null
                || options.notebookTab != null || options.mixUi || options.ztats || options.ztatsVirtues
                || options.ztatsQuest || options.codex || options.saveMenu || options.saveMenuNaming
                || options.roomIndex != null
                || options.shrineName != null || options.startX != null
                || options.startY != null || options.newGame || options.ghost
                || options.avatarName != null || options.className != null
                || options.giveGold != null || options.giveFood != null || options.giveXp != null
                || !options.giveTransports.isEmpty() || !options.joinNames.isEmpty()
                || !options.karmaSets.isEmpty() || !options.giveRunes.isEmpty()
                || !options.giveItems.isEmpty() || !options.giveStones.isEmpty()
                || options.abyssReady || options.fightCast != null || options.broadside
                || !options.giveMixtures.isEmpty() || options.windDir != null
                || options.startMoves != null || !options.wearSpecs.isEmpty()
                || options.avatarGender != null || !options.readySpecs.isEmpty() || options.weaponScale != null
                || (options.screenshotPath != null && !options.title);
        // Worked example: a plain launch leaves staged false, so the title shows; '--enter
        // Trinsic' makes staged true and skips the title unless --title is also given. A
        // --screenshot without --title counts as staged, while '--screenshot x.png --title' keeps
        // the title for the capture.
        options.showTitle = options.title || !staged;

        // This build's directories, without booting the window — shows which variant you are holding.
        if (showPaths) {
            // Runs before anything touches the U4 data, so this report works on a machine without
            // the data files and never opens a window.
            boolean dev = DevBridge.isDevBuild();
            System.out.println("[paths] build variant : " + (dev
                    ? "DEV (cheat menu compiled IN)" : "PRODUCTION (cheat menu compiled OUT)"));
            System.out.println("[paths] product name  : " + AppVersion.PRODUCT_NAME + " v" + AppVersion.version());
            System.out.println("[paths] packaged      : " + AppDirs.packaged());
            System.out.println("[paths] app-data folder: " + AppDirs.appDataFolder());
            System.out.println("[paths] config dir    : " + AppDirs.configDir().toAbsolutePath());
            System.out.println("[paths] saves dir     : " + AppDirs.savesDir().toAbsolutePath());
            System.out.println("[paths] assets dir    : " + AppDirs.assetsDir().toAbsolutePath());
            return;
        }

        // paper-doll report (terminal, no window)
        if (dollReport) {
            // Checked after --paths; each branch returns, so when both flags are given only the
            // path report prints.
            runDollReport();
            return;
        }

        // save-slot tools (headless, no window): migrate / import to a slot / restore to save.json.
        if (saveSlotSpec != null || loadSlotSpec != null || listSlots || migrateTest) {
            // Any mix of the four slot flags is handled in one call, which runs them in its own
            // fixed order whatever the command-line order.
            runSlotTools(saveSlotSpec, loadSlotSpec, listSlots, migrateTest);
            return;
        }

        // onboarding harness (headless): exercise the detect/extract/persist machinery against a
        // simulated Downloads dir, without touching the window.
        if (onboardTestDir != null) {
            // The argument is a folder standing in for the Downloads folder; the harness exits
            // with code 1 when any check fails.
            runOnboardTest(Path.of(onboardTestDir));
            return;
        }

        // data resets (headless): --reset-data forgets the data path; --reset-all ALSO deletes every save.
        // Crash logs live beside configDir, not in it, and are kept either way.
        if (resetData || resetAll) {
            try {
                // configDir is resolved before the branch so both modes work on the same location;
                // any exception in either mode prints its message and exits with code 1.
                Path configDir = AppDirs.configDir();
                if (resetAll) {
                    // Saves go first, then the config folder. deleteRecursively returns quietly
                    // when a folder does not exist, so repeating --reset-all does not fail on the
                    // missing folders.
                    Path savesDir = AppDirs.savesDir();
                    deleteRecursively(savesDir);                                   // every manual, auto, and quick save
                    deleteRecursively(configDir);                                  // config + data path + victory marker
                    System.out.println("[reset-all] removed: " + configDir
                            + " (config + data path + victory marker) and " + savesDir + " (ALL saves)."
                            + " Crash logs kept. The next launch is a true first run.");
                } else {
                    // Loads, clears only dataDir and saves back, so every other setting in the
                    // config file is kept; old is captured first only for the printed message.
                    U4Config config = U4Config.load();
                    String old = config.dataDir;
                    config.dataDir = null;                 // forget only the data path; saves + victory marker survive
                    config.save();
                    System.out.println("[reset-data] cleared the remembered data path"
                            + (old != null ? " (was: " + old + ")" : " (none was set)")
                            + ". Saves are untouched. The next launch runs onboarding.");
                }
            } catch (Exception e) {
                System.err.println("Reset failed: " + e.getMessage());
                System.exit(1);
            }
            return;
        }

        // headless audits: anti-softlock probes, edge mechanics, altar-room exits
        if (softlockAudit || edgeTest || altarExitTest) {
            // The audits share one resolved data folder and may be combined; they run in the order
            // listed, and any exception prints a trace and exits with code 1.
            Path dataDir = resolveDataDir(options.dataDirOverride);
            if (dataDir == null) {
                System.err.println("[U4Refurb] No U4 data directory found (WORLD.MAP). Use --data <dir>.");
                System.exit(2);
            }
            try {
                if (softlockAudit) SoftlockAudit.run(dataDir);
                if (edgeTest) SoftlockAudit.runEdge(dataDir);
                if (altarExitTest) SoftlockAudit.runAltarExit(dataDir);
            } catch (Exception e) {
                System.err.println("Audit failed: " + e.getMessage());
                e.printStackTrace();
                System.exit(1);
            }
            return;
        }

        // Reached only when no earlier branch returned; this path never creates the window.
        if (headless) {
            runHeadless(options, mapPngPath, tilesPngPath, tileTxtId, modernPngPath, importId, importSrc,
                    importFrame, importBatchDir, genSignTiles, walkScript, talkScriptPath, shopScriptPath,
                    combatScriptPath, balanceSpec, loadoutSpec, partySize, magicScriptPath, dngMapSpec, dumpJournal,
                    deriveArt, meditateSpec, hawkwindRun, altarScriptPath, codexScriptPath, createScript, lbScript);
            return;
        }

        // Window configuration for the LWJGL3 backend, built only after every console branch has
        // been ruled out.
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        // Title + version from one place (AppVersion).
        config.setTitle(AppVersion.PRODUCT_NAME + " v" + AppVersion.version()
                + " \u2014 An engine for Ultima IV \u2014 by Jordan Placeholder");
        // Starting size of 1280 by 800 pixels in a window rather than fullscreen.
        config.setWindowedMode(1280, 800);
        // v-sync on, foreground frame rate capped at 60
        config.useVsync(true);
        config.setForegroundFPS(60);
        // Last-resort net: an exception with no narrower handler writes its trace and shows an error
        // dialog instead of the window silently vanishing.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashLog(t, e));
        // Lwjgl3Application runs the game loop inside its constructor and returns when the window
        // closes. A Throwable thrown out of it is logged through crashLog and the process exits
        // with code 1.
        try {
            new Lwjgl3Application(new U4RefurbGame(new Lwjgl3FolderPicker(), options), config);
        } catch (Throwable e) {
            // native/display failure at startup — show a message instead of vanishing
            crashLog(Thread.currentThread(), e);
            System.exit(1);
        }
    }

    /**
     * The last-resort crash net (see the default uncaught-exception handler above): append the trace to {@code crash.log} in the
     * logs folder beside the config dir (with the app version, thread and timestamp), then show a modal error dialog naming the
     * cause and where the log is.
     */
    private static void crashLog(Thread thread, Throwable e) {
        // Stays '(unavailable)' unless the log write succeeds, so the dialog never points at a
        // file that was not written.
        String logPath = "(unavailable)";
        try {
            // resolveSibling places 'logs' next to the config folder rather than inside it, which
            // is why --reset-all, deleting only the config and saves folders, leaves crash logs in
            // place.
            Path logsDir = AppDirs.configDir().resolveSibling("logs");
            Files.createDirectories(logsDir);
            Path log = logsDir.resolve("crash.log");
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            // Each entry opens with a banner holding the local timestamp, product version and
            // thread name, followed by the full stack trace, so several crashes in one file stay
            // apart.
            String entry = "=== " + LocalDateTime.now() + "  (" + AppVersion.PRODUCT_NAME + " v" + AppVersion.version()
                    + ", thread " + thread.getName() + ") ===\n" + sw + "\n";
            // CREATE with APPEND makes the file on first use and otherwise adds to its end,
            // keeping earlier crashes.
            Files.writeString(log, entry, StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND);
            logPath = log.toAbsolutePath().toString();
        } catch (Exception logFailure) {
            // the crash log itself failing must never mask the crash — fall through to the dialog with the "(unavailable)" path
        }
        e.printStackTrace(); // stderr too, for anyone tailing the console
        // The modal box shows the root cause from rootMessage and the log path; it sits in its own
        // try so a failure here cannot undo the log or the stderr output already written.
        try {
            TinyFileDialogs.tinyfd_messageBox(AppVersion.PRODUCT_NAME + " - unexpected error",
                    AppVersion.PRODUCT_NAME + " hit an unexpected error and must close.\n\n" + rootMessage(e)
                    + "\n\nDetails were written to:\n" + logPath,
                    "ok", "error", true);
        } catch (Throwable ignored) {
            // even the modal dialog failing (headless/no native UI) leaves the written log + stderr
        }
    }

    /** The innermost message in a throwable chain, for the error dialog. */
    private static String rootMessage(Throwable e) {
        // Follows getCause links to the end of the chain. Worked example: a RuntimeException
        // wrapping an IOException with message 'disk full' gives 'IOException: disk full'; a root
        // with no message gives just its class name.
        Throwable root = e;
        while (root.getCause() != null) root = root.getCause();
        String m = root.getMessage();
        return root.getClass().getSimpleName() + (m == null ? "" : ": " + m);
    }

    /** Doll report: the class/armor grid (art and anchor coverage), the per-gender armor file inventory, the
     *  opposite-gender files still missing, and the anchor table. */
    private static void runDollReport() {
        // The report only reads files and anchor data and prints; it writes nothing.
        Path dir = AppDirs.assetsDir().resolve("dolls");
        System.out.println("[dolls] folder        : " + dir.toAbsolutePath());
        System.out.println("[dolls] anchors       : " + DollAnchors.status());
        // Each grid cell falls in exactly one of four art buckets by reachability and file
        // presence; anchors are counted separately and split by reachability.
        int reachableWithArt = 0, reachableNoArt = 0, illegalWithArt = 0, illegalNoArt = 0,
            anchorsReachable = 0, anchorsIllegal = 0;
        StringBuilder gaps = new StringBuilder(), strays = new StringBuilder();
        for (CharacterClass k : CharacterClass.values()) {
            StringBuilder row = new StringBuilder();
            for (ArmorTier t : ArmorTier.values()) {
                // The cell's file is the lower-cased class name, an underscore and the armor tier
                // token, as <class>_<token>.png.
                String file = k.name().toLowerCase(Locale.ROOT) + "_" + t.token + ".png";
                boolean art = Files.isRegularFile(dir.resolve(file));
                boolean reach = t.reachableBy(k);
                boolean anch = DollAnchors.get(k, t) != null;
                if (reach && art) reachableWithArt++;
                if (reach && !art) { reachableNoArt++; gaps.append(' ').append(file); }
                if (!reach && art) { illegalWithArt++; strays.append(' ').append(file); }
                if (!reach && !art) illegalNoArt++;
                if (anch) {
                    if (reach) anchorsReachable++; else anchorsIllegal++;
                }
                // Each cell prints as the tier token padded to eight characters and three flags: R
                // or - for reachable, A or . for art, @ or . for anchor.
                row.append(String.format("  %-8s%s%s%s", t.token,
                    reach ? "R" : "-", art ? "A" : ".", anch ? "@" : "."));
            }
            System.out.println("[dolls] " + String.format("%-9s", k.name().toLowerCase(Locale.ROOT)) + row);
        }
        System.out.println("[dolls] legend        : R=reachable by class  A=art file present  @=anchor present");
        System.out.println("[dolls] reachable+art : " + reachableWithArt);
        System.out.println("[dolls] reachable, NO art (real gaps): " + reachableNoArt + gaps);
        System.out.println("[dolls] class-illegal, no art (expected): " + illegalNoArt);
        System.out.println("[dolls] class-illegal WITH art (unused): " + illegalWithArt + strays);
        // countPngs counts every PNG in the folder, gendered files included, and shows -1 when the
        // folder cannot be listed; the 40 after it is fixed text, not derived from the enums.
        System.out.println("[dolls] png files on disk: " + countPngs(dir) + "   grid cells: 40");
        System.out.println("[dolls] anchors on reachable cells: " + anchorsReachable
            + "   on class-illegal cells: " + anchorsIllegal);
        // Per-gender armor files for every reachable cell:
        // G = gendered file, L = ungendered file, C = class base only, - = placeholder.
        int armG = 0, armL = 0, armC = 0, armP = 0;
        StringBuilder owed = new StringBuilder();
        int owedCount = 0;
        // Second pass over reachable cells only, once per gender; the file checks run from most to
        // least specific and the first file found decides the cell.
        for (CharacterClass k : CharacterClass.values()) {
            String kn = k.name().toLowerCase(Locale.ROOT);
            Gender canon = Gender.canonicalFor(k);
            StringBuilder row = new StringBuilder();
            for (Gender g : Gender.values()) {
                for (ArmorTier t : ArmorTier.values()) {
                    if (!t.reachableBy(k)) continue;
                    char arm;
                    // Worked example: for class k, gender token g and tier token t,
                    // <k>_<g>_<t>.png scores G; failing that <k>_<t>.png scores L; failing that
                    // the bare <k>.png scores C; with none of them the cell is a placeholder.
                    if (Files.isRegularFile(dir.resolve(kn + "_" + g.token + "_" + t.token + ".png"))) {
                        arm = 'G'; armG++;
                    } else if (Files.isRegularFile(dir.resolve(kn + "_" + t.token + ".png"))) {
                        arm = 'L'; armL++;                       // ungendered file: worn by both genders
                        // An ungendered file is listed as owed only for genders other than the one
                        // Gender.canonicalFor returns for the class; the canonical gender's L
                        // cells are not listed.
                        if (g != canon) { owedCount++; owed.append(' ').append(kn).append('_').append(g.token)
                            .append('_').append(t.token).append(".png"); }
                    } else if (Files.isRegularFile(dir.resolve(kn + ".png"))) {
                        arm = 'C'; armC++;
                    } else { arm = '-'; armP++; }
                    row.append(arm);
                }
                row.append(' ');
            }
            System.out.println("[dolls] chain " + String.format("%-9s", kn)
                + " canon=" + canon.token + "  m|f: " + row);
        }
        // The four counters sum to the reachable cells times the number of genders; the 58 in the
        // line is fixed text printed beside the computed total for comparison.
        System.out.println("[dolls] chain arms: gendered=" + armG + " ungendered=" + armL
            + " class-base=" + armC + " placeholder=" + armP
            + "   total=" + (armG + armL + armC + armP) + " (29 looks x 2 genders = 58)");
        System.out.println("[dolls] opposite-gender files the Lab still owes: " + owedCount + owed);
        System.out.println("[dolls] anchor measured/estimated : "
            + DollAnchors.measuredCount()
            + "/" + DollAnchors.estimatedCount());
        // Copying into a TreeMap sorts the anchor table by key, so the listing order does not
        // depend on the order DollAnchors.all() returns.
        for (Map.Entry<String, DollAnchors.Anchor> e
                : new TreeMap<>(DollAnchors.all()).entrySet()) {
            DollAnchors.Anchor a = e.getValue();
            System.out.println(String.format("[dolls] anchor %-18s frac x=%.5f y=%.5f  %s",
                a.filename(), a.fx(), a.fy(), a.estimated() ? "ESTIMATED" : "measured"));
        }
    }

    private static int countPngs(Path dir) {
        // try-with-resources closes the directory stream Files.list opens; any failure, such as a
        // missing folder, returns -1 instead of throwing.
        try (Stream<Path> s = Files.list(dir)) {
            return (int) s.filter(p -> p.getFileName().toString().endsWith(".png")).count();
        } catch (Exception e) { return -1; }
    }

    /**
     * Save-slot tools, headless. {@code --save-slot id[:name]} copies the current save.json into a slot,
     * {@code --load-slot} does the reverse, {@code --migrate-test} runs the one-time legacy migration and
     * {@code --list-slots} prints the slot table.
     */
    private static void runSlotTools(String saveSlotSpec, String loadSlotSpec, boolean listSlots, boolean migrateTest) {
        // The operations run in this order in one call: migrate, save into a slot, restore from a
        // slot, then list; listing last shows the effect of the others. Any exception prints its
        // trace and exits with code 1.
        try {
            if (migrateTest) {
                // A null status means nothing was migrated; the message then names the two
                // situations that lead there.
                String status = SaveSlots.migrateLegacyIfNeeded();
                System.out.println("[migrate] " + (status == null ? "nothing to migrate (autosave slot exists, or no legacy save.json)." : status));
            }
            if (saveSlotSpec != null) {
                // Splits at the first colon only, so a display name may itself contain colons.
                // Worked example: '3:Before the Abyss' gives id '3', normalised to 'slot-3', with
                // that display name; 'quicksave' alone has no name.
                String id = saveSlotSpec, name = null;
                int colon = saveSlotSpec.indexOf(':');
                if (colon >= 0) { id = saveSlotSpec.substring(0, colon); name = saveSlotSpec.substring(colon + 1); }
                id = resolveSlotId(id);
                SaveGame.SaveData sd = SaveGame.read();
                SaveSlots.write(id, sd, name);
                System.out.println("[save-slot] wrote " + id + (name != null ? " (\"" + name + "\")" : "") + " from save.json.");
            }
            if (loadSlotSpec != null) {
                // resolveRef is tried first, which per the usage text also matches part of a slot
                // name; if it finds nothing, the raw text is normalised like a --save-slot id, so
                // '2' still means slot-2.
                String id = SaveSlots.resolveRef(loadSlotSpec);
                if (id == null) id = resolveSlotId(loadSlotSpec);   // fall back to an id-style ref
                SaveGame.SaveData sd = SaveSlots.read(id);
                // An empty or unreadable slot leaves save.json as it is and lists the occupied
                // slots in the current saves folder to help pick a valid reference.
                if (sd == null) {
                    System.out.println("[load-slot] slot '" + id + "' is empty or unreadable.");
                    System.out.println("[load-slot] saves dir: " + AppDirs.savesDir().toAbsolutePath());
                    System.out.println("[load-slot] slots present here:");
                    boolean any = false;
                    for (SaveSlots.SlotInfo si : SaveSlots.list()) {
                        if (!si.occupied()) continue; any = true;
                        System.out.println("    " + si.id() + (si.meta() != null ? "  \"" + si.meta().displayName + "\"" : ""));
                    }
                    if (!any) System.out.println("    (none)");
                    System.out.println("[load-slot] tip: --saves-dir \"%APPDATA%\\U4 Refurb\\saves\" to reach the installed game's saves.");
                } else {
                    SaveGame.write(sd);
                    System.out.println("[load-slot] loaded " + id + " -> save.json.");
                }
            }
            if (listSlots) {
                System.out.println("Save slots (" + AppDirs.savesDir() + "):");
                // defaultLabel supplies each id's label; occupied slots also print the metadata
                // stored with them, while empty ones print only [empty].
                for (SaveSlots.SlotInfo s : SaveSlots.list()) {
                    String label = SaveSlots.defaultLabel(s.id());
                    if (!s.occupied()) { System.out.printf("  %-10s %-12s [empty]%n", s.id(), label); continue; }
                    SaveSlots.SlotMeta m = s.meta();
                    System.out.printf("  %-10s %-12s \"%s\"  |  %s  |  %d moves  |  %s  |  v%d  |  saved %s%n",
                            s.id(), label, m.displayName, m.location, m.moves,
                            m.avatarName + " the " + m.avatarClass, m.schemaVersion, m.savedAt);
                }
                String recent = SaveSlots.mostRecentId();
                System.out.println("  most recent: " + (recent == null ? "(none)" : recent));
            }
        } catch (Exception e) {
            System.err.println("Slot tool failed: " + e.getMessage());
            e.printStackTrace();
            System.exit(1);
        }
    }

    /** Onboarding harness: check detect + extract + validate + persist against a simulated Downloads
     *  dir, without the window. */
    private static void runOnboardTest(Path sim) {
        // failures counts failed checks, plus one for an unexpected exception; the process exits
        // with code 1 when it is above zero, so a script can test the exit status.
        int failures = 0;
        System.out.println("=== ONBOARDING HARNESS on " + sim.toAbsolutePath() + " ===");
        try {
            // 1. detection: a loose data folder is found by a downward walk of depth 3
            Path looseDir = Onboarding.findDataDirWithin(sim, 3);
            System.out.println((looseDir != null ? "PASS" : "FAIL") + "  detect loose data folder -> " + looseDir);
            if (looseDir == null) failures++;

            // 2. detection: an archive is found
            Path zip = Onboarding.findArchive(sim);
            System.out.println((zip != null ? "PASS" : "FAIL") + "  detect user archive -> " + (zip == null ? null : zip.getFileName()));
            if (zip == null) failures++;

            // 3. extraction: the archive is extracted and the result validates by signature
            if (zip != null) {
                // Extracts into a fixed folder inside the simulated directory, so repeated runs
                // write to the same place.
                Path dest = sim.resolve("extracted-U4Data");
                Path dataDir = Onboarding.extractArchive(zip, dest);
                boolean valid = U4DataLocator.isU4DataDir(dataDir);
                System.out.println((valid ? "PASS" : "FAIL") + "  extract + validate -> " + dataDir + " (signature=" + valid + ")");
                if (!valid) failures++;

                // 4. persistence: the destination goes into the normal config and reads straight back.
                //    Snapshot the config file first and restore it afterwards (or delete the file if it
                //    did not exist), so the real install is left as it was.
                Path cfgPath = U4Config.configPath();
                String before = Files.isRegularFile(cfgPath) ? Files.readString(cfgPath) : null;
                try {
                    U4Config cfg = new U4Config();
                    cfg.dataDir = dataDir.toAbsolutePath().toString();
                    cfg.save();
                    String back = U4Config.load().dataDir;
                    boolean persisted = dataDir.toAbsolutePath().toString().equals(back);
                    System.out.println((persisted ? "PASS" : "FAIL") + "  destination persists to config and reads back -> " + back);
                    if (!persisted) failures++;
                } finally {
                    // Runs even if saving or reading back threw: the snapshot text is written
                    // back, or the file is deleted when none existed before.
                    if (before != null) Files.writeString(cfgPath, before);
                    else Files.deleteIfExists(cfgPath);
                }
            }

            // 5. a bogus archive is rejected by signature and by the extractor
            Path bad = sim.resolve("bad.zip");
            if (Files.isRegularFile(bad)) {
                // Passes only when the signature test rejects the file and extraction throws a
                // message mentioning WORLD.MAP; an extraction that does not throw leaves message
                // null and fails the check.
                boolean sigRejected = !Onboarding.archiveHasSignature(bad);
                String message = null;
                try { Onboarding.extractArchive(bad, sim.resolve("bad-out")); }
                catch (Exception e) { message = e.getMessage(); }
                boolean ok = sigRejected && message != null && message.contains("WORLD.MAP");
                System.out.println((ok ? "PASS" : "FAIL") + "  bad archive rejected -> \"" + message + "\"");
                if (!ok) failures++;
            } else {
                System.out.println("SKIP  bad-archive check (no bad.zip in the sim dir)");
            }

            // 6. the suggested game-owned destination
            System.out.println("suggested data home: " + Onboarding.suggestedDataHome());
        } catch (Exception e) {
            System.err.println("Onboarding harness failed: " + e.getMessage());
            e.printStackTrace();
            failures++;
        }
        System.out.println(failures == 0 ? "ALL ONBOARDING CHECKS PASS" : (failures + " FAILURE(S)"));
        // Success ends normally with exit status 0; any failure forces exit code 1 after the
        // summary line.
        if (failures > 0) System.exit(1);
    }

    /** Recursively delete a directory (or file). Deepest-first so directories empty before {@code Files.deleteIfExists}. */
    private static void deleteRecursively(Path root) throws IOException {
        // A missing root is a no-op, which is what lets a reset run against folders that were
        // never created.
        if (!Files.exists(root)) return;
        try (Stream<Path> walk = Files.walk(root)) {
            // Reverse natural order of the walked paths puts every child before its parent,
            // because a parent sorts ahead of anything beneath it. An IOException is rethrown
            // unchecked since the lambda cannot throw a checked one; it still ends the walk and
            // reaches the caller's catch.
            walk.sorted(Comparator.reverseOrder()).forEach(p -> {
                try { Files.deleteIfExists(p); } catch (IOException e) { throw new RuntimeException(e); }
            });
        }
    }

    /** Normalize a slot reference: "autosave"/"quicksave" pass through; a bare number becomes slot-N; else as-is. */
    private static String resolveSlotId(String raw) {
        // Worked example: ' Autosave ' returns SaveSlots.AUTOSAVE, '7' returns 'slot-7', and
        // 'slot-7' or any other text comes back trimmed but otherwise unchanged.
        if (raw == null) return null;
        String s = raw.trim();
        if (s.equalsIgnoreCase(SaveSlots.AUTOSAVE)) return SaveSlots.AUTOSAVE;
        if (s.equalsIgnoreCase(SaveSlots.QUICKSAVE)) return SaveSlots.QUICKSAVE;
        if (s.matches("\\d+")) return "slot-" + s;
        return s;
    }

    private static void runHeadless(U4RefurbGame.Options options, String mapPngPath, String tilesPngPath,
                                     String tileTxtId, String modernPngPath, String importId, String importSrc,
                                     int importFrame, String importBatchDir, boolean genSignTiles,
                                     String walkScript, String talkScriptPath, String shopScriptPath,
                                     String combatScriptPath, String balanceSpec, String loadoutSpec, int partySize,
                                     String magicScriptPath, String dngMapSpec, boolean dumpJournal, boolean deriveArt,
                                     String meditateSpec, boolean hawkwindRun, String altarScriptPath,
                                     String codexScriptPath, String createScript, boolean lbScript) {
        // Every tool requested in one run executes in the fixed order below; an exception from any
        // of them prints a stack trace and exits with code 1, so the tools after it do not run.
        try {
            if (dumpJournal) {
                dumpJournal(options);
            }
            // needsData lists the tools that read U4 files. The journal dump, tile imports and
            // sign generation are absent, so they run without a data folder; egaTiles then stays
            // null and is passed through as null.
            boolean needsData = mapPngPath != null || tilesPngPath != null || tileTxtId != null
                    || modernPngPath != null || walkScript != null || talkScriptPath != null || shopScriptPath != null
                    || combatScriptPath != null || balanceSpec != null || magicScriptPath != null || dngMapSpec != null
                    || deriveArt || meditateSpec != null || hawkwindRun || lbScript
                    || altarScriptPath != null || codexScriptPath != null || createScript != null;
            // resolveDataDir is called even when no tool needs data, so such a run may still scan
            // the current folder; a null result stops the run only when needsData is set.
            Path dataDir = resolveDataDir(options.dataDirOverride);
            if (dataDir == null && needsData) {
                System.err.println("[U4Refurb] No U4 data directory found (WORLD.MAP + SHAPES.EGA). Use --data <dir>.");
                System.exit(2);
            }

            int[][] egaTiles = null;
            // A found folder is written into the saved config as a side effect, so the next
            // windowed launch uses it without scanning. SHAPES.EGA is decoded once here and shared
            // by every art tool below.
            if (dataDir != null) {
                U4Config config = U4Config.load();
                config.dataDir = dataDir.toAbsolutePath().toString();
                config.save();
                System.out.println("[U4Refurb] Data directory: " + dataDir.toAbsolutePath());
                egaTiles = ShapesEga.decode(U4DataLocator.findFileIgnoreCase(dataDir, "SHAPES.EGA"));
            }

            // The script harnesses run first, all against the same data folder; several read the
            // save at start and write it at the end, so when combined each later one starts from
            // what the previous one saved.
            if (walkScript != null) {
                runWalk(options, walkScript, dataDir);
            }
            if (talkScriptPath != null) {
                runTalkScript(options, Path.of(talkScriptPath), dataDir);
            }
            if (shopScriptPath != null) {
                runShopScript(options, Path.of(shopScriptPath), dataDir);
            }
            if (combatScriptPath != null) {
                runCombatScript(options, Path.of(combatScriptPath), dataDir);
            }
            if (balanceSpec != null) {
                runBalanceHarness(options, balanceSpec, loadoutSpec, partySize, dataDir);
            }
            if (magicScriptPath != null) {
                runMagicScript(options, Path.of(magicScriptPath), dataDir);
            }
            if (dngMapSpec != null) {
                dumpDungeonMap(dngMapSpec, dataDir);
            }
            if (meditateSpec != null) {
                runMeditation(options, meditateSpec, dataDir);
            }
            if (hawkwindRun) {
                runHawkwind(options, dataDir);
            }
            if (lbScript) {
                runLbAudience(options, dataDir);
            }
            if (altarScriptPath != null) {
                runAltarScript(options, Path.of(altarScriptPath), dataDir);
            }
            if (codexScriptPath != null) {
                runCodexScript(options, Path.of(codexScriptPath), dataDir);
            }
            if (createScript != null) {
                runCreateScript(options, createScript, dataDir);
            }
            if (deriveArt) {
                // Derivation runs before sign generation and imports in the same run, so it works
                // from the tiles already in the modern folder at that point.
                ArtDeriver.run(MODERN_DIR, egaTiles);
            }

            // Records whether anything wrote into the modern tileset folder, so the reminder below
            // is printed once.
            boolean touchedModern = false;
            if (genSignTiles) {
                // generate returns how many letters it wrote; the printed id range runs from
                // FIRST_ID to FIRST_ID + count - 1, ids 96 to 121 when all 26 letters are written,
                // as the usage text gives.
                int count = SignTileGenerator.generate(signFont(), MODERN_DIR);
                System.out.println("[U4Refurb] Sign tiles generated: " + count
                        + " letters (A-Z, ids " + SignTileGenerator.FIRST_ID + "-"
                        + (SignTileGenerator.FIRST_ID + count - 1) + ") -> " + MODERN_DIR);
                touchedModern = true;
            }

            // Single-tile and batch imports share one result list so they print as one table.
            List<TileImporter.Result> imports = new ArrayList<>();
            if (importId != null) {
                imports.add(TileImporter.importTile(Path.of(importSrc),
                        Integer.parseInt(importId), importFrame, MODERN_DIR, egaTiles));
            }
            if (importBatchDir != null) {
                imports.addAll(TileImporter.importBatch(Path.of(importBatchDir), MODERN_DIR, egaTiles));
            }
            if (!imports.isEmpty()) {
                System.out.println("[U4Refurb] Imported " + imports.size() + " tile(s):");
                System.out.printf("  %3s %5s %9s  %-42s %s%n", "id", "frame", "source", "output", "previews");
                for (TileImporter.Result r : imports) {
                    // The 3x3 preview is optional and left out when null; the context preview is
                    // always printed.
                    String previews = (r.preview3x3() != null ? r.preview3x3().getFileName() + ", " : "")
                            + r.previewContext().getFileName();
                    System.out.printf("  %3d %5d %6dpx  %-42s %s%n",
                            r.id(), r.frame(), r.srcSize(), r.out(), previews);
                }
                touchedModern = true;
            }
            if (touchedModern) {
                System.out.println("[U4Refurb] ModernTileset re-scans " + MODERN_DIR
                        + " at every launch - the new art appears on the next run (no caching).");
            }

            if (mapPngPath != null) {
                WorldMap map = WorldMap.load(U4DataLocator.findFileIgnoreCase(dataDir, "WORLD.MAP"));
                Path out = Path.of(mapPngPath);
                MapPngExporter.export(map, out, 4);
                System.out.println("[U4Refurb] WORLD.MAP loaded: 256x256 tiles (" + map.tileCount() + " total)");
                System.out.println("[U4Refurb] Map PNG written: " + out.toAbsolutePath());
            }

            if (tilesPngPath != null) {
                Path out = Path.of(tilesPngPath);
                TilesPngExporter.export(egaTiles, out, 4);
                System.out.println("[U4Refurb] SHAPES.EGA atlas PNG written (4x, 16 tiles/row, id = row*16+col): "
                        + out.toAbsolutePath());
            }

            if (tileTxtId != null) {
                for (String part : tileTxtId.split(",")) {
                    // Each id is trimmed and used straight as an index into the decoded atlas; a
                    // value outside it throws and ends the run through the handler of this method.
                    int id = Integer.parseInt(part.trim());
                    System.out.println("[U4Refurb] Tile " + id + " (hex palette index per pixel):");
                    System.out.print(TilesPngExporter.toAscii(egaTiles[id]));
                }
            }

            if (modernPngPath != null) {
                Path out = Path.of(modernPngPath);
                // Worked example: counts of 200 own PNGs and 30 family-resolved tiles print as
                // 230/256 modern and 26 EGA fallback.
                int[] counts = ModernAtlasPngExporter.export(MODERN_DIR, egaTiles, out);
                System.out.println("[U4Refurb] Modern atlas PNG written ("
                        + counts[0] + "/256 own PNG + " + counts[1] + " family-resolved = "
                        + (counts[0] + counts[1]) + "/256 modern, "
                        + (256 - counts[0] - counts[1]) + " EGA fallback): " + out.toAbsolutePath());
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    /** Drives the real turn engine headlessly from a comma-separated move script, logging each step. */
    private static void runWalk(U4RefurbGame.Options options, String script, Path dataDir)
            throws Exception {
        // The walk builds its state in layers: restore the save unless --new-game, otherwise a
        // fresh state at the start position, move count and seed; then apply grants and staging;
        // then run the script; and finally capture the state and write it back to save.json.
        WorldMap map = WorldMap.load(U4DataLocator.findFileIgnoreCase(dataDir, "WORLD.MAP"));
        GameState state = null;
        if (!options.newGame && SaveGame.exists()) {
            try {
                state = SaveGame.restore(map, SaveGame.read(),
                        name -> loadSettlement(dataDir, name), dngResolver(dataDir));
                System.out.println("[U4Refurb] Walk: save loaded (moves=" + state.moves() + ")");
                // Repositioning needs both coordinates; a restored state is first pulled out of
                // any dungeon or settlement so the teleport lands on the world map.
                if (options.startX != null && options.startY != null) {
                    if (state.inDungeon()) state.exitDungeon("debug reposition");
                    else if (!state.context().isWorld()) state.exitToWorld();
                    state.teleport(options.startX, options.startY);
                }
            } catch (Exception e) {
                System.out.println("[U4Refurb] Walk: save unreadable, starting fresh");
            }
        }
        // A fresh state also results when the save could not be restored. The seed default of 42
        // matches the one the start line prints, so repeating the same flags repeats the
        // transcript.
        if (state == null) {
            state = new GameState(map,
                    options.startX != null ? options.startX : U4RefurbGame.DEFAULT_START_X,
                    options.startY != null ? options.startY : U4RefurbGame.DEFAULT_START_Y,
                    options.startMoves != null ? options.startMoves : 0L,
                    options.seed != null ? options.seed : 42L);
        }
        // Set from the flag on every run, replacing whatever the restore produced.
        state.ghostMode = options.ghost;
        U4RefurbGame.applyPartyGrants(state, options);
        // --dungeon is honoured only when the state is not already in a dungeon: the party is
        // moved to that dungeon's world entrance first and then entered.
        if (options.dungeonName != null && !state.inDungeon()) {
            DungeonRegistry.DungeonInfo info = DungeonRegistry.byName(options.dungeonName);
            state.teleport(info.worldX(), info.worldY());
            state.enterDungeon(dngResolver(dataDir).byName(info.name()));
            if (options.dungeonLevel != null) {
                // --level is one-based and clamped to the eight levels. Worked example: --level 3
                // gives index 2, --level 0 gives 0 and --level 12 gives 7.
                state.dungeon.level = Math.max(0, Math.min(7, options.dungeonLevel - 1));
            }
        }
        U4RefurbGame.applyTransportGrants(state, options);
        if (options.windDir != null) {
            state.windDir = options.windDir;
            state.windLock = true;
            System.out.println("[U4Refurb] Wind pinned " + DungeonState.FACING_NAMES[state.windDir]);
        }
        // An unknown monster name is skipped without a message; a known one is placed by
        // debugSpawnAdjacent and its cell printed.
        if (options.spawnName != null) {
            Creature c = Creature.byName(options.spawnName);
            if (c != null) {
                Monster m = state.debugSpawnAdjacent(c);
                System.out.println("[U4Refurb] Spawned " + c.displayName + " at (" + m.x + "," + m.y + ")");
            }
        }
        // Entering is skipped when the current context already has that name, so a save resumed
        // inside the town is not entered twice. That check compares whole names ignoring case,
        // while loadSettlement resolves the name through Settlements.byName.
        if (options.enterName != null && !state.context().name.equalsIgnoreCase(options.enterName)) {
            SettlementMap sm = loadSettlement(dataDir, options.enterName);
            // Only a party on the world map with no explicit start is moved onto the settlement's
            // world coordinates; an explicit --start-x keeps the party where the flags put it.
            if (options.startX == null && state.context().isWorld()) {
                state.teleport(sm.settlement.worldX(), sm.settlement.worldY());
            }
            state.enterSettlement(sm);
        }

        System.out.println("[U4Refurb] Walk test: start (" + state.x() + "," + state.y() + ") in "
                + state.context().name + ", moves=" + state.moves()
                + ", seed=" + (options.seed != null ? options.seed : 42L) + (state.ghostMode ? ", GHOST" : ""));
        System.out.println("[U4Refurb] Virtues: " + virtueVector(state.party));
        System.out.println("[U4Refurb] Quest:   " + questVector(state.party));

        // Tokens are comma separated, trimmed and upper-cased; empty tokens from doubled commas
        // are skipped.
        for (String token : script.split(",")) {
            token = token.trim().toUpperCase(Locale.ROOT);
            if (token.isEmpty()) continue;
            int repeat = 1;
            // A '*n' suffix repeats the token n times. Worked example: 'e*3' becomes token E with
            // repeat 3, and each of the three moves is logged on its own line.
            int star = token.indexOf('*');
            if (star >= 0) {
                repeat = Integer.parseInt(token.substring(star + 1));
                token = token.substring(0, star);
            }
            for (int n = 0; n < repeat; n++) {
                // North is y - 1 and south y + 1. Several tokens depend on context: B steps back
                // in a dungeon but boards elsewhere, K and DN use dungeon ladders or steer the
                // balloon, and SE searches the dungeon or the current tile.
                MoveResult result = switch (token) {
                    case "N" -> state.attemptMove(0, -1);
                    case "S" -> state.attemptMove(0, 1);
                    case "E" -> state.attemptMove(1, 0);
                    case "W" -> state.attemptMove(-1, 0);
                    case "P" -> state.pass();
                    case "C" -> state.camp();
                    case "F" -> state.dungeonStep(true);
                    case "B" -> state.inDungeon() ? state.dungeonStep(false) : state.board();
                    case "L" -> state.dungeonTurn(false);
                    case "R" -> state.dungeonTurn(true);
                    case "K" -> state.inDungeon() ? state.dungeonKlimbUp() : state.balloonKlimb();
                    case "DN" -> state.inDungeon() ? state.dungeonKlimbDown() : state.balloonLand();
                    case "X" -> state.exitTransport();
                    case "BSN" -> state.fireBroadside(0, -1);
                    case "BSS" -> state.fireBroadside(0, 1);
                    case "BSE" -> state.fireBroadside(1, 0);
                    case "BSW" -> state.fireBroadside(-1, 0);
                    case "SE" -> state.inDungeon() ? state.dungeonSearch() : state.searchHere();
                    case "G" -> state.dungeonGetChest();
                    case "ATN" -> state.attackTowards(0, -1);
                    case "ATS" -> state.attackTowards(0, 1);
                    case "ATE" -> state.attackTowards(1, 0);
                    case "ATW" -> state.attackTowards(-1, 0);
                    case "YELL" -> { state.toggleGallop(); yield state.lastResult(); }
                    case "GN" -> state.getChest(0, -1);
                    case "GS" -> state.getChest(0, 1);
                    case "GE" -> state.getChest(1, 0);
                    case "GW" -> state.getChest(-1, 0);
                    case "I" -> { if (state.party.torches > 0) { state.party.torches--; state.party.torchDuration += 100; }
                                  yield state.pass(); }
                    case "EN" -> {
                        var dng = DungeonRegistry.atWorldPos(state.x(), state.y());
                        // EN enters whatever stands at the party's world position. The Abyss is
                        // refused until abyssGateOpen() is true; a dungeon is checked before a
                        // settlement, and with neither present nothing changes but the last result
                        // is still logged.
                        if (dng != null && dng.name().equals("Abyss") && !state.abyssGateOpen()) {
                            System.out.println("      Enter Can't! (Bell, Book and Candle must be used at the mouth)");
                        } else if (dng != null) {
                            state.enterDungeon(dngResolver(dataDir).byName(dng.name()));
                        } else {
                            var s = Settlements.atWorldPos(state.x(), state.y());
                            if (s != null) state.enterSettlement(loadSettlement(dataDir, s.name()));
                        }
                        yield state.lastResult();
                    }
                    default -> {
                        // '@x-y' teleports, for example '@86-108', and then passes a turn so the
                        // jump appears in the log.
                        if (token.startsWith("@")) {
                            String[] xy = token.substring(1).split("-");
                            state.teleport(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
                            yield state.pass();
                        }
                        // 'U:name' uses the item named after the colon; a STONES reply is replaced
                        // by the refusal text and the step then passes a turn.
                        if (token.startsWith("U:")) {
                            for (String out : state.useItem(token.substring(2))) {
                                System.out.println("      " + (out.equals("STONES")
                                        ? "No place to Use them!" : out));
                            }
                            yield state.pass();
                        }
                        // Any other token aborts the whole walk with an exception; runHeadless
                        // then exits with code 1 before the final save.
                        throw new IllegalArgumentException("Bad walk token: " + token);
                    }
                };

                // In a dungeon the position shows dungeon name, one-based level, cell and facing;
                // elsewhere it shows coordinates and the context name.
                String where = state.inDungeon()
                        ? state.dungeon.info.name() + " L" + (state.dungeon.level + 1)
                          + " (" + state.dungeon.x + "," + state.dungeon.y + ") " + DungeonState.FACING_NAMES[state.dungeon.facing]
                        : "(" + state.x() + "," + state.y() + ") " + state.context().name;
                System.out.printf("  move %4d  %-3s -> %-28s hp=%-3d %-13s %s%n",
                        state.moves(), token, where, state.party.avatar().hp, result, state.lastMessage());
                // The shrine notice is printed once and then cleared; the visit itself is driven
                // only by --meditate, not by the walk.
                if (state.pendingShrine != null) {
                    System.out.println("      *** the gate opens on the " + state.pendingShrine.name()
                            + "! (run --meditate to meditate there) ***");
                    state.pendingShrine = null;
                }
                // A room or corridor fight queued by the last move is fought to the end
                // automatically before the next token.
                if (state.pendingRoom != null || state.pendingDungeonFight != null) {
                    autoResolveDungeonCombat(state, dataDir);
                }
                // The encounter is cleared from state before fighting, so it is not picked up
                // again on the next step.
                if (state.pendingEncounter != null) {
                    Monster monster = state.pendingEncounter;
                    state.pendingEncounter = null;
                    CombatState combat = new CombatState(
                            ConReader.load(dataDir, state.combatArenaFor(monster)),
                            monster.creature, state.party, state.rng());
                    System.out.println("      *** WORLD FIGHT: " + monster.creature.displayName
                            + " (" + state.combatArenaFor(monster) + ") ***");
                    combat.drainMessages();   // suppress approach chatter in the transcript
                    int rounds = 0;
                    // At most 300 automated turns; a fight still running after that goes to
                    // finishCombat anyway and is printed as FLED, since it is neither a victory
                    // nor the Avatar's death.
                    while (!combat.isOver() && rounds++ < 300) {
                        autoCombatTurn(combat);
                        combat.drainMessages();
                    }
                    state.finishCombat(combat, monster);
                    System.out.println("      result: " + (combat.isVictory() ? "VICTORY"
                            : combat.isAvatarDead() ? "DEATH" : "FLED") + "  xp+" + combat.xpAwarded()
                            + "  " + state.lastMessage());
                    // A death from the world fight is handled at once by reviving at Castle
                    // Britannia, which loads that settlement from the data folder.
                    if (state.pendingDeath) {
                        System.out.println("      *** DEATH *** reviving at Castle Britannia");
                        state.reviveAtCastle(loadSettlement(dataDir, "Castle Britannia"));
                    }
                }
                // Catches any pendingDeath still set after the fights above, whatever its cause,
                // and prints the whole revived roster.
                if (state.pendingDeath) {
                    System.out.println("  *** DEATH *** (party wiped)");
                    state.reviveAtCastle(loadSettlement(dataDir, "Castle Britannia"));
                    System.out.println("  " + state.lastMessage() + " -> (" + state.x() + "," + state.y()
                            + ") in " + state.context().name + ", avatar hp=" + state.party.avatar().hp
                            + " gold=" + state.party.gold + " food=" + state.party.foodUnits());
                    for (PartyMember m : state.party.members) {
                        System.out.println("      revived: " + m.name + " " + m.klass.displayName()
                                + " HP " + m.hp + "/" + m.maxHp() + " " + m.statusWord());
                    }
                }
            }
        }

        // The final state always overwrites save.json, also when the run started fresh with
        // --new-game.
        SaveGame.write(SaveGame.capture(state));
        System.out.println("[U4Refurb] Virtues: " + virtueVector(state.party)
                + "  gold=" + state.party.gold);
        System.out.println("[U4Refurb] Walk state saved to " + SaveGame.savePath());
    }

    /** Auto-resolves a triggered dungeon room or corridor fight. */
    private static void autoResolveDungeonCombat(GameState state, Path dataDir) throws Exception {
        // Handles one pending trigger per call, a room in preference to a corridor fight; the
        // pending field is cleared before fighting so the same trigger does not fire again.
        CombatState combat = null;
        int roomIdx = -1;
        int entryDir = 0;
        if (state.pendingRoom != null) {
            roomIdx = state.pendingRoom[0];
            entryDir = state.pendingRoom[1];
            state.pendingRoom = null;
            List<DngReader.DngRoom> rooms = state.dungeon.data.rooms;
            // An index beyond the level's room list, or a room already cleared, is dropped without
            // a fight.
            if (roomIdx >= rooms.size() || state.dungeon.clearedRooms.contains(roomIdx)) return;
            DngReader.DngRoom room = rooms.get(roomIdx);
            // The lead creature is the first non-zero room tile that maps to a creature; RAT is
            // the fallback when none does.
            Creature first = Creature.RAT;
            for (int t : room.creatureTiles) {
                Creature c = Creature.byTile(t);
                if (t != 0 && c != null) { first = c; break; }
            }
            // entryDir picks one row of the room's partyStartX and partyStartY tables, and each
            // member slot s takes one (x, y) pair from that row.
            int[][] starts = new int[room.partyStartX[entryDir].length][2];
            for (int s = 0; s < starts.length; s++) {
                starts[s][0] = room.partyStartX[entryDir][s];
                starts[s][1] = room.partyStartY[entryDir][s];
            }
            // The arena is the room's own map rather than a .con file, and the room's creature
            // tiles and positions are passed through unchanged.
            combat = new CombatState(ConReader.arenaFromRoom("room" + roomIdx, room.map),
                    first, room.creatureTiles, room.creatureX, room.creatureY, starts, state.party, state.rng());
            System.out.println("      *** DUNGEON ROOM " + roomIdx + " ***");
        } else if (state.pendingDungeonFight != null) {
            Creature c = state.pendingDungeonFight;
            state.pendingDungeonFight = null;
            combat = new CombatState(ConReader.load(dataDir, state.dungeonArenaFor()),
                    c, state.party, state.rng());
            System.out.println("      *** CORRIDOR FIGHT: " + c.displayName + " ***");
        }
        if (combat == null) return;
        combat.drainMessages();
        int rounds = 0;
        while (!combat.isOver() && rounds++ < 300) {
            autoCombatTurn(combat);
            combat.drainMessages();
        }
        // finishCombat gets null for the monster because no world monster is involved here.
        state.finishCombat(combat, null);
        // Only a room victory marks the room cleared and adds the journal event; a corridor fight
        // or a lost room fight records nothing, so the room is not skipped by the cleared-room
        // check next time.
        if (roomIdx >= 0 && combat.isVictory()) {
            state.dungeon.clearedRooms.add(roomIdx);
            state.journal.addEvent(state.moves(), state.dungeon.info.name(),
                    "Cleared a guarded room on level " + (state.dungeon.level + 1) + ".");
        }
        System.out.println("      result: " + (combat.isVictory() ? "VICTORY"
                : combat.isPartyLost() ? "DEATH" : "FLED") + "  xp+" + combat.xpAwarded()
                + " gold+" + combat.goldLooted() + " avatar hp=" + state.party.avatar().hp);
        if (state.pendingDeath) {
            System.out.println("      *** DEATH *** reviving at Castle Britannia");
            state.reviveAtCastle(loadSettlement(dataDir, "Castle Britannia"));
        }
    }

    /**
     * Lists every virtue in enum order as name=karma, separated by two spaces.
     */
    private static String virtueVector(Party party) {
        StringBuilder sb = new StringBuilder();
        for (Virtue v : Virtue.values()) {
            if (sb.length() > 0) sb.append("  ");
            int k = party.karma[v.ordinal()];
            // A karma of exactly 0 prints as ELEVATED instead of the number.
            sb.append(v.displayName).append("=").append(k == 0 ? "ELEVATED" : k);
        }
        return sb.toString();
    }

    // ---- headless harnesses: shrine meditation, Hawkwind, Lord British, Abyss altar, Codex ----

    private static void runMeditation(U4RefurbGame.Options options, String spec, Path dataDir)
            throws Exception {
        // The state comes from the save unless --new-game or the save is unreadable, otherwise a
        // fresh one at the default start with zero moves; --start-x and --moves play no part here.
        AvatarExe.load(dataDir);
        WorldMap map = WorldMap.load(
                U4DataLocator.findFileIgnoreCase(dataDir, "WORLD.MAP"));
        GameState state = null;
        if (!options.newGame && SaveGame.exists()) {
            try {
                state = SaveGame.restore(map, SaveGame.read(),
                        name -> loadSettlement(dataDir, name), dngResolver(dataDir));
                System.out.println("[U4Refurb] Save loaded (moves=" + state.moves() + ")");
            } catch (Exception e) {
                System.out.println("[U4Refurb] Save unreadable, starting fresh");
            }
        }
        if (state == null) {
            state = new GameState(map, U4RefurbGame.DEFAULT_START_X, U4RefurbGame.DEFAULT_START_Y, 0L, options.seed != null ? options.seed : 42L);
        }
        U4RefurbGame.applyPartyGrants(state, options);
        // --shrine wins over the spec; only when it is absent does the first spec field also pick
        // the shrine.
        Shrines.Shrine shrine = options.shrineName != null ? Shrines.byName(options.shrineName) : null;
        String[] parts = spec.split(":");
        if (shrine == null && parts.length > 0) shrine = Shrines.byName(parts[0]);
        if (shrine == null) throw new IllegalArgumentException("Unknown shrine; use --shrine <name>");
        // A negative worldX leaves the party where it is instead of teleporting.
        if (shrine.worldX() >= 0) state.teleport(shrine.worldX(), shrine.worldY());

        System.out.println("=== " + shrine.name() + " (world " + shrine.worldX() + "," + shrine.worldY()
                + ", mantra " + shrine.virtue().mantra + ") ===");
        System.out.println("karma before: " + virtueVector(state.party));
        // Both refusals return before the session starts and before the save, so a refused run
        // leaves save.json untouched.
        if (!ShrineSession.transportAllowed(state.party.transport)) {
            System.out.println("Only on foot or horseback may the shrines be approached!");
            return;
        }
        if (!state.party.canEnterShrine(shrine.virtue())) {
            System.out.println(ShrineSession.runeRefusal());
            System.out.println("(grant the rune with --give rune="
                    + shrine.virtue().displayName.toLowerCase(Locale.ROOT) + ")");
            return;
        }
        ShrineSession session = new ShrineSession(shrine, state);
        for (String line : session.begin()) System.out.println(line);
        // argument: <virtue>:<cycles>:<mantra to recite every cycle>
        String virtueAnswer = parts[0];
        // Worked example: 'honesty:3:ahm' gives the inputs honesty, 3, ahm, ahm, ahm; with only
        // 'honesty' the cycles default to '3' and the mantra is empty.
        String cyclesAnswer = parts.length > 1 ? parts[1] : "3";
        String mantraAnswer = parts.length > 2 ? parts[2] : "";
        // script: virtue, cycles, then the recitation three times
        String[] script = {virtueAnswer, cyclesAnswer, mantraAnswer, mantraAnswer, mantraAnswer};
        for (String input : script) {
            // Once the session reports done, the remaining inputs are not sent.
            if (session.isDone()) break;
            System.out.println("> " + input);
            for (String line : session.respond(input)) System.out.println(line);
        }
        System.out.println("karma after:  " + virtueVector(state.party));
        if (session.elevated) System.out.println("*** ELEVATED in " + session.virtue().displayName + " ***");
        // A run that reaches here saves whether or not elevation happened.
        SaveGame.write(SaveGame.capture(state));
        System.out.println("[U4Refurb] Saved: " + SaveGame.savePath());
    }

    /**
     * Same restore-or-fresh setup as the meditation harness, but no load line is printed and
     * nothing is written back to save.json.
     */
    private static void runHawkwind(U4RefurbGame.Options options, Path dataDir) throws Exception {
        AvatarExe.load(dataDir);
        WorldMap map = WorldMap.load(
                U4DataLocator.findFileIgnoreCase(dataDir, "WORLD.MAP"));
        GameState state = null;
        if (!options.newGame && SaveGame.exists()) {
            try {
                state = SaveGame.restore(map, SaveGame.read(), name -> loadSettlement(dataDir, name),
                        dngResolver(dataDir));
            } catch (Exception e) {
                System.out.println("[U4Refurb] Save unreadable, starting fresh");
            }
        }
        if (state == null) state = new GameState(map, U4RefurbGame.DEFAULT_START_X, U4RefurbGame.DEFAULT_START_Y, 0L, options.seed != null ? options.seed : 42L);
        U4RefurbGame.applyPartyGrants(state, options);
        System.out.println("=== Hawkwind the Seer (Castle Britannia, person slot 30) ===");
        System.out.println("karma: " + virtueVector(state.party));
        var session = new HawkwindSession(state);
        for (String line : session.begin()) System.out.println(line);
        // counsel is called directly for every virtue, outside the session's own dialogue; 'bye'
        // then closes the session opened by begin().
        for (Virtue v : Virtue.values()) {
            System.out.println("> " + v.displayName + " (karma " + state.party.karma[v.ordinal()] + ")");
            System.out.println("  " + HawkwindSession.counsel(state.party, v));
        }
        for (String line : session.respond("bye")) System.out.println(line);
    }

    /** Headless Lord British audience: level up every due roster member, print the roster before and
     *  after, then ask a few questions. Use {@code --give xp=N} to make a member level-due. */
    private static void runLbAudience(U4RefurbGame.Options options, Path dataDir) throws Exception {
        // Unlike the Hawkwind harness this one saves the state afterwards, so the audience's
        // level-ups persist.
        AvatarExe.load(dataDir);
        WorldMap map = WorldMap.load(
                U4DataLocator.findFileIgnoreCase(dataDir, "WORLD.MAP"));
        GameState state = null;
        if (!options.newGame && SaveGame.exists()) {
            try {
                state = SaveGame.restore(map, SaveGame.read(), name -> loadSettlement(dataDir, name),
                        dngResolver(dataDir));
            } catch (Exception e) {
                System.out.println("[U4Refurb] Save unreadable, starting fresh");
            }
        }
        if (state == null) state = new GameState(map, U4RefurbGame.DEFAULT_START_X, U4RefurbGame.DEFAULT_START_Y, 0L, options.seed != null ? options.seed : 42L);
        U4RefurbGame.applyPartyGrants(state, options);
        System.out.println("=== Lord British (Castle Britannia, upper floor, person slot 32) ===");
        System.out.println("BEFORE:");
        for (PartyMember m : state.party.members) {
            System.out.println("  " + m.name + " the " + m.klass.displayName() + " Lv" + m.level
                    + " HP " + m.hp + "/" + m.maxHp() + " (XP " + m.exp + ", earns Lv" + m.maxLevelFromXp() + ")");
        }
        // The AFTER roster is printed straight after begin(), so any change it shows comes from
        // begin() alone, before the questions.
        var session = new LordBritishSession(state);
        for (String line : session.begin()) System.out.println("  " + line);
        System.out.println("AFTER:");
        for (PartyMember m : state.party.members) {
            System.out.println("  " + m.name + " the " + m.klass.displayName() + " Lv" + m.level
                    + " HP " + m.hp + "/" + m.maxHp() + " STR " + m.str + " DEX " + m.dex + " INT " + m.intel);
        }
        // The questions are fixed and sent in this order whatever each reply says.
        for (String q : new String[] {"job", "virtue", "heal", "n", "help", "bye"}) {
            System.out.println("> " + q);
            for (String line : session.respond(q)) System.out.println("  " + line);
        }
        SaveGame.write(SaveGame.capture(state));
        System.out.println("[U4Refurb] Saved: " + SaveGame.savePath());
    }

    /**
     * Joins the lines from QuestItems.describe with ' | ' into one transcript line.
     */
    private static String questVector(Party party) {
        StringBuilder sb = new StringBuilder();
        for (String line : QuestItems.describe(party)) {
            if (sb.length() > 0) sb.append(" | ");
            sb.append(line);
        }
        return sb.toString();
    }

    /** Scripted altar rooms: "@abyss <level>" drives the Abyss altar, otherwise "@dungeon <name>",
     *  "@column N", then "use" followed by one stone color per line. */
    private static void runAltarScript(U4RefurbGame.Options options, Path scriptFile,
                                        Path dataDir) throws Exception {
        AvatarExe.load(dataDir);
        Random rng = new Random(options.seed != null ? options.seed : 42L);
        WorldMap map = WorldMap.load(U4DataLocator.findFileIgnoreCase(dataDir, "WORLD.MAP"));
        GameState scratch = new GameState(map, U4RefurbGame.DEFAULT_START_X, U4RefurbGame.DEFAULT_START_Y, 0L, 42L);
        U4RefurbGame.applyPartyGrants(scratch, options);
        // The party comes from the scratch GameState so the `--give`/`--karma` grants apply. The
        // scratch state always uses seed 42, while the stone-room `rng` follows `--seed`.
        Party party = scratch.party;
        String dungeonName = "Deceit";
        int column = -1;
        CombatState combat = null;
        AbyssAltarSession abyssSession = null;   // @abyss drives the real entry ceremony
        for (String raw : Files.readAllLines(scriptFile)) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String lower = line.toLowerCase(Locale.ROOT);
            if (lower.startsWith("@abyss ")) {
                // The level on the line is one-based and 0 or less clamps to the first level. The
                // Abyss is entered from a fixed world position before its level is set.
                int lvl = Math.max(0, Integer.parseInt(lower.substring(7).trim()) - 1);
                scratch.teleport(233, 233);
                scratch.enterDungeon(dngResolver(dataDir).byName("Abyss"));
                scratch.dungeon.level = lvl;
                boolean found = false;
                // Scans the level's 8x8 grid row by row for token 0xB0, the token the dungeon dump
                // draws as A (altar), and moves the party onto the first one; when none exists the
                // position from enterDungeon stays and found=false is printed.
                for (int ay = 0; ay < 8 && !found; ay++) {
                    for (int ax = 0; ax < 8 && !found; ax++) {
                        if (scratch.dungeon.data.tokenAt(lvl, ax, ay) == 0xB0) {
                            scratch.dungeon.x = ax; scratch.dungeon.y = ay; found = true;
                        }
                    }
                }
                System.out.println("=== Abyss level " + (lvl + 1) + ", altar at ("
                        + scratch.dungeon.x + "," + scratch.dungeon.y + ") found=" + found + " ===");
                abyssSession = new AbyssAltarSession(scratch);
                for (String out : abyssSession.begin()) System.out.println(out);
                continue;
            }
            // While an Abyss session is open, every following line is an answer to it, even one
            // that looks like an @ command; the session is dropped once done, after noting whether
            // the Codex opened or the altar became a ladder.
            if (abyssSession != null && !abyssSession.isDone()) {
                System.out.println("> " + line);
                for (String out : abyssSession.respond(line)) System.out.println(out);
                if (abyssSession.isDone()) {
                    if (scratch.pendingCodex) System.out.println("*** the Chamber of the Codex stands open (drive it with --codex-script) ***");
                    else if (scratch.dungeon != null && scratch.dungeon.data.tokenAt(scratch.dungeon.level,
                            scratch.dungeon.x, scratch.dungeon.y) == 0x20)
                        System.out.println("(the altar is now a ladder down - token 0x20 confirmed)");
                    abyssSession = null;
                }
                continue;
            }
            if (lower.startsWith("@dungeon ")) {
                dungeonName = line.substring(9).trim();
            } else if (lower.startsWith("@column ")) {
                column = Integer.parseInt(lower.substring(8).trim());
            } else if (lower.equals("use")) {
                // Each 'use' builds a fresh stone-room combat from room 15 of the current dungeon;
                // the party object is the same one through the whole script.
                DungeonRegistry.DungeonInfo info = DungeonRegistry.byName(dungeonName);
                DngReader.DungeonData data =
                        DngReader.load(dataDir, info.dngFile(), info.name());
                DngReader.DngRoom room = data.rooms.get(15);
                // The party start cells come from entry direction 2 of the room's tables.
                int[][] starts = new int[room.partyStartX[2].length][2];
                for (int s = 0; s < starts.length; s++) {
                    starts[s][0] = room.partyStartX[2][s];
                    starts[s][1] = room.partyStartY[2][s];
                }
                combat = new CombatState(ConReader.arenaFromRoom("room15", room.map),
                        Creature.RAT, room.creatureTiles, room.creatureX, room.creatureY, starts, party, rng);
                int x = column >= 0 ? column : 1;
                // The entry column selects the altar: x <= 2 gives Truth, x == 3 Love, and anything
                // above 3 Courage. With no `@column` line x is 1, so the altar is Truth.
                // For example, `@column 5` gives Courage.
                int mask = (x == 3) ? QuestItems.BV_LOVE : (x <= 2 ? QuestItems.BV_TRUTH : QuestItems.BV_COURAGE);
                combat.setAltarRoom(mask);
                System.out.println("=== " + info.name() + " room 15, entered from column x=" + x + " ===");
                for (String out : combat.drainMessages()) System.out.println(out);
                // The focus fighter is placed directly on the altar cell (5,5) instead of walking
                // there.
                CombatState.Fighter f = combat.focusFighter();
                if (f != null) { f.x = 5; f.y = 5; System.out.println("(" + f.member.name + " steps onto the altar at 5,5)"); }
                System.out.println("> USE STONES");
                for (String out : combat.beginStonePlacement()) System.out.println(out);
            } else if (combat != null) {
                System.out.println("> " + line);
                // Any other line after a 'use' is a stone color handed to placeStone; before the
                // first 'use' such lines are ignored.
                for (String out : combat.placeStone(line)) System.out.println(out);
            }
        }
        if (combat != null) {
            // Element 2 of each journal note is its text, the only part printed.
            for (String[] note : combat.journalNotes) System.out.println("  (journal: " + note[2] + ")");
            System.out.println("=== " + questVector(party) + " ===");
        }
    }

    /** Scripted Chamber of the Codex: every non-comment line is an answer. Ends with a save-file report
     *  that shows whether the quest file was touched — the victory writes config/victory.json only. */
    private static void runCodexScript(U4RefurbGame.Options options, Path scriptFile,
                                        Path dataDir) throws Exception {
        AvatarExe.load(dataDir);
        WorldMap map = WorldMap.load(
                U4DataLocator.findFileIgnoreCase(dataDir, "WORLD.MAP"));
        GameState state = null;
        if (!options.newGame && SaveGame.exists()) {
            try {
                state = SaveGame.restore(map, SaveGame.read(), name -> loadSettlement(dataDir, name),
                        dngResolver(dataDir));
                System.out.println("[U4Refurb] Save loaded (moves=" + state.moves() + ")");
            } catch (Exception e) {
                System.out.println("[U4Refurb] Save unreadable, starting fresh");
            }
        }
        if (state == null) {
            state = new GameState(map, U4RefurbGame.DEFAULT_START_X, U4RefurbGame.DEFAULT_START_Y, 0L, options.seed != null ? options.seed : 42L);
        }
        U4RefurbGame.applyPartyGrants(state, options);
        // fingerprint the quest file IF one exists — a real save must come out byte-identical
        byte[] saveBefore = SaveGame.exists() ? Files.readAllBytes(SaveGame.savePath()) : null;

        System.out.println("=== THE CHAMBER OF THE CODEX ===");
        System.out.println("party of " + state.party.size() + ", " + questVector(state.party));
        CodexSession session = new CodexSession(state);
        for (String line : session.begin()) System.out.println(line);
        // Unlike most script runners here, this loop does not skip blank lines, so an empty line
        // is sent as an answer; input stops at the first line after the session is done.
        for (String raw : Files.readAllLines(scriptFile)) {
            String line = raw.trim();
            if (line.startsWith("#")) continue;
            if (session.isDone()) break;
            System.out.println("> " + line);
            for (String out : session.respond(line)) System.out.println(out);
        }
        System.out.println("=== result: " + (session.isWon() ? "THE QUEST IS COMPLETE"
                : session.isDone() ? "EJECTED" : "unresolved") + " ===");
        // Only a won session writes the victory marker through writeVictory; this method never
        // calls SaveGame.write, and the byte comparison below checks that save.json stayed
        // identical.
        if (session.isWon()) {
            SaveGame.writeVictory(state);
            System.out.println("[U4Refurb] Victory marker written: config\\victory.json");
        }
        // With no save beforehand, the report instead checks that none exists afterwards.
        if (saveBefore != null) {
            byte[] saveAfter = Files.readAllBytes(SaveGame.savePath());
            System.out.println("[U4Refurb] save.json untouched by the endgame: "
                    + Arrays.equals(saveBefore, saveAfter)
                    + " (" + saveAfter.length + " bytes)");
        } else {
            System.out.println("[U4Refurb] (no save existed; none was created by the endgame: "
                    + !SaveGame.exists() + ")");
        }
    }

    /** Headless gypsy casting: feed the 'a'/'b' answers, build the new quest, save it. Refuses
     *  to overwrite an existing save without {@code --new-game}. */
    private static void runCreateScript(U4RefurbGame.Options options, String answers, Path dataDir)
            throws Exception {
        // The overwrite check comes before any map or creation is built, so an existing quest is
        // replaced only when --new-game confirms it.
        TitleExe.load(dataDir);
        if (SaveGame.exists() && !options.newGame) {
            System.out.println("[U4Refurb] A saved quest exists - refusing to overwrite it. Pass --new-game to confirm starting over.");
            return;
        }
        WorldMap map = WorldMap.load(
                U4DataLocator.findFileIgnoreCase(dataDir, "WORLD.MAP"));
        GypsyCreation creation = new GypsyCreation(new Random(options.seed != null ? options.seed : 42L));
        System.out.println("=== THE CASTING OF THE CARDS (answers: " + answers + ") ===");
        int idx = 0;
        // Worked example: 'a b a b a b a' works because characters other than a or b are skipped;
        // answering stops once the creation is done, so extra letters are ignored.
        while (!creation.isDone() && idx < answers.length()) {
            char a = Character.toLowerCase(answers.charAt(idx++));
            if (a != 'a' && a != 'b') continue;
            System.out.println(creation.cardLine());
            System.out.println("  Q" + (creation.round() + 1) + ": " + creation.questionText());
            System.out.println("  > " + a);
            creation.answer(a);
        }
        // Too few answers stops here without building or saving anything.
        if (!creation.isDone()) {
            System.out.println("(not enough answers - need 7)");
            return;
        }
        String name = options.avatarName != null ? options.avatarName : "Avatar";
        // karma starts as a fresh eight-slot array, is passed to buildAvatar, and is then handed
        // to applyCreation together with the Avatar.
        int[] karma = new int[8];
        PartyMember avatar = creation.buildAvatar(name, karma);
        if (options.avatarGender != null) avatar.gender = options.avatarGender;  // forced appearance
        int[] startPos = creation.startPosition();
        GameState state = new GameState(map, startPos[0], startPos[1], 0L,
                options.seed != null ? options.seed : 42L);
        state.party.applyCreation(avatar, karma);
        state.journal.addEvent(0L, "The Fair", "The gypsy's cards name thee: "
                + avatar.klass.displayName() + " - the way of " + creation.chosenVirtue().displayName
                + ". " + avatar.name + "'s quest begins at (" + startPos[0] + "," + startPos[1] + ").");
        System.out.println(TitleExe.gypsy(13));
        System.out.println("THE CARDS NAME THEE: " + avatar.klass.displayName()
                + " (the way of " + creation.chosenVirtue().displayName + ")");
        System.out.println("  " + avatar.name + " the " + avatar.klass.displayName()
                + "  Lv" + avatar.level + "  XP " + avatar.exp + "  HP " + avatar.hp + "/" + avatar.maxHp()
                + "  MP " + avatar.mp + "/" + avatar.maxMp());
        System.out.println("  STR " + avatar.str + "  DEX " + avatar.dex + "  INT " + avatar.intel);
        System.out.println("  Gear: " + avatar.equippedWeapon.displayName + " / " + avatar.equippedArmor.displayName);
        System.out.println("  Appearance: " + avatar.gender + "  (doll key "
                + avatar.klass.name().toLowerCase(Locale.ROOT) + "_" + avatar.gender.token + "_"
                + ArmorTier.of(avatar.equippedArmor).token + ".png)");
        System.out.println("  Starts at (" + startPos[0] + "," + startPos[1] + ")");
        System.out.println("  Karma: " + virtueVector(state.party));
        StringBuilder pool = new StringBuilder();
        // Lists the companions left in the join pool after creation, comma separated with their
        // classes.
        for (PartyMember c : state.party.joinPool) {
            if (pool.length() > 0) pool.append(", ");
            pool.append(c.name).append(" (").append(c.klass.displayName()).append(")");
        }
        System.out.println("  Join pool (" + state.party.joinPool.size() + " - the "
                + avatar.klass.displayName() + " companion never exists): " + pool);
        SaveGame.write(SaveGame.capture(state));
        System.out.println("[U4Refurb] New quest saved: " + SaveGame.savePath());
    }

    /**
     * Saves refer to dungeons by name, and each lookup reloads the dungeon file from the data
     * folder. An unknown name throws; when that happens inside SaveGame.restore, the callers'
     * catch blocks start fresh instead.
     */
    private static SaveGame.DungeonResolver dngResolver(Path dataDir) {
        return name -> {
            DungeonRegistry.DungeonInfo info = DungeonRegistry.byName(name);
            if (info == null) throw new IllegalArgumentException("Unknown dungeon in save: " + name);
            return new DungeonState(info, DngReader.load(
                    dataDir, info.dngFile(), info.name()));
        };
    }

    /**
     * Loads a settlement anew on each call: its TLK dialogues are read first and handed to
     * UltReader, which builds the map with them. A name Settlements.byName does not resolve throws
     * IllegalArgumentException.
     */
    private static SettlementMap loadSettlement(Path dataDir, String name) throws Exception {
        Settlement settlement = Settlements.byName(name);
        if (settlement == null) throw new IllegalArgumentException("No settlement matches '" + name + "'");
        List<Dialogue> dialogues = TlkReader.load(
                U4DataLocator.findFileIgnoreCase(dataDir, settlement.tlkFile()));
        return UltReader.load(dataDir, settlement, dialogues);
    }

    private static void runTalkScript(U4RefurbGame.Options options, Path scriptFile,
                                       Path dataDir) throws Exception {
        WorldMap map = WorldMap.load(
                U4DataLocator.findFileIgnoreCase(dataDir, "WORLD.MAP"));
        GameState state = null;
        if (!options.newGame && SaveGame.exists()) {
            try {
                state = SaveGame.restore(map, SaveGame.read(),
                        name -> loadSettlement(dataDir, name), dngResolver(dataDir));
                System.out.println("[U4Refurb] Save loaded (" + state.journal.entries().size()
                        + " journal entries, moves=" + state.moves() + ")");
            } catch (Exception e) {
                System.out.println("[U4Refurb] Save unreadable, starting fresh: " + e.getMessage());
            }
        }
        if (state == null) {
            state = new GameState(map, U4RefurbGame.DEFAULT_START_X, U4RefurbGame.DEFAULT_START_Y, 0L, options.seed != null ? options.seed : 42L);
            System.out.println("[U4Refurb] New game state (seed " + (options.seed != null ? options.seed : 42L) + ")");
        }
        U4RefurbGame.applyPartyGrants(state, options);

        Conversation conversation = null;
        for (String raw : Files.readAllLines(scriptFile)) {
            String line = raw.trim();
            // Only '#' lines are skipped; a blank line reaches the active conversation as empty
            // input.
            if (line.startsWith("#")) continue;
            if (line.toLowerCase(Locale.ROOT).startsWith("@settlement ")) {
                SettlementMap sm = loadSettlement(dataDir, line.substring(12).trim());
                // Moving is skipped when already inside the named settlement; otherwise the party
                // leaves any current settlement, is placed on the new one's world tile and
                // entered.
                if (!state.context().name.equals(sm.settlement.name())) {
                    if (!state.context().isWorld()) state.exitToWorld();
                    state.teleport(sm.settlement.worldX(), sm.settlement.worldY());
                    state.enterSettlement(sm);
                }
                System.out.println("=== " + sm.settlement.name() + " ===");
            } else if (line.toLowerCase(Locale.ROOT).startsWith("@npc ")) {
                String wanted = line.substring(5).trim();
                Dialogue match = null;
                List<String> available = new ArrayList<>();
                // Only NPCs with a usable dialogue are listed and matched; the match compares
                // whole names ignoring case, and the last match in the list wins.
                for (Npc npc : state.context().npcs) {
                    if (npc.dialogue == null || !npc.dialogue.isUsable()) continue;
                    available.add(npc.dialogue.name());
                    if (npc.dialogue.name().equalsIgnoreCase(wanted)) match = npc.dialogue;
                }
                if (match == null) {
                    System.out.println("Available NPCs: " + available);
                    throw new IllegalArgumentException("No NPC named '" + wanted + "'");
                }
                // The conversation is wired to the live state: recruitment goes through
                // attemptJoin and gifts through giveToBeggar, so joining and giving change the
                // party that is saved.
                conversation = new Conversation(match, state.rng(), state::attemptJoin)
                        .withGiveHook(state::giveToBeggar);
                System.out.println("--- talking to " + match.name() + " ---");
                for (String out : conversation.begin()) System.out.println(out);
            } else if (conversation != null) {
                System.out.println("[" + conversation.promptLabel() + "] > " + line);
                for (String out : conversation.respond(line)) System.out.println(out);
                // After each reply the pending outputs are taken one by one: a journal entry when
                // addConversation accepts it, an event text, and a karma action applied with the
                // state's move count and rng.
                Conversation.LogEntry log = conversation.takePendingLog();
                if (log != null && state.journal.addConversation(state.moves(), state.context().name,
                        conversation.npcName(), log.keyword(), log.text())) {
                    System.out.println("  (journal +: " + conversation.npcName() + "/" + log.keyword() + ")");
                }
                String karma = conversation.takePendingKarma();
                if (karma != null) state.journal.addEvent(state.moves(), state.context().name, karma);
                Party.KarmaAction karmaAction = conversation.takePendingKarmaAction();
                if (karmaAction != null) {
                    String change = state.party.adjustKarma(karmaAction, state.moves(), state.rng());
                    if (change != null) System.out.println("  [karma: " + change + "]");
                }
                // A recruit is removed from the settlement's NPC list by dialogue name; the
                // printed check confirms npcAtName no longer finds it.
                if (conversation.joinedParty) {
                    // the recruit leaves the settlement map
                    String joinedName = conversation.npcName();
                    state.context().npcs.removeIf(n -> n.dialogue != null && n.dialogue.isUsable()
                            && n.dialogue.name().equalsIgnoreCase(joinedName));
                    System.out.println("  (NPC " + joinedName + " leaves the map - despawned: "
                            + (state.context().npcAtName(joinedName) == null) + ")");
                    System.out.println("  ROSTER (" + state.party.size() + "):");
                    for (PartyMember m : state.party.members) {
                        System.out.println("    " + m.name + " the " + m.klass.displayName()
                                + " Lv" + m.level + " HP " + m.hp + "/" + m.maxHp() + " MP " + m.mp
                                + " (" + m.equippedWeapon.displayName + "/" + m.equippedArmor.displayName + ")");
                    }
                }
                // A finished conversation is dropped, so the following input lines are ignored
                // until the next @npc.
                if (conversation.isDone()) {
                    System.out.println("--- conversation over ---");
                    conversation = null;
                }
            }
        }
        // The save is written once at the end and holds the journal and party changes from every
        // conversation in the script.
        SaveGame.write(SaveGame.capture(state));
        System.out.println("[U4Refurb] Saved: " + SaveGame.savePath().toAbsolutePath()
                + " (" + state.journal.entries().size() + " journal entries, party of " + state.party.size() + ")");
    }

    /** Headless shop sessions against a LIVE GameState (gold/food persist). Script lines:
     *  "@settlement <name>", "@shop <type>", then typed inputs. */
    private static void runShopScript(U4RefurbGame.Options options, Path scriptFile,
                                       Path dataDir) throws Exception {
        // Vendor tables are loaded before any shop lookup.
        Vendors.ensureLoaded();
        WorldMap map = WorldMap.load(
                U4DataLocator.findFileIgnoreCase(dataDir, "WORLD.MAP"));
        GameState state = null;
        if (!options.newGame && SaveGame.exists()) {
            try {
                state = SaveGame.restore(map, SaveGame.read(),
                        name -> loadSettlement(dataDir, name), dngResolver(dataDir));
                System.out.println("[U4Refurb] Save loaded (gold=" + state.party.gold + ")");
            } catch (Exception e) {
                System.out.println("[U4Refurb] Save unreadable, starting fresh: " + e.getMessage());
            }
        }
        if (state == null) state = new GameState(map, U4RefurbGame.DEFAULT_START_X, U4RefurbGame.DEFAULT_START_Y, 0L, options.seed != null ? options.seed : 42L);
        U4RefurbGame.applyPartyGrants(state, options);
        System.out.println("[U4Refurb] " + state.party.avatar().name + " the "
                + state.party.avatar().klass.displayName() + ": gold=" + state.party.gold
                + " food=" + state.party.foodUnits() + " hp=" + state.party.avatar().hp + "/"
                + state.party.avatar().maxHp() + " party=" + state.party.size());
        ShopSession session = null;
        for (String raw : Files.readAllLines(scriptFile)) {
            String line = raw.trim();
            if (line.startsWith("#") || line.isEmpty()) continue;
            String lower = line.toLowerCase(Locale.ROOT);
            if (lower.startsWith("@settlement ")) {
                SettlementMap sm = loadSettlement(dataDir, line.substring(12).trim());
                if (!state.context().name.equals(sm.settlement.name())) {
                    if (!state.context().isWorld()) state.exitToWorld();
                    state.teleport(sm.settlement.worldX(), sm.settlement.worldY());
                    state.enterSettlement(sm);
                }
                System.out.println("=== " + sm.settlement.name() + " ===");
            } else if (lower.startsWith("@shop ")) {
                // The type name is upper-cased and matched with Vendors.Type.valueOf, so an
                // unknown type throws and ends the run; a settlement without that kind of shop
                // throws just below.
                Vendors.Type type =
                        Vendors.Type.valueOf(line.substring(6).trim().toUpperCase(Locale.ROOT));
                Vendors.Shop shop =
                        Vendors.byType(state.context().name, type);
                if (shop == null) throw new IllegalArgumentException("No " + type + " shop in " + state.context().name);
                session = new ShopSession(shop, state);
                System.out.println("--- " + shop.shopName + " (" + type + ") ---");
                for (String out : session.begin()) System.out.println(out);
            } else if (session != null) {
                System.out.println("[" + session.promptLabel() + "] > " + line);
                for (String out : session.respond(line)) System.out.println(out);
                // A status line follows every input, so each purchase's effect on the purse and
                // provisions shows in the transcript.
                PartyMember av = state.party.avatar();
                Party pp = state.party;
                System.out.println("    [gold=" + pp.gold + " food=" + pp.foodUnits() + " hp=" + av.hp
                        + "/" + av.maxHp() + " torches=" + pp.torches + " gems=" + pp.gems + " keys=" + pp.keys
                        + " sextant=" + pp.sextant
                        + (av.isPoisoned() ? " POISONED" : "") + "]");
                if (session.isDone()) {
                    System.out.println("--- shop session over ---");
                    session = null;
                }
            }
        }
        SaveGame.write(SaveGame.capture(state));
        System.out.println("[U4Refurb] Saved: " + SaveGame.savePath().toAbsolutePath());
    }

    /**
     * One bracketed line with every member, a status word added only when the status is not 'G',
     * then party gold and the number of monsters still in the fight.
     */
    private static String partyStatusLine(Party party, CombatState combat) {
        StringBuilder sb = new StringBuilder("    [");
        for (int i = 0; i < party.size(); i++) {
            PartyMember m = party.members.get(i);
            if (i > 0) sb.append("  ");
            sb.append(m.name).append(" hp=").append(m.hp).append("/").append(m.maxHp())
                    .append(" mp=").append(m.mp).append(" xp=").append(m.exp);
            if (m.status != 'G') sb.append(" ").append(m.statusWord().toUpperCase(Locale.ROOT));
        }
        sb.append("  gold=").append(party.gold).append("  monsters=").append(combat.monsters.size()).append("]");
        return sb.toString();
    }

    /**
     * Headless scripted combat. Setup lines: "@arena <con>", "@party <n>", "@join <name>",
     * "@weapon <name>", "@mix <letter> [n]", "@monster <name>" (starts a fight). Actions, each taken by
     * the member whose turn it is: N/S/E/W = move, AN/AS/AE/AW = attack, G = get chest, P = pass,
     * "cast <letter> [n/s/e/w|1-8]", "getall", "step", "auto", "board".
     */
    private static void runCombatScript(U4RefurbGame.Options options, Path scriptFile,
                                         Path dataDir) throws Exception {
        // Always starts from a fresh state and does not itself read or write save.json; only
        // --name, gold, xp and --join are applied here, not the full grant set.
        WorldMap map = WorldMap.load(
                U4DataLocator.findFileIgnoreCase(dataDir, "WORLD.MAP"));
        GameState state = new GameState(map, U4RefurbGame.DEFAULT_START_X, U4RefurbGame.DEFAULT_START_Y, 0L, options.seed != null ? options.seed : 42L);
        Party party = state.party;
        if (options.avatarName != null) party.avatar().name = options.avatarName;
        if (options.giveGold != null) party.adjustGold(options.giveGold);
        if (options.giveXp != null) party.avatar().awardXp(options.giveXp);
        for (String n : options.joinNames) party.debugJoin(n);
        Random rng = state.rng();
        // Fights use GRASS.CON unless an @arena line came first; the arena is read when @monster
        // starts a fight.
        String arenaFile = "GRASS.CON";
        CombatState combat = null;

        for (String raw : Files.readAllLines(scriptFile)) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String lower = line.toLowerCase(Locale.ROOT);
            if (lower.startsWith("@arena ")) {
                arenaFile = line.substring(7).trim();
            } else if (lower.startsWith("@party ")) {
                // Recruits the first companion in the join pool until the wanted size is reached
                // or the pool is empty.
                int wanted = Integer.parseInt(lower.substring(7).trim());
                while (party.size() < wanted && !party.joinPool.isEmpty()) {
                    var joined = party.debugJoin(party.joinPool.get(0).name);
                    System.out.println("(" + joined.name + " the " + joined.klass.displayName()
                            + " joins - party of " + party.size() + ")");
                }
            } else if (lower.startsWith("@join ")) {
                var joined = party.debugJoin(line.substring(6).trim());
                System.out.println(joined != null
                        ? "(" + joined.name + " joins - party of " + party.size() + ")" : "(no such companion)");
            } else if (lower.startsWith("@weapon ")) {
                Weapon w = Weapon.valueOf(line.substring(8).trim().toUpperCase(Locale.ROOT));
                // The weapon is stocked to at least one before equipping, so tryEquipWeapon has
                // one to take.
                party.weapons[w.ordinal()] = Math.max(1, party.weapons[w.ordinal()]);
                party.avatar().tryEquipWeapon(party, w);
                System.out.println("(Avatar equipped " + w.displayName + ")");
            } else if (lower.startsWith("@monster ")) {
                Creature c = Creature.byName(line.substring(9).trim());
                if (c == null) throw new IllegalArgumentException("Unknown monster: " + line);
                // Each @monster starts a new CombatState with the same party, so wounds and xp
                // carry into the next fight in the script.
                combat = new CombatState(
                        ConReader.load(dataDir, arenaFile), c, party, rng);
                System.out.println("=== " + arenaFile + " vs " + c.displayName + "  (party of "
                        + party.size() + ") ===");
                for (String out : combat.drainMessages()) System.out.println(out);
                printCombatBoard(combat);
            } else if (lower.startsWith("@mix ")) {
                String[] parts = lower.substring(5).trim().split("\\s+");
                Spell spell = Spell.byLetter(parts[0].charAt(0));
                int n = parts.length > 1 ? Integer.parseInt(parts[1]) : 1;
                // Adds to the mixtures already held; the count defaults to one.
                party.mixtures[spell.ordinal()] += n;
                System.out.println("(granted " + n + "x " + spell.displayName + ")");
            } else if (combat != null) {
                // getall is handled before the isOver check, so chests can still be looted after
                // the fight has ended.
                if (lower.equals("getall")) {
                    System.out.println("> GETALL");
                    // Iterates a copy of the chest list, so the loop is unaffected if looting
                    // changes the list.
                    for (int[] chest : new ArrayList<>(combat.chests)) {
                        combat.lootChestAt(chest[0], chest[1]);
                        for (String out : combat.drainMessages()) System.out.println(out);
                    }
                    System.out.println(partyStatusLine(party, combat));
                    continue;
                }
                // Once the fight is over, every other action line is skipped without output.
                if (combat.isOver()) continue;
                CombatState.Fighter actor = combat.focusFighter();
                System.out.println("> " + line.toUpperCase(Locale.ROOT)
                        + (actor != null ? "   (" + actor.member.name + "'s turn)" : ""));
                if (lower.startsWith("cast ")) {
                    String[] parts = lower.substring(5).trim().split("\\s+");
                    Spell spell = Spell.byLetter(parts[0].charAt(0));
                    // A direction letter sets a unit step; a digit picks a member by one-based
                    // number, so a second word of '2' gives who = 1. Any other second word leaves
                    // no direction and who at -1.
                    int cdx = 0, cdy = 0, who = -1;
                    if (parts.length > 1) {
                        char a = parts[1].charAt(0);
                        switch (a) {
                            case 'n' -> cdy = -1;
                            case 's' -> cdy = 1;
                            case 'e' -> cdx = 1;
                            case 'w' -> cdx = -1;
                            default -> who = Character.isDigit(a) ? Integer.parseInt(parts[1]) - 1 : -1;
                        }
                    }
                    combat.castSpell(spell, cdx, cdy, who);
                    for (String out : combat.drainMessages()) System.out.println(out);
                    System.out.println(partyStatusLine(party, combat));
                    continue;
                }
                // Each action is taken for whichever fighter holds the focus, so the next line
                // belongs to whoever's turn follows.
                switch (lower) {
                    case "n" -> combat.playerMove(0, -1);
                    case "s" -> combat.playerMove(0, 1);
                    case "e" -> combat.playerMove(1, 0);
                    case "w" -> combat.playerMove(-1, 0);
                    case "an" -> combat.playerAttack(0, -1);
                    case "as" -> combat.playerAttack(0, 1);
                    case "ae" -> combat.playerAttack(1, 0);
                    case "aw" -> combat.playerAttack(-1, 0);
                    case "g" -> combat.playerGetChest();
                    case "p" -> combat.playerPass();
                    case "step" -> autoCombatTurn(combat);
                    case "board" -> printCombatBoard(combat);
                    // auto repeats automated turns for up to 600 iterations, printing the messages
                    // as it goes.
                    case "auto" -> {
                        int rounds = 0;
                        while (!combat.isOver() && rounds++ < 600) {
                            autoCombatTurn(combat);
                            for (String out : combat.drainMessages()) System.out.println(out);
                        }
                    }
                    default -> System.out.println("(bad action: " + line + ")");
                }
                for (String out : combat.drainMessages()) System.out.println(out);
                System.out.println(partyStatusLine(party, combat));
            }
        }
        // finishCombat runs once, after the whole script, for the last fight only; earlier fights
        // in the same script never pass through GameState.finishCombat.
        if (combat != null) {
            System.out.println("=== result: " + (combat.isVictory() ? "VICTORY"
                    : combat.isFled() ? "FLED/LOST" : combat.isPartyLost() ? "PARTY SLAIN" : "unresolved")
                    + "  xp+" + combat.xpAwarded() + " gold+" + combat.goldLooted() + " ===");
            state.finishCombat(combat, null);
            if (state.lastMessage() != null && !state.lastMessage().isEmpty())
                System.out.println("=== karma/outcome: " + state.lastMessage() + " ===");
            System.out.println("=== virtues: " + virtueVector(party) + " ===");
            System.out.println("=== XP by member: ===");
            for (PartyMember m : party.members) {
                System.out.println("    " + m.name + ": xp=" + m.exp + "  hp=" + m.hp + "/" + m.maxHp()
                        + "  " + m.statusWord());
            }
        }
    }

    /** Casts a fireball from the focus fighter when a mixture and MP are available and a monster is in
     *  a straight line (same row, column, or diagonal). Used by the balance harness. */
    private static boolean castFireballIfAligned(CombatState combat, Party party) {
        // Checks monsters in list order and casts at the first one in line; nothing is cast when
        // no mixture is held, MP is short, or no monster lines up.
        CombatState.Fighter f = combat.focusFighter();
        if (f == null) return false;
        if (party.mixtures[Spell.FIREBALL.ordinal()] <= 0 || f.member.mp < Spell.FIREBALL.mp) return false;
        for (CombatState.CombatMonster m : combat.monsters) {
            int dx = m.x - f.x, dy = m.y - f.y;
            // Worked example: a monster 3 right and 3 up (dx 3, dy -3) is diagonal, so the cast
            // goes toward (1, -1); dx 2, dy 1 is not aligned and is skipped. A monster on the
            // fighter's own cell is excluded.
            boolean aligned = dx == 0 || dy == 0 || Math.abs(dx) == Math.abs(dy);
            if (aligned && (dx != 0 || dy != 0)) {
                combat.castSpell(Spell.FIREBALL, Integer.signum(dx), Integer.signum(dy));
                return true;
            }
        }
        return false;
    }

    /** Headless mixing + casting lab. Lines: {@code give <n>} (n of every reagent),
     *  {@code mix <spell-letter> <reagents a-h> [qty]}, {@code cast <spell-letter> [n/s/e/w|1-8]}
     *  (cure/heal/awaken/resurrect take a member number), {@code roster} and {@code status}. */
    private static void runMagicScript(U4RefurbGame.Options options, Path scriptFile,
                                        Path dataDir) throws Exception {
        WorldMap map = WorldMap.load(
                U4DataLocator.findFileIgnoreCase(dataDir, "WORLD.MAP"));
        GameState state = null;
        if (!options.newGame && SaveGame.exists()) {
            try {
                state = SaveGame.restore(map, SaveGame.read(),
                        name -> loadSettlement(dataDir, name), dngResolver(dataDir));
                System.out.println("[U4Refurb] Save loaded");
            } catch (Exception e) {
                System.out.println("[U4Refurb] Save unreadable, starting fresh");
            }
        }
        if (state == null) {
            state = new GameState(map, U4RefurbGame.DEFAULT_START_X, U4RefurbGame.DEFAULT_START_Y, 0L, options.seed != null ? options.seed : 42L);
        }
        // Only the gold grant is applied here, not the other --give parts.
        if (options.giveGold != null) state.party.adjustGold(options.giveGold);
        Party party = state.party;
        for (String raw : Files.readAllLines(scriptFile)) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String lower = line.toLowerCase(Locale.ROOT);
            System.out.println("> " + line);
            if (lower.startsWith("give ")) {
                // All digits in the line are joined into one number, so 'give 10' grants 10 of
                // every reagent.
                int n = Integer.parseInt(lower.replaceAll("[^0-9]", ""));
                for (int r = 0; r < party.reagents.length; r++) party.reagents[r] += n;
                System.out.println("(granted " + n + " of every reagent)");
            } else if (lower.startsWith("mix ")) {
                String[] parts = lower.substring(4).trim().split("\\s+");
                Spell spell = Spell.byLetter(parts[0].charAt(0));
                Set<Reagent> set = EnumSet.noneOf(Reagent.class);
                // Letters a to h map to the first eight Reagent values in enum order and any other
                // character is ignored; a repeated letter counts once because the set holds each
                // reagent once.
                for (char c : parts[1].toCharArray()) {
                    int idx = c - 'a';
                    if (idx >= 0 && idx < 8) set.add(Reagent.values()[idx]);
                }
                int qty = parts.length > 2 ? Integer.parseInt(parts[2]) : 1;
                for (String out : Magic.mix(state, spell, set, qty)) System.out.println(out);
            } else if (lower.startsWith("cast ")) {
                String[] parts = lower.substring(5).trim().split("\\s+");
                Spell spell = Spell.byLetter(parts[0].charAt(0));
                boolean memberSpell = spell == Spell.CURE || spell == Spell.HEAL
                        || spell == Spell.AWAKEN || spell == Spell.RESURRECT;
                int arg = 0;
                int target = 0;
                if (parts.length > 1) {
                    // The second word is a direction (n 0, s 1, e 2, w 3) or a one-based number,
                    // so an 'e' sends arg 2. For cure, heal, awaken and resurrect a number instead
                    // becomes the target member with arg 0, so '2' targets member index 1.
                    int i = switch (parts[1].charAt(0)) {
                        case 'n' -> 0; case 's' -> 1; case 'e' -> 2; case 'w' -> 3;
                        default -> Integer.parseInt(parts[1]) - 1;
                    };
                    arg = i;
                    if (memberSpell && Character.isDigit(parts[1].charAt(0))) { target = i; arg = 0; }
                }
                for (String out : Magic.cast(state, spell, arg, target)) {
                    System.out.println(out.equals("VIEW_MAP") ? "(a vision of the explored map appears)" : out);
                }
                // Every cast line spends a turn on the live state, whatever the cast produced.
                state.consumeTurn();
            } else if (lower.equals("roster")) {
                for (PartyMember m : state.party.members) {
                    System.out.println("    " + m.name + " " + m.klass.displayName() + " Lv" + m.level
                            + " HP " + m.hp + "/" + m.maxHp() + " MP " + m.mp + " " + m.statusWord());
                }
            } else if (lower.equals("status")) {
                PartyMember av = party.avatar();
                System.out.println("    [pos=(" + state.x() + "," + state.y() + ") hp=" + av.hp + "/" + av.maxHp()
                        + " mp=" + av.mp + "/" + av.maxMp()
                        + (av.isPoisoned() ? " POISONED" : "") + (av.isSleeping() ? " ASLEEP" : "")
                        + " gold=" + party.gold + "]");
            }
        }
        SaveGame.write(SaveGame.capture(state));
        System.out.println("[U4Refurb] Saved: " + SaveGame.savePath());
    }

    /** One automated action for the focus fighter: attack an adjacent monster, otherwise step toward the
     *  nearest one (trying the other axis if blocked), or pass when no monsters remain. */
    private static void autoCombatTurn(CombatState combat) {
        // With no focus fighter nothing happens. Distance is Manhattan distance, and among equally
        // near monsters the first in the list is chosen.
        CombatState.Fighter f = combat.focusFighter();
        if (f == null) return;
        CombatState.CombatMonster nearest = null;
        int best = Integer.MAX_VALUE;
        for (CombatState.CombatMonster m : combat.monsters) {
            int d = Math.abs(m.x - f.x) + Math.abs(m.y - f.y);
            if (d < best) { best = d; nearest = m; }
        }
        if (nearest == null) { combat.playerPass(); return; }
        // Distance 1 means orthogonally adjacent, so the attack direction is a unit step; a
        // diagonal neighbour is at distance 2 and is approached instead.
        if (best == 1) {
            combat.playerAttack(nearest.x - f.x, nearest.y - f.y);
            return;
        }
        int ax = f.x, ay = f.y;
        // Moves along the longer axis first. Worked example: fighter at (2,5) and monster at (6,3)
        // give dx 4 and dy -2, so it tries east; if that fails it tries the y axis and, since 3 is
        // less than 5, steps north.
        boolean xFirst = Math.abs(nearest.x - ax) >= Math.abs(nearest.y - ay);
        if (xFirst) combat.playerMove(Integer.signum(nearest.x - ax), 0);
        else combat.playerMove(0, Integer.signum(nearest.y - ay));
        // The fallback is tried only when the fighter stayed put, is still on the field, the fight
        // goes on and the focus is unchanged, so a successful first move never earns a second
        // step. When the monster is level on the other axis the fallback steps +1 along it.
        if (f.onField && f.x == ax && f.y == ay && !combat.isOver() && combat.focusFighter() == f) {
            if (xFirst) combat.playerMove(0, nearest.y >= ay ? 1 : -1);
            else combat.playerMove(nearest.x >= ax ? 1 : -1, 0);
        }
    }

    private static void printCombatBoard(CombatState combat) {
        StringBuilder sb = new StringBuilder();
        // Draws the 11 by 11 arena: a fighter's one-based roster digit takes precedence over a
        // monster's M, then '.' marks walkable terrain and '#' everything else.
        for (int y = 0; y < 11; y++) {
            sb.append("    ");
            for (int x = 0; x < 11; x++) {
                CombatState.Fighter f = combat.fighterAt(x, y);
                if (f != null) sb.append((char) ('1' + f.rosterIdx));      // members by roster digit
                else if (combat.monsterAt(x, y) != null) sb.append('M');
                else sb.append(Terrain.walkable(combat.arena.tileAt(x, y)) ? '.' : '#');
            }
            sb.append('\n');
        }
        System.out.print(sb);
    }

    /**
     * Balance harness: runs N deterministic auto-fights (vary the seed) against one monster through
     * a live CombatState, acting as the player (rush + melee + basic spell automation). Reports
     * win rate / average HP lost / wipes so encounter difficulty can be tuned by measurement.
     */
    private static void runBalanceHarness(U4RefurbGame.Options options, String spec,
                                           String loadoutSpec, int partySize, Path dataDir) throws Exception {
        // Name and fight count are separated by ':' or by an 'x' right before the count, for
        // example "troll:50" or "trollx50", so names holding an x stay whole. With no count, 20
        // fights are run.
        String[] parts = spec.split(":|x(?=\\s*\\d+$)");
        // An unknown monster name throws before any fight runs.
        Creature creature = Creature.byName(parts[0].trim());
        if (creature == null) throw new IllegalArgumentException("Unknown monster: " + parts[0]);
        // Without a count part, 20 fights are run.
        int fights = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 20;
        // Fight i uses seed baseSeed + i with a default base of 1000, so repeating the flags
        // replays the same fights and changing --seed shifts the whole series.
        long baseSeed = options.seed != null ? options.seed : 1000L;
        int wins = 0;
        int deaths = 0;
        int fledCount = 0;
        int totalHpLost = 0;
        int totalMemberDeaths = 0;
        for (int i = 0; i < fights; i++) {
            // Each fight builds a brand-new Party, so no damage, xp or spent mixtures carry into
            // the next fight.
            Party party = new Party();
            // Companions come from the front of the join pool until the requested size, capped at
            // eight, is reached or the pool runs out.
            while (party.size() < Math.min(8, partySize) && !party.joinPool.isEmpty()) {
                party.debugJoin(party.joinPool.get(0).name);
            }
            if (loadoutSpec != null) {
                for (String item : loadoutSpec.split(",")) {
                    String[] kv = item.split("=");
                    // Names are upper-cased with spaces turned into underscores and matched with
                    // Spell.valueOf, so a two-word name 'foo bar' looks up FOO_BAR; each count
                    // replaces, rather than adds to, the held mixtures.
                    Spell s = Spell.valueOf(kv[0].trim().toUpperCase(Locale.ROOT).replace(' ', '_'));
                    party.mixtures[s.ordinal()] = Integer.parseInt(kv[1].trim());
                }
            }
            Random rng = new Random(baseSeed + i);
            CombatState combat = new CombatState(
                    ConReader.load(dataDir, "GRASS.CON"), creature, party, rng);
            combat.drainMessages();
            int rounds = 0;
            boolean sleepCast = false;
            // Each turn tries, in order, the single opening sleep, then an aligned fireball, then
            // the plain rush-and-melee step; the loop stops after 600 iterations.
            while (!combat.isOver() && rounds++ < 600) {
                CombatState.Fighter f = combat.focusFighter();
                // one opening sleep if a mixture is loaded
                if (!sleepCast && f != null && party.mixtures[Spell.SLEEP.ordinal()] > 0
                        && f.member.mp >= Spell.SLEEP.mp) {
                    combat.castSpell(Spell.SLEEP, 0, 0);
                    sleepCast = true;
                    combat.drainMessages();
                    continue;
                }
                if (castFireballIfAligned(combat, party)) {
                    combat.drainMessages();
                    continue;
                }
                autoCombatTurn(combat);
                combat.drainMessages();
            }
            // HP lost and fallen members are tallied only for victories; a lost party counts as a
            // wipe, and anything else, including a fight still running at the cap, as unresolved.
            if (combat.isVictory()) {
                wins++;
                for (PartyMember m : party.members) {
                    totalHpLost += m.maxHp() - m.hp;
                    if (m.isDead()) totalMemberDeaths++;
                }
            }
            else if (combat.isPartyLost()) deaths++;
            else fledCount++;
        }
        // Worked example: 14 wins in 20 fights prints 70%; the average HP lost divides the won
        // fights' total by the number of wins, or shows 0.0 when there are none.
        System.out.printf("[U4Refurb] Balance vs %-12s (party of %d): %3d fights, %3d wins (%3.0f%%), "
                        + "%d wipes, %d unresolved, avg HP lost on win: %.1f, members lost in wins: %d%n",
                creature.displayName, Math.min(8, Math.max(1, partySize)), fights, wins, 100.0 * wins / fights, deaths, fledCount,
                wins > 0 ? (double) totalHpLost / wins : 0.0, totalMemberDeaths);
    }

    /** ASCII map dump of a dungeon's levels (all eight, or the one given after a colon). */
    private static void dumpDungeonMap(String spec, Path dataDir) throws Exception {
        // Worked example: 'Deceit:3' prints only level 3, index 2, while a bare name prints all
        // eight levels. A level outside 1 to 8 leaves an empty range and prints no grid.
        String[] parts = spec.split(":");
        DungeonRegistry.DungeonInfo info = DungeonRegistry.byName(parts[0]);
        if (info == null) throw new IllegalArgumentException("Unknown dungeon: " + parts[0]);
        DngReader.DungeonData data =
                DngReader.load(dataDir, info.dngFile(), info.name());
        int from = parts.length > 1 ? Integer.parseInt(parts[1]) - 1 : 0;
        int to = parts.length > 1 ? from : 7;
        System.out.println("[U4Refurb] " + info.name() + " (" + info.dngFile() + ", "
                + data.rooms.size() + " combat rooms)");
        System.out.println("  legend: . corridor  # wall  D door  S secret  U/V/B ladders u/d/both");
        System.out.println("          C chest  F fountain  O orb  T trap  A altar  R room  ~ field  H hole");
        for (int l = Math.max(0, from); l <= Math.min(7, to); l++) {
            System.out.println("  --- Level " + (l + 1) + " ---");
            for (int y = 0; y < 8; y++) {
                StringBuilder sb = new StringBuilder("  ");
                for (int x = 0; x < 8; x++) {
                    // Each cell token maps to one legend character; any token not listed in the
                    // switch prints as '#'.
                    int t = data.tokenAt(l, x, y);
                    char c = switch (t) {
                        case 0x00 -> '.';
                        case 0x30 -> 'B'; case 0x10 -> 'U'; case 0x20 -> 'V';
                        case 0x50, 0x60 -> 'H';
                        case 0x90 -> 'F'; case 0x70 -> 'O'; case 0x80 -> 'T';
                        case 0xB0 -> 'A'; case 0xE0 -> 'S'; case 0xC0 -> 'D';
                        case 0xD0 -> 'R'; case 0xA0 -> '~'; case 0x40 -> 'C';
                        default -> '#';
                    };
                    sb.append(c);
                }
                System.out.println(sb);
            }
        }
    }

    /**
     * Reads the save file directly without loading any U4 data; --new-game only suppresses the
     * dump and leaves the file alone.
     */
    private static void dumpJournal(U4RefurbGame.Options options) throws Exception {
        if (!options.newGame && SaveGame.exists()) {
            SaveGame.SaveData sd = SaveGame.read();
            System.out.println("[U4Refurb] Journal from " + SaveGame.savePath().toAbsolutePath()
                    + " (" + sd.journal.size() + " entries, moves=" + sd.moves + "):");
            for (var e : sd.journal) {
                System.out.println("  " + Journal.format(e));
            }
        } else {
            System.out.println("[U4Refurb] Journal: 0 entries" + (options.newGame ? " (new game)" : " (no save)"));
        }
    }

    /** Resolution order: --data override -> stored config (if still valid) -> full scan. */
    private static Path resolveDataDir(String dataDirOverride) {
        // An override that fails validation is not an error; resolution falls through to the
        // stored config and then to the scan.
        if (dataDirOverride != null && U4DataLocator.isU4DataDir(Path.of(dataDirOverride))) {
            return Path.of(dataDirOverride);
        }
        U4Config config = U4Config.load();
        if (config.dataDir != null && U4DataLocator.isU4DataDir(Path.of(config.dataDir))) {
            return Path.of(config.dataDir);
        }
        System.out.println("[U4Refurb] Scanning for U4 data files...");
        // The scan starts from the current working directory, made absolute and normalised; its
        // result may be null, which callers treat as no data found.
        return U4DataLocator.scan(Path.of(".").toAbsolutePath().normalize());
    }
}
