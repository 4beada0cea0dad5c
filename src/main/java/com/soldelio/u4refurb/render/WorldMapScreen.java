/*
 * Runs play on one libGDX screen. Each render call goes through renderFrame, which picks the audio
 * cue, polls input and starts any battle GameState has queued. It then lays out the command bar
 * and party panel and draws either the first-person dungeon view or the tile map or combat arena,
 * followed by the HUD and overlays. Typed characters come through the InputAdapter installed in
 * the constructor and go to handleTyped, which feeds whichever text prompt or session is open. Key
 * presses are polled each frame through keyHit, which also honours one key per frame injected by a
 * click or a scripted press. The nullable session fields and await flags act as modal state tested
 * in a fixed order, and GameState is the shared model whose lastMessage is copied to the console
 * after each action.
 */
package com.soldelio.u4refurb.render;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.HdpiUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.ScreenUtils;
import com.soldelio.u4refurb.audio.AudioManager;
import com.soldelio.u4refurb.data.AppDirs;
import com.soldelio.u4refurb.data.ConReader;
import com.soldelio.u4refurb.data.DngReader;
import com.soldelio.u4refurb.data.DungeonRegistry;
import com.soldelio.u4refurb.data.SaveGame;
import com.soldelio.u4refurb.data.SaveSlots;
import com.soldelio.u4refurb.data.Settlement;
import com.soldelio.u4refurb.data.SettlementMap;
import com.soldelio.u4refurb.data.Settlements;
import com.soldelio.u4refurb.data.Shrines;
import com.soldelio.u4refurb.data.U4Config;
import com.soldelio.u4refurb.data.Vendors;
import com.soldelio.u4refurb.dev.DevBridge;
import com.soldelio.u4refurb.dev.DevMenu;
import com.soldelio.u4refurb.gfx.ModernTileset;
import com.soldelio.u4refurb.gfx.OriginalEgaTileset;
import com.soldelio.u4refurb.gfx.PlaceholderTileset;
import com.soldelio.u4refurb.gfx.Tileset;
import com.soldelio.u4refurb.map.TileGrid;
import com.soldelio.u4refurb.world.AbyssAltarSession;
import com.soldelio.u4refurb.world.AltarExits;
import com.soldelio.u4refurb.world.Armor;
import com.soldelio.u4refurb.world.AutoCombat;
import com.soldelio.u4refurb.world.CodexSession;
import com.soldelio.u4refurb.world.CombatState;
import com.soldelio.u4refurb.world.Conversation;
import com.soldelio.u4refurb.world.Creature;
import com.soldelio.u4refurb.world.DungeonState;
import com.soldelio.u4refurb.world.EnchantGlow;
import com.soldelio.u4refurb.world.GameState;
import com.soldelio.u4refurb.world.HawkwindSession;
import com.soldelio.u4refurb.world.LordBritishSession;
import com.soldelio.u4refurb.world.Magic;
import com.soldelio.u4refurb.world.MapContext;
import com.soldelio.u4refurb.world.Monster;
import com.soldelio.u4refurb.world.Moongates;
import com.soldelio.u4refurb.world.Moons;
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
import com.soldelio.u4refurb.world.Transport;
import com.soldelio.u4refurb.world.Weapon;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Combat replaces the map while the combat field is non-null; it ends only through
 * afterCombatAction, which hands the result to GameState.finishCombat, or through the dev host's
 * abandonCombat.
 */
public class WorldMapScreen extends ScreenAdapter {

    private static final String TAG = "U4Refurb";
    /**
     * Animation ticks are stateTime times this rate, so a SCROLL tile advances one frame every
     * 0.25 s; at stateTime 2.6 s the tick is 10.
     */
    private static final float TICKS_PER_SEC = 4f;
    /**
     * Used by avatarTile for every transport other than ship, horse and balloon.
     */
    private static final int AVATAR_TILE = 31;
    /**
     * Width of the right-hand strip holding the console and party panel. The map area gets the
     * rest minus 20 px of margins, so a 1280 px window leaves an 880 px wide map.
     */
    private static final float PANEL_W = 380f;

    private final List<Tileset> tilesets;
    /**
     * Index into tilesets. Tab advances it and skips PlaceholderTileset entries whenever more than
     * one tileset exists.
     */
    private int tilesetIndex;

    private final GameState state;
    private final SettlementLoader loader;
    private final MessageConsole console = new MessageConsole();
    private boolean freePan;
    private boolean showPassability; // P (dev builds): wash unwalkable/slow tiles
    /**
     * Set by T; the next arrow or numpad direction clears it and calls talkTowards.
     */
    private boolean awaitTalkDirection;
    private Conversation conversation;
    /**
     * The NPC behind the open conversation, kept so it can be removed from the map context when it
     * joins the party.
     */
    private Npc conversationNpc;
    /**
     * The session fields below are checked by handleTyped in the order shop, shrine,
     * HawkwindSession, LordBritishSession, codex, Abyss altar; the first non-null one receives
     * each submitted line.
     */
    private ShopSession shopSession;
    private ShrineSession shrineSession;
    private HawkwindSession hawkwindSession;
    private LordBritishSession lordBritishSession;
    private AbyssAltarSession abyssAltarSession;
    private CodexSession codexSession;
    /**
     * While true, the next submitted line is handed to submitUseItem instead of any other prompt.
     */
    private boolean useMode;
    /**
     * Set by J in a settlement; the next arrow calls state.jimmy in that direction.
     */
    private boolean awaitJimmyDirection;
    /**
     * Set by G in a settlement; the next arrow either takes the chest or, with more than one
     * member and a chest there, moves on to awaitChestWho.
     */
    private boolean awaitChestDirection;
    private boolean awaitChestWho;          // which member opens the chest?
    /**
     * Offset of the chest chosen under awaitChestDirection, kept for getChest once a member number
     * is typed.
     */
    private int chestDx, chestDy;
    /**
     * Compared with the current adjacency after each step so "A chest!" prints once on arriving
     * beside a chest, not every move while beside it.
     */
    private boolean chestWasAdjacent;       // only announce a chest when first beside it
    /**
     * Shared prompt text for sessions, conversations, Use and magic. editInput caps it at 24
     * printable characters; opening or closing a session clears it.
     */
    private final StringBuilder inputBuffer = new StringBuilder();

    // combat takeover: while non-null the arena replaces the map
    private CombatState combat;
    /**
     * Passed to finishCombat when the battle ends so GameState can deal with the overworld monster
     * that started it.
     */
    private Monster combatWorldMonster;  // the world-map monster forced into combat
    private int combatRoomIndex = -1;    // >= 0 → this combat is a DUNGEON ROOM
    /**
     * The wall the party came through; on fleeing a non-altar room the party steps out through the
     * opposite wall, (dir + 2) & 3.
     */
    private int combatRoomEntryDir;
    /**
     * Set by A and answered by the next direction, both on the map and in the arena.
     */
    private boolean awaitAttackDirection;
    /**
     * Set by A or F while sailing; the next arrow fires state.fireBroadside.
     */
    private boolean awaitBroadsideDirection;

    /**
     * Counted down once per frame: by drawArena during combat, by renderFrame otherwise, so each
     * frame lowers it once in either mode.
     */
    private int flashTtl;           // frames left on a hit flash
    /**
     * Tile coordinates of the flash; on the map they are wrapped with floorMod when drawn, so a
     * broadside across the seam still shows.
     */
    private int flashX, flashY;
    /**
     * Tile drawn for the flash; broadsides reset it to 77 and combat copies its own flashTile
     * here.
     */
    private int flashTile = 77;
    /**
     * Maps an arena name to a loaded arena. While unset, maybeBeginEncounter returns at once and
     * queued encounters stay pending in GameState.
     */
    private Function<String, ConReader.CombatArena> arenaLoader;

    /**
     * Loads a settlement's map. It is called when entering a town, climbing to an upper floor and
     * reviving at the castle; each caller handles the exception in its own way.
     */
    public interface SettlementLoader {
        SettlementMap load(Settlement settlement) throws Exception;
    }

    /**
     * Mixing runs MIX_SPELL, MIX_REAGENTS, MIX_QTY. Casting runs CAST_SPELL and then CAST_DIR,
     * CAST_PHASE or CAST_WHO, or casts at once when the spell needs no argument.
     */
    private enum MagicMode { NONE, MIX_SPELL, MIX_REAGENTS, MIX_QTY, CAST_SPELL, CAST_DIR, CAST_PHASE, CAST_WHO }
    private MagicMode magicMode = MagicMode.NONE;
    /**
     * The spell chosen at MIX_SPELL or CAST_SPELL, read again by the later steps of the same flow.
     */
    private Spell pendingSpell;
    /**
     * Reagents picked at MIX_REAGENTS; an EnumSet, so a letter typed twice counts once.
     */
    private Set<Reagent> pendingReagents;
    // cast arguments remembered across the CAST_WHO prompt
    private int pendingCastDx, pendingCastDy, pendingCastPhase;
    private final ZtatsOverlay ztats = new ZtatsOverlay();
    private final EquipmentOverlay equipment = new EquipmentOverlay();
    private final SaveMenuOverlay saveMenu = new SaveMenuOverlay();
    /**
     * Default handlers that only report that nothing is installed, until setSlotHandlers replaces
     * them.
     */
    private SaveMenuOverlay.SaveFn slotSaveFn = (id, name) -> "No save handler.";
    private SaveMenuOverlay.LoadFn slotLoadFn = id -> { };
    /**
     * Move count at the last successful save. Starting at -1 means progress counts as unsaved
     * until markSaved or a save succeeds, unless moves() itself reports -1.
     */
    private long lastSavedMoves = -1L;
    /**
     * Time until which a second F9 loads despite unsaved progress; see requestQuickLoad.
     */
    private float quickLoadArmedUntil = -1f;
    private char awaitWhoAction;            // 'S' search / 'G' get chest, waiting for a member number

    /**
     * When on, autoCombatStep plays the party's turns by itself; every new battle resets it to
     * off.
     */
    private boolean autoCombat;
    /**
     * stateTime at which the next automatic turn may run.
     */
    private float nextAutoAction;
    /**
     * Gap between automatic turns, so a battle on auto plays out at about two actions per second.
     */
    private static final float AUTO_TURN_SECONDS = 0.45f;
    /**
     * True once the player has answered the danger question in this battle, so it is asked at most
     * once per battle.
     */
    private boolean autoDangerAsked;
    /**
     * While true, combat input only accepts Y or N/Esc and the command bar shows the question.
     */
    private boolean autoDangerPrompt;
    /**
     * HP fraction handed to AutoCombat.looksDangerous as its threshold.
     */
    private static final float AUTO_DANGER_HP_FRACTION = 0.34f;

    private final DungeonRenderer dungeonRenderer = new DungeonRenderer();
    /**
     * Themes are built lazily by name with computeIfAbsent and kept for the screen's lifetime.
     */
    private final Map<String, DungeonTheme> themes = new HashMap<>();
    private Function<String, DngReader.DungeonData> dungeonLoader;
    /**
     * Dungeon name to theme name, plus a "default" entry that setDungeonLoader makes sure exists.
     */
    private final Map<String, String> themeConfig = new HashMap<>();
    /**
     * When set, every dungeon uses this theme regardless of themes.json.
     */
    private String debugThemeOverride;

    /**
     * May be null, and every use checks for that first.
     */
    private final DevMenu devMenu = DevBridge.menu();
    /**
     * Makes the system-property auto-open in devHandleInput happen only on the first frame.
     */
    private boolean devAutoOpened;

    /**
     * The only keys passed to the equipment overlay while it is open.
     */
    private static final int[] EQUIP_KEYS = {Input.Keys.ESCAPE, Input.Keys.O};
    // keys forwarded to the dev menu while it captures input
    private static final int[] DEV_KEYS = {Input.Keys.ESCAPE,
            Input.Keys.ENTER, Input.Keys.NUMPAD_ENTER,
            Input.Keys.DEL,
            Input.Keys.LEFT, Input.Keys.RIGHT,
            Input.Keys.UP, Input.Keys.DOWN};

    /**
     * Callbacks the dev menu uses to act on this screen; each returns a message (or a flag)
     * instead of throwing.
     */
    private final DevMenu.Host devHost = new DevMenu.Host() {
        @Override
        public String enterDungeon(String dungeonName, int level) {
            // A name the registry does not know, a missing loader or a running battle each refuse
            // with a REFUSED message before anything changes.
            DungeonRegistry.DungeonInfo info = DungeonRegistry.byName(dungeonName);
            if (info == null) return "REFUSED: no dungeon named " + dungeonName + ".";
            if (dungeonLoader == null) return "REFUSED: no dungeon loader available.";
            if (combat != null) return "REFUSED: finish the battle first.";
            try {
                // The dungeon is entered first and the level overwritten after, so the party keeps
                // the entry cell but stands on the requested level. The level is zero-based and
                // shown one-based.
                DungeonState ds = new DungeonState(info, dungeonLoader.apply(info.name()));
                state.enterDungeon(ds);
                ds.level = level;
                // Guarantees at least one torch so the player can light the way after jumping in.
                if (state.party.torches < 1) state.party.torches = 1;
                return "Entered " + info.name() + " level " + (level + 1) + " at cell " + ds.x + "," + ds.y
                        + " (I to light a torch).";
            } catch (Exception e) {
                return "REFUSED: " + info.name() + " failed to load (" + e.getMessage() + ").";
            }
        }

        @Override
        public String forceEncounter(String creatureName) {
            if (combat != null) return "REFUSED: already in a battle.";
            // Spawning is only allowed on the world map outside a dungeon; spawnMonsterNearParty
            // returns null when no legal tile is near.
            if (state.context().isWorld() && !state.inDungeon()) {
                Monster m = state.spawnMonsterNearParty(Creature.byName(creatureName));
                return m == null ? "No legal spawn tile near the party - try moving."
                        : "Spawned " + m.creature.displayName + " nearby.";
            }
            return "REFUSED: force an encounter on the overworld.";
        }

        @Override
        public boolean abandonCombat() {
            // Drops the battle without finishCombat, so no rewards or losses are applied; the loot
            // and room flags are reset so the next battle starts clean.
            if (combat == null) return false;
            combat = null;
            lootHold = false;
            lootDeclined = false;
            combatRoomIndex = -1;
            return true;
        }

        @Override
        public String revealMap() {
            // In a dungeon, all 8 levels of 8x8 cells are marked; elsewhere the whole grid of the
            // current map is passed to markViewport.
            MapContext ctx = state.context();
            if (state.inDungeon()) {
                DungeonState d = state.dungeon;
                for (int lv = 0; lv < 8; lv++)
                    for (int cx = 0; cx < 8; cx++)
                        for (int cy = 0; cy < 8; cy++)
                            state.exploration.markDungeonCell(d.info.name(), lv, cx, cy);
                return "All 8 levels of " + d.info.name() + " revealed on the automap.";
            }
            state.exploration.markViewport(ctx, 0, ctx.grid.width() - 1, 0, ctx.grid.height() - 1);
            return "Fog of war cleared for " + (ctx.isWorld() ? "the world map" : ctx.name) + ".";
        }
    };

    private final NotebookOverlay notebook = new NotebookOverlay();
    /**
     * True while the notebook is taking a typed note; handleTyped then fills noteBuffer up to 120
     * characters.
     */
    private boolean noteMode;
    private final StringBuilder noteBuffer = new StringBuilder();
    /**
     * Called by the save-and-quit option; returns the message to print.
     */
    private Supplier<String> saveHandler = () -> "No save handler.";

    /**
     * When non-null, the screen captures frame 2 to this path and frame 32 to a "-b" copy, then
     * exits.
     */
    private final String screenshotPath;
    private int framesRendered;
    private boolean firstShotTaken;

    private final SpriteBatch batch = new SpriteBatch();
    private final BitmapFont font = Ui.font();
    private final OrthographicCamera camera = new OrthographicCamera();
    /**
     * Pixel-space projection for HUD drawing, reset on every resize.
     */
    private final Matrix4 hudMatrix = new Matrix4();
    /**
     * A 1x1 white texture; every panel, bar, border and radar cell is this texture stretched and
     * tinted with batch.setColor.
     */
    private final Texture white;

    /**
     * Seconds since the screen started; every cooldown and timed prompt in this class is compared
     * against it.
     */
    private float stateTime;
    /**
     * Limits the "north, south, east, or west" hint to once every 2 seconds.
     */
    private float diagonalNudgeCooldown;
    // available pixels-per-tile zoom levels, largest first
    private int[] pptLevels = {32};
    /**
     * Index into pptLevels; 0 is the largest tiles, so a lower index means more zoomed in.
     */
    private int pptIndex;
    private static final float FRAME = 10f;

    /**
     * Needs at least one tileset. startTileset is matched as a case-insensitive substring of
     * tileset names, the first match wins, and no match leaves the first tileset.
     */
    public WorldMapScreen(GameState state, List<Tileset> tilesets, SettlementLoader loader,
                          String startTileset, String screenshotPath) {
        if (tilesets.isEmpty()) throw new IllegalArgumentException("Need at least one tileset");
        this.state = state;
        this.tilesets = tilesets;
        this.loader = loader;
        this.screenshotPath = screenshotPath;
        if (startTileset != null) {
            for (int i = 0; i < tilesets.size(); i++) {
                if (tilesets.get(i).name().toLowerCase().contains(startTileset.toLowerCase())) {
                    tilesetIndex = i;
                    break;
                }
            }
        }

        // A pixmap is filled white and uploaded as a texture; the pixmap is disposed right after
        // because the texture holds its own copy.
        Pixmap pixel = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pixel.setColor(1, 1, 1, 1);
        pixel.fill();
        white = new Texture(pixel);
        pixel.dispose();

        // build the zoom ladder from the tileset, preferring the remembered zoom
        int savedZoom = U4Config.load().zoomPpt;
        // A saved zoom of 0 or less means none was stored, so 64 px per tile is preferred;
        // rebuildZoomLevels picks the nearest level the tileset offers.
        rebuildZoomLevels(savedZoom > 0 ? savedZoom : 64);

        console.add("Welcome to Britannia!");

        // Only typed characters are handled through this processor; key presses are polled in
        // handleInput. It replaces the global processor, and dispose sets it back to null.
        Gdx.input.setInputProcessor(new InputAdapter() {
            @Override
            public boolean keyTyped(char character) {
                return handleTyped(character);
            }
        });
    }

    public void setSaveHandler(Supplier<String> saveHandler) {
        this.saveHandler = saveHandler;
    }

    public void setSlotHandlers(SaveMenuOverlay.SaveFn saveFn, SaveMenuOverlay.LoadFn loadFn) {
        slotSaveFn = saveFn;
        slotLoadFn = loadFn;
    }

    /**
     * Called by the owner after a load or save done outside this screen, so the current move count
     * counts as saved.
     */
    public void markSaved() { lastSavedMoves = state.moves(); }

    /**
     * Progress is judged by the move counter only: anything that changes state without advancing
     * it counts as saved.
     */
    private boolean unsavedProgress() { return lastSavedMoves != state.moves(); }

    public void setArenaLoader(Function<String, ConReader.CombatArena> arenaLoader) {
        this.arenaLoader = arenaLoader;
    }

    // also reads the per-dungeon theme choices from assets/dungeons/themes.json
    public void setDungeonLoader(Function<String, DngReader.DungeonData> loader) {
        // Besides storing the loader, reads themes.json. A parse or IO failure is logged and the
        // defaults are used, so a broken file never stops dungeon entry.
        dungeonLoader = loader;
        try {
            Path cfg = AppDirs.assetsDir()
                    .resolve("dungeons").resolve("themes.json");
            if (Files.isRegularFile(cfg)) {
                JsonValue root =
                        new JsonReader().parse(Files.readString(cfg));
                // The file's "default" entry, or "ega" if the key is absent.
                themeConfig.put("default", root.getString("default", "ega"));
                JsonValue per = root.get("perDungeon");
                if (per != null) {
                    // Each child of "perDungeon" maps a dungeon name to a theme name, replacing
                    // any earlier entry for that name.
                    for (JsonValue e = per.child; e != null; e = e.next)
                        themeConfig.put(e.name, e.asString());
                }
            }
        } catch (Exception e) {
            Gdx.app.error(TAG, "themes.json unreadable", e);
        }
        // Makes sure "default" exists even when the file is missing or failed to parse.
        themeConfig.putIfAbsent("default", "ega");
    }

    /** Forces one theme for every dungeon. */
    public void debugForceTheme(String name) { debugThemeOverride = name; }

    /** The theme the current dungeon is painted with. */
    private DungeonTheme themeForCurrentDungeon() {
        // Priority is the debug override, then the dungeon's own entry, then "default". It needs
        // state.dungeon to be set, so it is only called while in a dungeon.
        String name = debugThemeOverride != null ? debugThemeOverride
                : themeConfig.getOrDefault(state.dungeon.info.name(), themeConfig.get("default"));
        return themes.computeIfAbsent(name, DungeonTheme::new);
    }

    public boolean inCombat() { return combat != null; }

    public boolean quitWithoutSaving() { return quitWithoutSaving; }

    private Tileset tileset() {
        return tilesets.get(tilesetIndex);
    }

    /**
     * The x at which the right-hand panel begins.
     */
    private float mapAreaWidth() { return Gdx.graphics.getWidth() - PANEL_W; }

    // the command bar can wrap, so its height is measured each frame
    private float barH = 40f;
    /**
     * The map rectangle sits 10 px from the left and 10 px above the command bar. With a 1280x720
     * window and a 40 px bar it spans x 10..890 and y 50..710.
     */
    private float mapX() { return 10f; }
    private float mapY() { return barH + 10f; }
    private float mapW() { return Gdx.graphics.getWidth() - PANEL_W - 20f; }
    private float mapH() { return Gdx.graphics.getHeight() - barH - 20f; }
    /**
     * Recomputed every frame by preparePartyPanel; the console fills the space between the bar and
     * the bottom of this panel.
     */
    private float partyPanelH = 154f;
    /**
     * Lines of the party panel for this frame; a line that carries bars is an empty placeholder.
     */
    private final List<String> panelLines = new ArrayList<>();
    // HP/MP are drawn as bars; each entry maps a panelLines index to its bars
    private record StatBar(String label, int cur, int max, Color fill) {
        String text() { return label + " " + cur + "/" + max; }
        float frac() { return max > 0 ? Math.max(0f, Math.min(1f, (float) cur / max)) : 0f; }
    }
    /**
     * Keyed by the panelLines index of the placeholder line the bars replace; cleared at the start
     * of each buildPanelLines.
     */
    private final Map<Integer, List<StatBar>> panelBars = new HashMap<>();
    private boolean barsStacked;    // HP and MP bars get a row each when their labels don't fit side by side

    /**
     * A data asset that fails to decode mid-play goes to this handler instead
     * of killing the app (no handler installed rethrows). Renders thereafter
     * are no-ops so the same exception can't repeat per frame.
     */
    private Consumer<Throwable> loadFailureHandler;
    /**
     * Set once the first mid-play failure is caught; from then on render draws nothing.
     */
    private boolean loadFailed;
    /**
     * A first Esc in battle arms retreat until this time; a second Esc before then retreats.
     */
    private float retreatArmedUntil;
    /**
     * When a held direction started counting as a hold; 0 means no hold is running.
     */
    private float stickyHoldSince;
    /**
     * Earliest stateTime for the next repeated step while a key is held.
     */
    private float stickyNextStepAt;
    /**
     * True while a won battle waits for the player to take or leave its chests.
     */
    private boolean lootHold;
    /**
     * Set when the player leaves the chests, so the next afterCombatAction finishes the battle
     * instead of waiting again.
     */
    private boolean lootDeclined;
    /**
     * The full-screen explored map opened with V; any click or V/Esc closes it.
     */
    private boolean worldMapOpen;
    /**
     * The corner mini-map toggled with R.
     */
    private boolean radarOpen;
    /**
     * One tile of glide takes 0.1 s; tweenOffset shrinks the offset by delta / TWEEN_SECONDS each
     * frame.
     */
    private static final float TWEEN_SECONDS = 0.1f;

    /**
     * One bar row is a text line plus 4 px.
     */
    private float barUnitH() { return font.getLineHeight() + 4; }
    /**
     * Stacked bars need two rows for the HP and MP pair, side-by-side bars need one.
     */
    private float barRowH() { return (barsStacked ? 2 : 1) * barUnitH(); }

    /**
     * Above half health the colour goes from green toward amber by (1 - frac) * 2, below half from
     * amber toward red by (0.5 - frac) * 2. At 0.75 it sits halfway between green and amber, at
     * 0.5 it is pure amber, at 0.25 halfway to red. Fresh Color objects are built each call
     * because lerp changes the receiver.
     */
    private static Color hpColor(float frac) {
        Color green = new Color(0.22f, 0.72f, 0.28f, 1);
        Color amber = new Color(0.90f, 0.75f, 0.15f, 1);
        Color red = new Color(0.85f, 0.16f, 0.16f, 1);
        if (frac > 0.5f) return green.lerp(amber, (1f - frac) * 2f);
        return amber.lerp(red, (0.5f - frac) * 2f);
    }
    private float partyPanelH() { return partyPanelH; }

    /**
     * Centres on the middle of the party's tile plus its current slide offset, so the view glides
     * with the party. Y is flipped through worldY and the tween's y offset is subtracted to match.
     */
    private void snapCameraToAvatar() {
        camera.position.set(state.x() + 0.5f + partyTween[2],
                worldY(state.y()) + 0.5f - partyTween[3], 0);
    }

    // multiples of the native tile size down to 1x, then halvings, capped at 512px
    private void rebuildZoomLevels(int preferredPpt) {
        // With a 16 px tileset the multiples give 128 down to 16, the halvings add 8, 4 and 2, and
        // nothing passes 512. With 64 px the list runs 512 down to 64 and then 32 to 2.
        int size = tileset().tileSizePx();
        List<Integer> levels = new ArrayList<>();
        for (int mult = 8; mult >= 1; mult--)
            levels.add(size * mult);
        for (int div = 2; size / div >= 2; div *= 2)
            if (size % div == 0) levels.add(size / div);
        // Large multiples of big tiles are removed here, so a 100 px tileset keeps only 500, 400,
        // 300, 200 and 100 before its halvings.
        levels.removeIf(ppt -> ppt > 512);
        pptLevels = levels.stream().mapToInt(Integer::intValue).toArray();
        pptIndex = 0;
        // Picks the level nearest the preferred size; on a tie the strict comparison keeps the
        // earlier, larger size.
        for (int i = 0; i < pptLevels.length; i++)
            if (Math.abs(pptLevels[i] - preferredPpt) < Math.abs(pptLevels[pptIndex] - preferredPpt))
                pptIndex = i;
        applyViewport();
    }

    /**
     * Reloads the config before writing so other settings saved elsewhere are kept.
     */
    private void persistZoom() {
        U4Config cfg = U4Config.load();
        cfg.zoomPpt = pptLevels[pptIndex];
        cfg.save();
    }

    private void applyViewport() {
        // The camera works in tile units: an 880 px wide map at 32 px per tile shows 27.5 tiles
        // across.
        float ppt = pptLevels[pptIndex];
        camera.viewportWidth = mapW() / ppt;
        camera.viewportHeight = mapH() / ppt;
    }

    /**
     * Updates the map viewport and makes the HUD matrix map one unit to one screen pixel with the
     * origin at the bottom left.
     */
    @Override
    public void resize(int width, int height) {
        applyViewport();
        hudMatrix.setToOrtho2D(0, 0, width, height);
    }

    public void setLoadFailureHandler(Consumer<Throwable> handler) { this.loadFailureHandler = handler; }

    @Override
    public void render(float delta) {
        // After a failure the screen stays frozen so the same exception is not raised again every
        // frame.
        if (loadFailed) return;
        // Only Exception is caught; an Error still escapes. With no handler the flag is set before
        // rethrowing, so later frames do nothing.
        try {
            renderFrame(delta);
        } catch (Exception e) {
            Gdx.app.error(TAG, "World data load failed mid-play", e);
            loadFailed = true;
            if (loadFailureHandler == null) throw e;
            loadFailureHandler.accept(e);
        }
    }

    private void renderFrame(float delta) {
        // Order matters here: input runs before the encounter check so a move that starts a fight
        // opens the arena in the same frame, and the party's tween is sampled after the move so
        // the glide begins at once.
        stateTime += delta;
        // game context picks the cue: combat > dungeon > overworld > castle > town.
        AudioManager audio = AudioManager.get();
        // The castle cue is chosen by a substring match for "Castle" in the context name.
        audio.setContext(combat != null ? AudioManager.Context.COMBAT
                : state.inDungeon() ? AudioManager.Context.DUNGEON
                : state.context().isWorld() ? AudioManager.Context.OVERWORLD
                : state.context().name.contains("Castle") ? AudioManager.Context.CASTLE
                        : AudioManager.Context.TOWN);
        audio.update(delta);
        // Kept for the tweenOffset calls made while drawing this frame.
        tweenDelta = delta;
        // keep the tween table from growing without bound
        if (tweenState.size() > 512) tweenState.clear();
        // Emptying the table drops every slide in progress, so entities snap to their tiles for
        // that frame.
        handleInput(delta);
        // typedIntoPrompt was set by keyTyped events handled before this render and read by keyHit
        // during handleInput; it is cleared only after that so each frame's typing is checked
        // once.
        typedIntoPrompt = false;
        maybeBeginEncounter();
        partyTween = tweenOffset("party", state.x(), state.y());
        // The bar and panel are measured before the camera is set because mapY and mapH depend on
        // barH.
        barH = commandBarHeight(); // the bar's height depends on how it wraps
        preparePartyPanel();       // wrap the panel lines and measure its height

        // During free-pan the camera keeps the position the arrow keys gave it.
        if (combat == null && !freePan) snapCameraToAvatar();
        if (combat != null) snapCameraToArena();
        // In combat snapCameraToArena has already sized the viewport, so the zoom viewport is only
        // applied outside battle.
        if (combat == null) applyViewport(); // combat sizes its own viewport to the arena
        camera.update();
        ScreenUtils.clear(0.03f, 0.03f, 0.05f, 1);

        // The dungeon view is a square as large as the map area allows minus 20 px, centred in it.
        if (state.inDungeon() && combat == null) {
            // first-person dungeon view REPLACES the map for this frame.
            batch.setProjectionMatrix(hudMatrix);
            batch.begin();
            float viewSize = Math.min(mapW() - 20, mapH() - 20);
            float vx = mapX() + (mapW() - viewSize) / 2f;
            float vy = mapY() + (mapH() - viewSize) / 2f;
            dungeonRenderer.render(batch, themeForCurrentDungeon(), tileset(), state, vx, vy, viewSize);
            // Printed over the view while no torch time remains.
            if (state.party.torchDuration <= 0)
                font.draw(batch, "It's Dark!  (I)gnite a torch or cast Light.",
                        vx + viewSize / 3f, vy + viewSize / 2f);
            batch.end();
        } else {
            // Clips drawing to the map rectangle; HdpiUtils converts logical sizes to back-buffer
            // pixels on high-density screens. The full viewport is restored afterwards so the HUD
            // can draw anywhere.
            HdpiUtils.glViewport((int) mapX(), (int) mapY(), (int) mapW(), (int) mapH());
            batch.setProjectionMatrix(camera.combined);
            batch.begin();
            if (combat != null) drawArena();
            else drawMap();
            batch.end();
            HdpiUtils.glViewport(0, 0, Gdx.graphics.getBackBufferWidth(), Gdx.graphics.getBackBufferHeight());
        }

        // Map flashes count down here; during combat drawArena does it.
        if (combat == null && flashTtl > 0) flashTtl--;

        batch.setProjectionMatrix(hudMatrix);
        batch.begin();
        drawMapFrame();
        // The first open session or mode names the prompt, in the same order handleTyped serves
        // them; null means no prompt label is shown.
        String promptLabel = shopSession != null ? shopSession.promptLabel()
                : shrineSession != null ? shrineSession.promptLabel()
                : hawkwindSession != null ? hawkwindSession.promptLabel()
                : lordBritishSession != null ? lordBritishSession.promptLabel()
                : codexSession != null ? codexSession.promptLabel()
                : abyssAltarSession != null ? abyssAltarSession.promptLabel()
                : useMode ? "Use which item"
                : combat != null && combat.awaitingStones() ? "Color"
                : magicMode != MagicMode.NONE ? "Magic"
                : conversation != null ? conversation.promptLabel() : null;
        // option lines are clickable in shops and dialogues
        console.setOptionsClickable(shopSession != null || conversation != null
                || lordBritishSession != null || hawkwindSession != null);
        // The console fills the right-hand column between the command bar and the bottom of the
        // party panel.
        console.render(batch, font, white, mapAreaWidth(), PANEL_W, barH, Gdx.graphics.getHeight() - partyPanelH(), promptLabel, inputBuffer.toString());
        drawPartyPanel();
        drawCommandBar();
        // Overlays are drawn in this order, so a later one covers an earlier one and the dev menu
        // ends up on top.
        if (notebook.isOpen())
            notebook.render(batch, font, white, state, Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), noteMode, noteBuffer.toString());
        if (equipment.isOpen()) equipment.render(batch, font, white, state.party,
                Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        if (ztats.isOpen()) ztats.render(batch, font, white, state.party,
                Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        if (radarOpen) drawRadar();
        if (worldMapOpen) drawWorldMap();
        if (saveMenu.isOpen()) saveMenu.render(batch, font, white,
                Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        // on-screen DEV MODE menu + readout
        if (devMenu != null) {
            if (devMenu.readoutOn()) {
                font.setColor(0.6f, 1f, 0.6f, 1f);
                font.draw(batch, devMenu.readoutLine(), 8f, Gdx.graphics.getHeight() - 6f);
                font.setColor(Color.WHITE);
            }
            if (devMenu.isVisible())
                devMenu.render(batch, font, white, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        }
        batch.end();

        // Counts every frame this method completes; the trace and screenshot modes key off it.
        framesRendered++;
        // Trace mode logs camera and party positions for each frame, then exits once 90 frames
        // have been drawn.
        if (tweenTrace) {
            Gdx.app.log("TweenTrace", String.format("f%03d cam=%.3f tile=%d off=%.3f",
                    framesRendered, camera.position.x, state.x(), partyTween[2]));
            // Trace mode logs every frame and exits after 90 frames. Input steps the party right
            // every 0.35s.
            if (framesRendered >= 90) Gdx.app.exit();
        }
        // Frame 2 is the first moment a full frame exists; firstShotTaken makes the second shot
        // depend on the first having been written.
        if (screenshotPath != null) {
            if (framesRendered == 2) {
                saveScreenshot(screenshotPath);
                firstShotTaken = true;
            } else if (firstShotTaken && framesRendered == 32) {
                saveScreenshot(withSuffix(screenshotPath, "-b"));
                Gdx.app.exit();
            }
        }
    }

    /**
     * True if a real key was pressed this frame or a click or script injected one.
     */
    private boolean anyKeyJustPressed() {
        return keyHit(Input.Keys.ANY_KEY);
    }

    // uniform pixels-per-tile so the 11x11 arena fits the map area with a margin
    private int combatPpt() {
        // Divides the shorter side of the map area by 12 so the 11-tile arena fits with one tile
        // of margin, never below 8 px. A 880x660 map gives 55 px per tile.
        float fit = Math.min(mapW(), mapH()) / 12f;
        return Math.max(8, (int) fit);
    }

    private void snapCameraToArena() {
        // The camera sits at 5.5, 5.5, the centre of the 0..11 arena square.
        float ppt = combatPpt();
        camera.viewportWidth = mapW() / ppt;
        camera.viewportHeight = mapH() / ppt;
        camera.position.set(5.5f, 5.5f, 0);
    }

    private void drawArena() {
        Tileset ts = tileset();
        // Rows are flipped with 10 - y so arena row 0 is drawn at the top. Tiles, chests, corpses,
        // monsters and fighters are drawn in that order, so later ones cover earlier ones on a
        // shared cell.
        long tick = (long) (stateTime * TICKS_PER_SEC);
        for (int y = 0; y < 11; y++) {
            float drawY = 10 - y;
            for (int x = 0; x < 11; x++) {
                int id = combat.arena.tileAt(x, y);
                batch.draw(ts.getRegion(id, frameFor(ts, id, x, y, tick)), x, drawY, 1, 1);
            }
        }
        for (int[] chest : combat.chests)
            batch.draw(ts.getRegion(60, 0), chest[0], 10 - chest[1], 1, 1);
        for (int[] corpse : combat.corpses)
            batch.draw(ts.getRegion(56, 0), corpse[0], 10 - corpse[1], 1, 1);
        for (CombatState.CombatMonster m : combat.monsters) {
            // Monsters and fighters are tweened by their own object as key, so each glides
            // independently.
            float[] o = tweenOffset(m, m.x, m.y);
            batch.draw(ts.getRegion(npcDisplayTile(m.creature.tileId, m.x, m.y, tick), 0),
                    m.x + o[2], 10 - m.y - o[3], 1, 1);
        }
        for (CombatState.Fighter f : combat.fighters) {
            // Fighters that have left the field or died are not drawn.
            if (!f.onField || f.member.isDead()) continue;
            float[] o = tweenOffset(f, f.x, f.y);
            batch.draw(ts.getRegion(npcDisplayTile(f.member.classTile(), f.x, f.y, tick), 0),
                    f.x + o[2], 10 - f.y - o[3], 1, 1);
        }
        if (flashTtl > 0) {
            flashTtl--;
            batch.draw(ts.getRegion(flashTile, 0), flashX, 10 - flashY, 1, 1);
        }
    }

    private void maybeBeginEncounter() {
        // Only one battle starts per frame. Room battles are checked first, then wandering dungeon
        // monsters, then overworld encounters, and each request is cleared before its arena is
        // built.
        if (combat != null || arenaLoader == null) return;

        // a guarded dungeon room was entered
        if (state.pendingRoom != null) {
            int roomIdx = state.pendingRoom[0];
            int entryDir = state.pendingRoom[1];   // the wall we came through
            // The request is cleared before the checks, so an out-of-range or already cleared room
            // is simply dropped.
            state.pendingRoom = null;
            List<DngReader.DngRoom> rooms = state.dungeon.data.rooms;
            if (roomIdx >= rooms.size() || state.dungeon.clearedRooms.contains(roomIdx)) return;
            DngReader.DngRoom room = rooms.get(roomIdx);
            // The first non-zero creature tile that names a known creature sets the battle's type;
            // a room with none counts as rats.
            Creature first = Creature.RAT;
            for (int t : room.creatureTiles) {
                Creature c = Creature.byTile(t);
                if (t != 0 && c != null) { first = c; break; }
            }
            // The room stores one list of party start cells per entry wall; the list for the wall
            // the party came through is copied into x/y pairs.
            int[][] starts = new int[room.partyStartX[entryDir].length][2];
            for (int s = 0; s < starts.length; s++) {
                starts[s][0] = room.partyStartX[entryDir][s];
                starts[s][1] = room.partyStartY[entryDir][s];
            }
            // Each battle starts in manual control and may ask the danger question again.
            autoCombat = false; autoDangerPrompt = false; autoDangerAsked = false;
            combat = new CombatState(ConReader.arenaFromRoom("room" + roomIdx, room.map),
                    first, room.creatureTiles, room.creatureX, room.creatureY, starts, state.party, state.rng());
            combatRoomIndex = roomIdx;
            combatRoomEntryDir = entryDir;
            console.add("*** DUNGEON ROOM ***");
            // room 15 outside the Abyss is an altar room; its virtue follows the cell's column
            if (roomIdx == 15 && !state.dungeon.info.name().equals("Abyss")) {
                // Column 3 gives Love, columns 0..2 Truth, and every other column Courage.
                int virtue = state.dungeon.x == 3 ? QuestItems.BV_LOVE
                        : state.dungeon.x <= 2 ? QuestItems.BV_TRUTH : QuestItems.BV_COURAGE;
                // altarVirtueMask becomes non-zero, which turns on stone placement with U and
                // keeps auto-combat from acting.
                combat.setAltarRoom(virtue);
            }
            for (String line : combat.drainMessages()) console.add(line);
            // A room whose battle is already over on creation, such as one with no monsters,
            // closes at once.
            if (combat.isOver()) { combat = null; combatRoomIndex = -1; }
            return;
        }

        // a wandering dungeon monster
        if (state.pendingDungeonFight != null) {
            Creature c = state.pendingDungeonFight;
            state.pendingDungeonFight = null;
            try {
                autoCombat = false; autoDangerPrompt = false; autoDangerAsked = false;
                // The arena comes from GameState's choice for the current dungeon spot. A load
                // failure is rethrown, so render's handler freezes the screen.
                combat = new CombatState(arenaLoader.apply(state.dungeonArenaFor()), c, state.party, state.rng());
                console.add("*** COMBAT: " + c.displayName + " ***");
                for (String line : combat.drainMessages()) console.add(line);
            } catch (Exception e) {
                throw new RuntimeException("Dungeon arena load failed", e);
            }
            return;
        }
        if (state.pendingEncounter == null) return;
        Monster monster = state.pendingEncounter;
        state.pendingEncounter = null;
        try {
            ConReader.CombatArena arena = arenaLoader.apply(state.combatArenaFor(monster));
            autoCombat = false; autoDangerPrompt = false; autoDangerAsked = false;
            combat = new CombatState(arena, monster.creature, state.party, state.rng());
            // Only overworld battles record their monster; room and dungeon battles leave it null.
            combatWorldMonster = monster;
            AudioManager.get().sfx("combat-start");
            console.add("*** COMBAT: " + monster.creature.displayName + " ***");
            for (String line : combat.drainMessages()) console.add(line);
            // A spec such as "x:e" casts spell x eastward. A missing or unrecognised direction
            // letter keeps the north default, and an unknown spell letter casts nothing.
            if (queuedCombatCast != null) { // debug: cast a queued spell as the battle opens
                String[] parts = queuedCombatCast.split(":");
                queuedCombatCast = null;
                Spell spell = Spell.byLetter(parts[0].charAt(0));
                int dx = 0, dy = -1;
                if (parts.length > 1) switch (parts[1].charAt(0)) {
                    case 'n' -> { dx = 0; dy = -1; }
                    case 's' -> { dx = 0; dy = 1; }
                    case 'e' -> { dx = 1; dy = 0; }
                    case 'w' -> { dx = -1; dy = 0; }
                }
                if (spell != null) {
                    combat.castSpell(spell, dx, dy);
                    afterCombatAction();
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("Combat arena load failed", e);
        }
    }

    /** Whether holding a direction may keep stepping onto the next tile. */
    private boolean stickyStepSafe(int hdx, int hdy) {
        // On the world map a held key may always keep walking. In a settlement it stops at the map
        // edge, before an NPC, a door, a counter tile or any tile Terrain calls unwalkable.
        MapContext ctx = state.context();
        if (ctx.isWorld()) return true;
        int tx = state.x() + hdx, ty = state.y() + hdy;
        if (tx < 0 || ty < 0 || tx >= ctx.grid.width() || ty >= ctx.grid.height()) return false;
        if (ctx.npcAt(tx, ty) != null) return false;
        int tile = ctx.grid.tileAt(tx, ty);
        if (tile == 58 || tile == 59) return false; // doors stop a held step
        if (isTalkThrough(tile)) return false;
        return Terrain.walkable(tile);
    }

    private void afterCombatAction() {
        // The combat's flash is copied once and its x set to -1, so the same hit does not restart
        // the flash on the next action.
        if (combat.flashX >= 0) {
            flashX = combat.flashX;
            flashY = combat.flashY;
            flashTile = combat.flashTile;
            flashTtl = 14;
            combat.flashX = -1;
        }
        for (String line : combat.drainMessages()) console.add(line);
        if (!combat.isOver()) {
            // The hint repeats every third futile turn, at 3, 6, 9 and so on.
            if (combat.futileTurns() >= 3 && combat.futileTurns() % 3 == 0)
                console.add("NO REACHABLE FOE - press Esc to RETREAT from the battle.");
            return;
        }

        // a won battle with chests waits for the player to loot or leave them
        if (combat.isVictory() && !combat.chests.isEmpty() && !lootDeclined) {
            // lootHold keeps the hint from printing again when this method runs repeatedly while
            // waiting. G and Space/Esc both call back here, which finishes the battle once no
            // chests remain or lootDeclined is set.
            if (!lootHold) {
                lootHold = true;
                console.add("(G)et the chest" + (combat.chests.size() > 1 ? "s" : "")
                        + " - or Space/Esc to leave them.");
            }
            return;
        }
        lootHold = false;
        lootDeclined = false;

        if (combat.isVictory()) AudioManager.get().playCue(AudioManager.Context.VICTORY);
        // GameState applies the outcome first; the room bookkeeping below then reads the battle's
        // result.
        state.finishCombat(combat, combatWorldMonster);
        if (combatRoomIndex >= 0 && state.inDungeon()) {
            if (combat.isVictory()) {
                // A cleared room stays in clearedRooms, so maybeBeginEncounter skips it when the
                // party comes back.
                state.dungeon.clearedRooms.add(combatRoomIndex);
                state.journal.addEvent(state.moves(), state.dungeon.info.name(),
                        "Cleared a guarded room on level " + (state.dungeon.level + 1) + ".");
                console.add("The room is cleared - the way is open.");
            } else if (combat.isFled()) {
                // fleeing an altar room through an edge leads on to another dungeon
                String dest = combat.altarVirtueMask != 0
                        ? AltarExits.destination(combat.altarVirtueMask, combat.roomExitEdge())
                        : null;
                // An altar room fled through an edge with a known destination moves the party into
                // the dungeon AltarExits names for that mask and edge; otherwise the party steps
                // back out of the room.
                if (dest != null && dungeonLoader != null) {
                    DungeonRegistry.DungeonInfo info
                            = DungeonRegistry.byName(dest);
                    state.transitAltarRoom(new DungeonState(info, dungeonLoader.apply(info.name())),
                            combat.altarVirtueMask);
                    console.add(state.lastMessage());
                } else {
                    // Reverses the entry direction: 0 gives 2, 1 gives 3, 3 gives 1. The step is
                    // made only if it lands inside the 8x8 level.
                    int back = (combatRoomEntryDir + 2) & 3; // step back out the way we came
                    int bx = state.dungeon.x + DungeonState.DX[back];
                    int by = state.dungeon.y + DungeonState.DY[back];
                    if (bx >= 0 && by >= 0 && bx < 8 && by < 8) {
                        state.dungeon.x = bx; state.dungeon.y = by;
                    }
                    console.add("Thou dost retreat from the room.");
                }
            }
        }
        // combat is set to null only after pushStateMessage, and the death flow runs last so it
        // sees the battle already closed.
        combatRoomIndex = -1;
        pushStateMessage();
        combat = null;
        combatWorldMonster = null;
        if (state.pendingDeath) runDeathFlow();
    }

    private void runDeathFlow() {
        // Reloads Castle Britannia through the settlement loader and revives the party there. A
        // failure is logged and shown; whether pendingDeath clears is left to reviveAtCastle.
        console.add("All is Dark...");
        console.add("But wait... where am I?... Am I dead?...");
        try {
            Settlement castle = Settlements.byName("Castle Britannia");
            state.reviveAtCastle(loader.load(castle));
            console.add(state.lastMessage());
        } catch (Exception e) {
            Gdx.app.error(TAG, "Revive failed", e);
            console.add("(revive failed: " + e.getMessage() + ")");
        }
    }

    private void drawMap() {
        Tileset ts = tileset();
        long tick = (long) (stateTime * TICKS_PER_SEC);
        MapContext ctx = state.context();
        TileGrid grid = ctx.grid;
        // The moongate is shown only on the world map, at the gate and tile the move count
        // selects.
        int[] gate = ctx.isWorld() ? Moongates.activeGate(state.moves()) : null;
        int gateTile = Moons.gateTileId(state.moves());

        // only the visible range (plus a margin) is drawn
        float halfW = camera.viewportWidth / 2f;
        // The visible range in tiles, one tile wider on each side. Rows are counted from the top:
        // with a 256-row map, camera y 200.5 and half-height 10, rows 43..66 are drawn.
        float halfH = camera.viewportHeight / 2f;
        int minC = (int) Math.floor(camera.position.x - halfW) - 1;
        int maxC = (int) Math.ceil(camera.position.x + halfW);
        int minR = (int) Math.floor(worldMapYBase() - (camera.position.y + halfH)) - 1;
        int maxR = (int) Math.ceil(worldMapYBase() - (camera.position.y - halfH)) + 1;
        // whatever is on screen is marked explored
        state.exploration.markViewport(ctx, minC, maxC, minR, maxR);
        // The unwrapped row and column range is compared with the gate's coordinates, so a gate
        // seen only across the seam is not recorded.
        if (gate != null && gate[0] >= minC && gate[0] <= maxC && gate[1] >= minR && gate[1] <= maxR)
            state.exploration.seeMoongate(Moons.trammelPhase(state.moves()));

        for (int r = minR; r <= maxR; r++) {
            // Wrapping maps repeat past the seam, so column -1 on a 256-wide map draws column 255;
            // other maps skip rows and columns outside the grid.
            int my = ctx.wraps ? Math.floorMod(r, grid.height()) : r;
            if (my < 0 || my >= grid.height()) continue;
            // The draw position uses the unwrapped row and column, so wrapped copies appear beside
            // the visible edge instead of at their home position.
            float drawY = worldMapYBase() - r;
            for (int c = minC; c <= maxC; c++) {
                int mx = ctx.wraps ? Math.floorMod(c, grid.width()) : c;
                if (mx < 0 || mx >= grid.width()) continue;
                int id = grid.tileAt(mx, my);
                // Per tile the layers are terrain, moongate, NPC, parked transport, monster,
                // avatar, flash and the passability wash, each covering the one before.
                batch.draw(ts.getRegion(id, bridgeAwareFrame(ts, ctx, id, mx, my, tick)), c, drawY, 1, 1);
                if (gate != null && mx == gate[0] && my == gate[1])
                    batch.draw(ts.getRegion(gateTile, frameFor(ts, gateTile, mx, my, tick)), c, drawY, 1, 1);
                Npc npc = ctx.npcAt(mx, my);
                if (npc != null) {
                    float[] o = tweenOffset(npc, mx, my);
                    batch.draw(ts.getRegion(npcDisplayTile(npc.tileId, mx, my, tick), 0), c + o[2], drawY - o[3], 1, 1);
                }
                if (ctx.isWorld()) {
                    GameState.TransportObj parked = state.transportAt(mx, my);
                    if (parked != null)
                        batch.draw(ts.getRegion(parked.tileId(), 0), c, drawY, 1, 1);
                    Monster monster = state.monsterAt(mx, my);
                    if (monster != null) {
                        float[] o = tweenOffset(monster, mx, my);
                        batch.draw(ts.getRegion(npcDisplayTile(monster.creature.tileId, mx, my, tick), 0), c + o[2], drawY - o[3], 1, 1);
                    }
                }
                // The avatar is drawn with the party's slide offset so it glides over the tile it
                // just entered.
                if (mx == state.x() && my == state.y())
                    batch.draw(ts.getRegion(avatarTile(), 0), c + partyTween[2], drawY - partyTween[3], 1, 1);
                if (flashTtl > 0 && combat == null
                        && mx == Math.floorMod(flashX, ctx.grid.width())
                        && my == Math.floorMod(flashY, ctx.grid.height()))
                    batch.draw(ts.getRegion(flashTile, 0), c, drawY, 1, 1);
                // Dev aid: unwalkable tiles get a red wash, walkable tiles with a slow denominator
                // a yellow one.
                if (showPassability) {
                    if (!Terrain.walkable(id)) {
                        batch.setColor(1, 0, 0, 0.35f);
                        batch.draw(white, c, drawY, 1, 1);
                        batch.setColor(1, 1, 1, 1);
                    } else if (Terrain.slowDenominator(id) > 0) {
                        batch.setColor(1, 1, 0, 0.35f);
                        batch.draw(white, c, drawY, 1, 1);
                        batch.setColor(1, 1, 1, 1);
                    }
                }
            }
        }
    }

    /**
     * Tile row r is drawn at y = height - 1 - r, so row 0 is at the top of the map.
     */
    private float worldMapYBase() { return state.context().grid.height() - 1; }

    /** Full-screen map of the world: only explored ground is painted, the rest stays dark. */
    private void drawWorldMap() {
        // Covers the whole screen. Cell size is the smaller of 78 % of the shorter side and what
        // fits inside 40/90 px margins: a 256-wide world in 1280x720 gets about 2.19 px per tile.
        // Both dimensions use the grid's width.
        float sw = Gdx.graphics.getWidth();
        float sh = Gdx.graphics.getHeight();
        batch.setColor(0.02f, 0.02f, 0.05f, 0.97f);
        batch.draw(white, 0, 0, sw, sh);
        batch.setColor(1, 1, 1, 1);
        font.setColor(1f, 0.9f, 0.4f, 1f);
        font.draw(batch, "BRITANNIA - the explored world   (V or Esc to close)", 24, sh - 14);
        font.setColor(Color.WHITE);

        MapContext ctx = state.context();
        TileGrid grid = ctx.grid;
        int size = grid.width();
        float px = Math.min(0.78f * Math.min(sw, sh),
                Math.min(sw - 40, sh - 90)) / size;
        float ox = (sw - px * size) / 2f;
        float oy = (sh - px * size) / 2f - 14;
        batch.setColor(0.45f, 0.40f, 0.25f, 1);
        batch.draw(white, ox - 2, oy - 2, px * size + 4, 2);
        batch.draw(white, ox - 2, oy + px * size, px * size + 4, 2);
        batch.draw(white, ox - 2, oy - 2, 2, px * size + 4);
        batch.draw(white, ox + px * size, oy - 2, 2, px * size + 4);

        for (int y = 0; y < size; y++) {
            float drawY = oy + (size - 1 - y) * px;
            for (int x = 0; x < size; x++) {
                // Unexplored cells are painted a near-black colour instead of their terrain.
                int rgb = state.exploration.isExplored(ctx, x, y)
                        ? radarColor(grid.tileAt(x, y))
                        : 0x101018;
                batch.setColor(((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f, 1);
                batch.draw(white, ox + x * px, drawY, px, px);
            }
        }
        // stateTime * 3 changes every third of a second, so the marker shows for a third of a
        // second and hides for the next.
        if ((long) (stateTime * 3f) % 2 == 0) { // flashing party marker
            batch.setColor(1, 1, 1, 1);
            batch.draw(white, ox + state.x() * px - 1, oy + (size - 1 - state.y()) * px - 1, px + 2, px + 2);
        }
        batch.setColor(1, 1, 1, 1);
    }

    /** Flat colour per tile for the radar and the world map. */
    private static int radarColor(int id) {
        // A few ids have fixed colours first, then TileColors gives the colour unless it returns
        // FALLBACK, then counter tiles get one colour, then a second table, and anything left is
        // dark grey.
        return switch (id) {
            case 13, 15 -> 0xE8E8F0;
            case 14 -> 0xFFFFFF;
            case 49, 50, 51, 52 -> 0x3C82D2;
            case 55 -> 0x8C8C96;
            case 56 -> 0x915A3C;
            case 60 -> 0xFFD700;
            case 75 -> 0xC86428;
            default -> {
                int rgb = TileColors.rgb(id);
                if (rgb != TileColors.FALLBACK) yield rgb;
                if (isTalkThrough(id)) yield 0xC8B078;
                yield switch (id) {
                    case 22, 62 -> 0x6E3A28;
                    case 48 -> 0x8C8C96;
                    case 57, 73, 126, 127 -> 0x50505C;
                    case 58, 59 -> 0x9C6B30;
                    case 63 -> 0x8A6238;
                    default -> 0x3A3A46;
                };
            }
        };
    }

    private void drawRadar() {
        // The radar covers the 8x8 dungeon level, a 65x65 window centred on the party on the world
        // map, or the whole settlement grid. The odd 65 leaves the party in the middle column, 32
        // tiles from each side.
        float sw = Gdx.graphics.getWidth(), sh = Gdx.graphics.getHeight();
        int span;
        if (state.inDungeon() && combat == null) span = 8;
        else if (state.context().isWorld()) span = 65;
        else span = Math.max(state.context().grid.width(), state.context().grid.height());
        // The panel side is the square root of 12 % of the screen area, capped at 55 % of the map
        // height: 1280x720 gives about 332 px, so a world radar gets 5 px cells and a 325 px
        // panel.
        float side = (float) Math.sqrt(0.12f * sw * sh);
        side = Math.min(side, mapH() * 0.55f);
        int px = Math.max(2, (int) (side / span));
        float panel = px * span;
        float ox = mapX() + mapW() - panel - 10f; // pinned top-right of the MAP area
        float oy = mapY() + mapH() - panel - 10f;

        batch.setColor(0.02f, 0.03f, 0.06f, 0.85f);
        batch.draw(white, ox - 3, oy - 3, panel + 6, panel + 6);
        batch.setColor(0.45f, 0.40f, 0.25f, 1);
        batch.draw(white, ox - 3, oy - 3, panel + 6, 2);
        batch.draw(white, ox - 3, oy + panel + 1, panel + 6, 2);
        batch.draw(white, ox - 3, oy - 3, 2, panel + 6);
        batch.draw(white, ox + panel + 1, oy - 3, 2, panel + 6);
        batch.setColor(1, 1, 1, 1);

        if (state.inDungeon() && combat == null) {
            DungeonState d = state.dungeon;
            for (int cy = 0; cy < 8; cy++)
                for (int cx = 0; cx < 8; cx++) {
                    // Each cell's token picks a fixed colour, and unlisted tokens get tan. Cells
                    // are drawn one pixel short so a dark grid shows between them.
                    int token = d.data.tokenAt(d.level, cx, cy);
                    int rgb = switch (token) {
                        case 0x10 -> 0x50FF50;
                        case 0x20 -> 0xFF5050;
                        case 0x30 -> 0xFFFF50;
                        case 0xC0 -> 0x9C6B30;
                        case 0xE0, 0xF0 -> 0x30304A;
                        default -> 0xB0A080;
                    };
                    batch.setColor(((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f, 1);
                    batch.draw(white, ox + cx * px, oy + (7 - cy) * px, px - 1, px - 1);
                }
            if ((long) (stateTime * 3f) % 2 == 0) { // flashing party marker
                batch.setColor(1, 1, 1, 1);
                batch.draw(white, ox + d.x * px, oy + (7 - d.y) * px, px, px);
            }
            batch.setColor(1, 1, 1, 1);
            return;
        }

        MapContext ctx = state.context();
        TileGrid grid = ctx.grid;
        int half = span / 2;
        for (int r = 0; r < span; r++)
            for (int c = 0; c < span; c++) {
                // On the world map the window wraps around the party, so column half is the
                // party's column; in a settlement the grid is drawn from its corner.
                int mx = ctx.isWorld() ? Math.floorMod(state.x() - half + c, grid.width()) : c;
                int my = ctx.isWorld() ? Math.floorMod(state.y() - half + r, grid.height()) : r;
                // A settlement smaller than the span leaves the rest of the square empty.
                if (!ctx.isWorld() && (mx >= grid.width() || my >= grid.height())) continue;
                int rgb = radarColor(grid.tileAt(mx, my));
                batch.setColor(((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f, 1);
                batch.draw(white, ox + c * px, oy + (span - 1 - r) * px, px, px);
            }
        if ((long) (stateTime * 3f) % 2 == 0) { // flashing party marker
            // The marker is centred for the wrapped world view and at the party's own cell in a
            // settlement.
            int pc = ctx.isWorld() ? half : state.x(), pr = ctx.isWorld() ? half : state.y();
            batch.setColor(1, 1, 1, 1);
            batch.draw(white, ox + pc * px - 1, oy + (span - 1 - pr) * px - 1, px + 2, px + 2);
        }
        batch.setColor(1, 1, 1, 1);
    }

    // per-entity slide state: {last tile x, last tile y, offset x, offset y}
    private final Map<Object, float[]> tweenState = new HashMap<>();
    /**
     * Set once per frame in renderFrame; every tweenOffset call that frame uses the same delta.
     */
    private float tweenDelta;
    /**
     * The party's current slide, refreshed each frame; index 2 and 3 are the x and y offsets.
     */
    private float[] partyTween = {0, 0, 0, 0};

    /** Current draw offset {x, y, ox, oy} for an entity now at {tx, ty},
     *  advanced by the frame's real delta. */
    private float[] tweenOffset(Object key, int tx, int ty) {
        // A new key starts with no offset. When an entity moves from x 5 to 6, the offset becomes
        // -1, so it is drawn one tile back and glides forward. At 60 fps each frame removes about
        // 0.167, reaching 0 in six frames.
        float[] s = tweenState.computeIfAbsent(key, k -> new float[]{tx, ty, 0, 0});
        if (s[0] != tx || s[1] != ty) {
            // A new step is added to what remains of the last glide: a move made halfway through
            // adds -1 to -0.5 and glides from -1.5.
            s[2] += (s[0] - tx);
            s[3] += (s[1] - ty);
            // a jump of more than a step (teleport, map wrap) snaps instead of gliding
            if (Math.abs(s[2]) > 1.5f || Math.abs(s[3]) > 1.5f) {
                s[2] = 0; s[3] = 0;
            }
            s[0] = tx; s[1] = ty;
        }
        // shrink toward 0 by one frame's worth of the slide period
        float step = tweenDelta / TWEEN_SECONDS;
        s[2] = s[2] > 0 ? Math.max(0, s[2] - step) : Math.min(0, s[2] + step);
        s[3] = s[3] > 0 ? Math.max(0, s[3] - step) : Math.min(0, s[3] + step);
        return s;
    }

    // animated creature tiles: 4-frame blocks from 144 up, 2-frame pairs for 32..95 and 128..143;
    // the frame is picked per position so neighbours don't animate in step
    private int npcDisplayTile(int tileId, int x, int y, long tick) {
        // From 144 up, creatures use 4-frame blocks: tile 150 belongs to the block at 148 and
        // shows 148..151.
        if (tileId >= 144) {
            int base = 144 + ((tileId - 144) & ~3);
            return base + hash(x, y, (int) tick) % 4;
        }
        // Pairs: tile 41 belongs to the pair at 40 and shows 40 or 41. The hash of position and
        // tick picks the frame, so neighbours don't change frames in step.
        if (tileId >= 128 || (tileId >= 32 && tileId <= 95)) {
            int base = tileId & ~1;
            return base + (hash(x, y, (int) tick) & 1);
        }
        return tileId;
    }

    private int avatarTile() {
        // A ship uses one of four tiles by facing, 0..2 giving 17..19 and any other facing 16.
        return switch (state.party.transport) {
            case SHIP -> switch (state.shipFacing) {
                case 0 -> 17;
                case 1 -> 18;
                case 2 -> 19;
                default -> 16;
            };
            case HORSE -> 20;
            case BALLOON -> 24;
            default -> AVATAR_TILE;
        };
    }

    /**
     * The key injected by a click or script this frame, or -1; pendingCtrl marks it as pressed
     * with Ctrl, as the Ctrl+S bar zone needs.
     */
    private int pendingKey = -1; private boolean pendingCtrl;         // real gdx keycode injected by a click; -1 = none
    /**
     * Cleared in renderFrame after handleInput runs.
     */
    private boolean typedIntoPrompt;    // a text prompt took a typed character this frame
    /**
     * Limits the step-beside-the-party hint to once every 2 seconds.
     */
    private float clickNudgeCooldown;

    private boolean keyHit(int key) {
        // A key injected by a click or a script counts as just pressed for exactly one frame,
        // because handleInput resets pendingKey first thing each frame. Only one injected key can
        // exist per frame. A key that a text prompt took as a typed character this frame is text,
        // not a command as well.
        if (key == Input.Keys.ANY_KEY) return pendingKey != -1 || Gdx.input.isKeyJustPressed(key);
        // An injected key counts even when a prompt took typing this frame; only real keyboard
        // presses are suppressed.
        return pendingKey == key || !typedIntoPrompt && Gdx.input.isKeyJustPressed(key);
    }

    // a clickable command-bar segment; two-key segments ("F5/F9") split at splitX
    private static final class BarZone {
        /**
         * y is the text baseline from drawCommandBar, and a zone is hit between y - h and y. A
         * zone with key -1 shows text but takes no clicks.
         */
        float x, y, w, h; int key = -1, key2 = -1; boolean ctrl; String text = "";
        float splitX; }
    /**
     * Rebuilt each frame by commandBarHeight.
     */
    private final List<BarZone> barZones = new ArrayList<>();

    private void routeClick() {
        // The input y counts down from the top of the window, so it is flipped to match the
        // drawing's bottom-up coordinates.
        routeClick(Gdx.input.getX(), Gdx.graphics.getHeight() - Gdx.input.getY());
    }

    /** Routes a click at screen {@code (sx, sy)} (Y up) to the overlay, bar button or map tile under it. */
    private void routeClick(float sx, float sy) {
        // While the quit question is open clicks do nothing. Otherwise the first open overlay
        // takes the click, then option lines in dialogues, then the command bar, then the map
        // area.
        if (quitConfirm) return;
        if (saveMenu.isOpen()) { saveMenu.click(sx, sy); return; }
        // The notebook turns a click into a key code, handled next frame like a key press.
        if (notebook.isOpen()) { int k = notebook.clickKey(sx, sy); if (k != -1) pendingKey = k; return; }
        // Any click anywhere closes the world map.
        if (worldMapOpen) { worldMapOpen = false; return; }
        if (equipment.isOpen()) { equipment.click(sx, sy, state.party); return; }
        if (ztats.isOpen()) { char letter = ztats.clickLetter(sx, sy);
            if (letter != 0) handleTyped(letter); return; }
        // in shops and dialogues a click on an option line answers with its letter
        if (shopSession != null || conversation != null || lordBritishSession != null
                || hawkwindSession != null) {
            String line = console.lineAt(sx, sy);
            if (line != null && MessageConsole.isOptionLine(line)) {
                // An option line starts with its answer letter, so "B) Buy" types 'b' and then a
                // return to submit it.
                handleTyped(Character.toLowerCase(line.trim().charAt(0)));
                handleTyped('\r'); // and submit - one click per choice
            }
            return;
        }
        for (BarZone z : barZones)
            if (z.key != -1 && sx >= z.x && sx <= z.x + z.w && sy <= z.y && sy >= z.y - z.h) {
                // For a two-key zone, clicks right of the slash inject the second key.
                pendingKey = (z.key2 != -1 && sx > z.splitX) ? z.key2 : z.key;
                pendingCtrl = z.ctrl;
                return;
            }
        // Clicks outside the map rectangle that hit no overlay or bar zone are ignored.
        if (sx < mapX() || sx > mapX() + mapW() || sy < mapY() || sy > mapY() + mapH()) return;
        if (combat != null) routeArenaClick(sx, sy);
        else if (state.inDungeon()) routeDungeonClick(sx, sy);
        else routeWorldClick(sx, sy);
    }

    // screen to world coordinates: the inverse of the camera mapping
    private float camWorldX(float sx) {
        // Inverts the camera: a click 88 px right of the map centre at 32 px per tile lands 2.75
        // tiles right of the camera position.
        return camera.position.x + (sx - (mapX() + mapW() / 2f)) * camera.viewportWidth / mapW();
    }
    private float camWorldY(float sy) {
        return camera.position.y + (sy - (mapY() + mapH() / 2f)) * camera.viewportHeight / mapH();
    }

    /**
     * The click becomes one step toward the clicked tile.
     */
    private void routeWorldClick(float sx, float sy) {
        MapContext ctx = state.context();
        int c = (int) Math.floor(camWorldX(sx));
        // Row r covers world y from base - r to base - r + 1, so floor(base - y) gives r - 1 and
        // the +1 restores r.
        int r = (int) Math.floor(worldMapYBase() - camWorldY(sy)) + 1;
        int w = ctx.grid.width(), h = ctx.grid.height();
        int dx = c - state.x(), dy = r - state.y();
        // On a 256-wide map a click 250 columns east becomes 6 columns west: floorMod(250 + 128,
        // 256) - 128 = -6.
        if (ctx.wraps) { // take the short way around the seam
            dx = Math.floorMod(dx + w / 2, w) - w / 2;
            dy = Math.floorMod(dy + h / 2, h) - h / 2;
        }
        int key = dirKey(dx, dy);
        // A click farther than one tile steps along the larger axis: dx 3, dy -1 steps right. A
        // click on the party itself does nothing.
        if (key == -1 && (dx != 0 || dy != 0)) // a far click steps one tile along the major axis
            key = Math.abs(dx) >= Math.abs(dy) ? (dx > 0 ? Input.Keys.RIGHT : Input.Keys.LEFT)
                    : (dy > 0 ? Input.Keys.DOWN : Input.Keys.UP);
        if (key != -1) pendingKey = key;
    }

    private void routeArenaClick(float sx, float sy) {
        // Arena clicks act for the fighter whose turn it is, and do nothing when there is none.
        CombatState.Fighter f = combat.focusFighter();
        if (f == null) return;
        int cx = (int) Math.floor(camWorldX(sx));
        // Arena row y is drawn at 10 - y, so the clicked row is 10 minus the floor of the world y.
        int cy = 10 - (int) Math.floor(camWorldY(sy));
        if (lootHold) { // clicking a chest gets it
            // While loot waits, only a click on a chest counts, and it injects G.
            if (combat.chestAt(cx, cy)) pendingKey = Input.Keys.G;
            return;
        }
        int key = dirKey(cx - f.x, cy - f.y);
        if (key != -1) pendingKey = key;
        else if (cx != f.x || cy != f.y) clickNudge();
    }

    private void routeDungeonClick(float sx, float sy) {
        // Click position as a fraction of the map: the bottom fifth steps back, then the left and
        // right thirds turn, and the middle steps forward.
        float lx = (sx - mapX()) / mapW(), ly = (sy - mapY()) / mapH();
        if (ly < 0.2f) pendingKey = Input.Keys.DOWN; // bottom strip steps back
        else if (lx < 1f / 3f) pendingKey = Input.Keys.LEFT;
        else if (lx > 2f / 3f) pendingKey = Input.Keys.RIGHT;
        else pendingKey = Input.Keys.UP;
    }

    private static int dirKey(int dx, int dy) {
        // Only the four unit steps map to a key; anything else, including no movement, returns -1.
        if (dx == 0 && dy == -1) return Input.Keys.UP;
        if (dx == 0 && dy == 1) return Input.Keys.DOWN;
        if (dx == -1 && dy == 0) return Input.Keys.LEFT;
        if (dx == 1 && dy == 0) return Input.Keys.RIGHT;
        return -1;
    }

    private void clickNudge() {
        if (stateTime > clickNudgeCooldown) {
            console.add("(click a tile BESIDE the party to step - one step per click)");
            clickNudgeCooldown = stateTime + 2f;
        }
    }

    // maps a bar segment's first token to the key(s) a click on it injects
    private void assignZoneKeys(BarZone z) {
        // Only the segment's first word decides its keys. "O/W Equip" gives O and W, "+/- Zoom"
        // gives PLUS and MINUS, and "Q/Esc Quit" gives Q only because keyForToken has no entry for
        // "Esc". ", Mute" gets no key.
        int space = z.text.indexOf(' ');
        String tok = space < 0 ? z.text : z.text.substring(0, space);
        switch (tok) {
            case "Esc" -> z.key = Input.Keys.ESCAPE;
            case "Space" -> z.key = Input.Keys.SPACE;
            case "Tab" -> z.key = Input.Keys.TAB;
            case "Arrows", "Edge" -> { } // not clickable
            // This zone sets ctrl, so a click injects S with pendingCtrl and opens the save menu
            // like Ctrl+S.
            case "Ctrl+S" -> { z.key = Input.Keys.S; z.ctrl = true; }
            case "T+dir" -> z.key = Input.Keys.T;
            case "A+dir" -> z.key = Input.Keys.A;
            default -> {
                int slash = tok.indexOf('/');
                if (slash > 0) {
                    z.key = keyForToken(tok.substring(0, slash));
                    z.key2 = keyForToken(tok.substring(slash + 1));
                } else z.key = keyForToken(tok);
            }
        }
        // The split x is the width of the text up to and including the slash, so "F5/" separates
        // F5 from F9.
        if (z.key2 != -1) { // the split sits right after the slash
            int slash = tok.indexOf('/');
            barLayout.setText(font, tok.substring(0, slash + 1));
            z.splitX = z.x + barLayout.width;
        }
    }

    private static int keyForToken(String t) {
        // Function keys and plus/minus are listed; any single capital letter maps by offset from
        // Input.Keys.A, which works because libGDX numbers A to Z in sequence. Anything else gives
        // -1.
        return switch (t) {
            case "F5" -> Input.Keys.F5;       // quick save
            case "F9" -> Input.Keys.F9;       // quick load
            case "F7" -> Input.Keys.F7;       // text size
            case "F8" -> Input.Keys.F8;
            case "+" -> Input.Keys.PLUS;
            case "-" -> Input.Keys.MINUS;
            default -> t.length() == 1 && t.charAt(0) >= 'A' && t.charAt(0) <= 'Z'
                    ? Input.Keys.A + (t.charAt(0) - 'A') : -1;
        };
    }

    // bridge tiles with 4+ frames pick the frame that joins their west/east neighbours
    private int bridgeAwareFrame(Tileset ts, MapContext ctx, int id, int mx, int my, long tick) {
        // Frame 0 stands alone, 1 joins only the west, 2 only the east, 3 both. Bridges with fewer
        // than four frames animate normally.
        if (!ModernTileset.isBridgeVariant(id) || ts.frameCount(id) < 4) return frameFor(ts, id, mx, my, tick);
        boolean w = bridgeAt(ctx, mx - 1, my);
        boolean e = bridgeAt(ctx, mx + 1, my);
        if (!w && !e) return 0;
        return w ? (e ? 3 : 1) : 2;
    }

    private boolean bridgeAt(MapContext ctx, int x, int y) {
        TileGrid g = ctx.grid;
        // On wrapping maps the neighbour wraps around the seam; on other maps a neighbour off the
        // grid counts as no bridge.
        if (ctx.wraps) {
            x = Math.floorMod(x, g.width());
            y = Math.floorMod(y, g.height());
        } else if (x < 0 || y < 0 || x >= g.width() || y >= g.height()) {
            return false;
        }
        return ModernTileset.isBridgeVariant(g.tileAt(x, y));
    }

    private int frameFor(Tileset ts, int id, int x, int y, long tick) {
        // SCROLL steps all copies of a tile together with the tick, RANDOM picks a frame per
        // position and tick, and NONE holds frame 0.
        int count = ts.frameCount(id);
        if (count <= 1) return 0;
        return switch (ts.animMode(id)) {
            case SCROLL -> (int) (tick % count);
            case RANDOM -> hash(x, y, (int) tick) % count;
            case NONE -> 0;
        };
    }

    private static int hash(int x, int y, int t) {
        // Mixes position and tick into a pseudo-random value; the final mask keeps it non-negative
        // so the callers' % gives 0..count-1.
        int h = x * 374761393 + y * 668265263 + t * 962954993;
        h = (h ^ (h >>> 13)) * 1274126177;
        return (h ^ (h >>> 16)) & 0x7fffffff;
    }

    /**
     * Scratch layout reused for measuring the bar, panel lines and bar labels; its width and
     * height only hold right after the latest setText.
     */
    private final GlyphLayout barLayout = new GlyphLayout();
    /**
     * Segments are separated by exactly three spaces, which commandBarHeight splits on; the first
     * word of each segment decides what a click on it presses.
     */
    public static final String WORLD_BAR = "Arrows Move   A+dir Attack   Space Wait   E Enter   T+dir Talk   H Camp   B Board   X eXit   M Mix   C Cast   U Use   S Search   J Jimmy   R Radar   V Map   Z Party   O/W Equip   N Notebook   Ctrl+S Save   F5/F9 Quick   Tab Art   +/- Zoom   , Mute   F7/F8 Text size   Q/Esc Quit";
    private boolean quitConfirm;
    private boolean quitWithoutSaving;
    /**
     * Minimum gap between dungeon steps, so one key press can't register as two steps.
     */
    private static final float DUNGEON_STEP_LOCK = 0.07f;
    private float dungeonStepLockUntil;
    /**
     * Spell spec waiting for the next overworld battle; maybeBeginEncounter uses it once and
     * clears it.
     */
    private String queuedCombatCast;

    /**
     * The key stored in the config when Tab changes the tileset.
     */
    public static String tilesetKey(Tileset t) {
        if (t instanceof ModernTileset) return "modern";
        if (t instanceof OriginalEgaTileset) return "ega";
        return "placeholder";
    }

    public static float debugDungeonStepLock() { return DUNGEON_STEP_LOCK; }

    private String commandBarText() {
        // Dungeon, combat and world bars differ. On the world bar, hints are prepended in order
        // broadside, chest, ladder, so a ladder hint ends up leftmost.
        if (state.inDungeon() && combat == null)
            return "Arrows Walk/Turn   K/D Klimb   S Search   G Get   I Ignite   M Mix   C Cast   R Radar   Z Party   N Notebook   Ctrl+S Save   F5/F9 Quick   F7/F8 Text size   Esc Quit";
        if (combat != null) {
            if (autoDangerPrompt)
                return "Y Continue on auto   N Take manual control   (this battle looks dangerous)";
            return "Arrows Move/Bump-attack   A+dir Attack   C Cast   G Get chest   Space Pass   "
                    + (autoCombat ? "F Manual (auto ON)" : "F Auto-combat")
                    + "   Edge Flee   Esc Retreat   F7/F8 Text size";
        }
        String bar = WORLD_BAR;
        if (state.party.transport == Transport.SHIP && state.context().isWorld())
            bar = "F/A Fire broadside   " + bar;
        if (state.adjacentChest() != null)
            bar = "G Get the chest beside thee (theft!)   " + bar;
        if (!state.context().isWorld() && state.onSettlementLadderUp())
            bar = "K Klimb UP the ladder here!   " + bar;
        else if (!state.context().isWorld() && state.onSettlementLadderDown())
            bar = "D Descend the ladder here!   " + bar;
        return bar;
    }

    // lays out the bar's segments (wrapping to new rows) and returns its height
    private float commandBarHeight() {
        // Segments wrap to a new row when they would pass the right margin.
        barZones.clear();
        float maxW = Gdx.graphics.getWidth() - 24f;
        barLayout.setText(font, "   ");
        float gapW = barLayout.width;
        float lineH = font.getLineHeight();
        float x = 12f;
        int line = 0;
        for (String seg : commandBarText().split(" {3}")) {
            if (seg.isBlank()) continue;
            barLayout.setText(font, seg);
            float segW = barLayout.width;
            // The x > 12 test keeps a segment wider than the bar on its own row instead of
            // starting an empty one.
            if (x > 12f && x + segW > 12f + maxW) {
                x = 12f;
                line++;
            }
            BarZone z = new BarZone();
            z.text = seg;
            z.x = x;
            z.w = segW;
            z.h = lineH;
            // Rows are first placed below 0, then shifted up once the total height is known.
            z.y = -line * lineH;
            assignZoneKeys(z);
            barZones.add(z);
            x += segW + gapW;
        }
        // Height is the cap height, one line per extra row and 16 px padding. With cap height 12,
        // line height 20 and two rows, the bar is 48 px and the baselines land at 40 and 20.
        float barHeight = font.getCapHeight() + line * lineH + 16f;
        for (BarZone z : barZones) z.y += barHeight - 8f;
        return barHeight;
    }

    private void drawCommandBar() {
        float w = Gdx.graphics.getWidth();
        batch.setColor(0.09f, 0.09f, 0.14f, 1);
        batch.draw(white, 0, 0, w, barH);
        batch.setColor(0.45f, 0.40f, 0.25f, 1);
        batch.draw(white, 0, barH - 2, w, 2);
        batch.setColor(1, 1, 1, 1);
        float mouseX = Gdx.input.getX();
        float mouseY = Gdx.graphics.getHeight() - Gdx.input.getY();
        for (BarZone z : barZones) {
            // A clickable segment under the mouse is drawn light blue.
            boolean hover = z.key != -1 && mouseX >= z.x && mouseX <= z.x + z.w && mouseY <= z.y && mouseY >= z.y - z.h;
            if (hover) font.setColor(0.6f, 0.9f, 1f, 1f);
            else font.setColor(0.85f, 0.85f, 0.75f, 1f);
            font.draw(batch, z.text, z.x, z.y);
        }
        font.setColor(1, 1, 1, 1);
    }

    private void drawMapFrame() {
        // Draws a 2 px border just outside the map rectangle.
        batch.setColor(0.45f, 0.40f, 0.25f, 1);
        batch.draw(white, mapX() - 2, mapY() - 2, mapW() + 4, 2);
        batch.draw(white, mapX() - 2, mapY() + mapH(), mapW() + 4, 2);
        batch.draw(white, mapX() - 2, mapY() - 2, 2, mapH() + 4);
        batch.draw(white, mapX() + mapW(), mapY() - 2, 2, mapH() + 4);
        batch.setColor(1, 1, 1, 1);
    }

    private void preparePartyPanel() {
        panelLines.clear();
        buildPanelLines(panelLines);
        float maxW = PANEL_W - 20f;
        // Bars go on separate rows if any HP or MP label is wider than half the panel minus 8 px,
        // and that choice applies to every bar pair this frame.
        barsStacked = false;
        float half = (maxW - 8) / 2f;
        for (List<StatBar> bars : panelBars.values()) {
            if (bars.size() < 2) continue;
            for (StatBar b : bars) {
                barLayout.setText(font, b.text());
                if (barLayout.width > half - 8) barsStacked = true;
            }
        }
        // 14 px top padding, each line's wrapped height or bar row plus 6 px, and 8 px more at the
        // bottom.
        float h = 14f;
        for (int i = 0; i < panelLines.size(); i++) {
            if (panelBars.containsKey(i)) {
                h += barRowH() + 6;
            } else {
                barLayout.setText(font, panelLines.get(i), font.getColor(), maxW, Align.left, true);
                h += barLayout.height + 6;
            }
        }
        partyPanelH = h + 8;
    }

    private void drawStatBar(StatBar b, float x, float y, float w, float h) {
        // Background, then the fill scaled by frac, then a 1 px border. The label is drawn eight
        // times offset by one pixel in black and then in white so it reads on any fill.
        batch.setColor(0.07f, 0.07f, 0.09f, 1);
        batch.draw(white, x, y, w, h);
        Color c = b.fill();
        batch.setColor(c.r, c.g, c.b, 1);
        batch.draw(white, x, y, w * b.frac(), h);
        batch.setColor(0.45f, 0.40f, 0.25f, 1);
        batch.draw(white, x, y, w, 1);
        batch.draw(white, x, y + h - 1, w, 1);
        batch.draw(white, x, y, 1, h);
        batch.draw(white, x + w - 1, y, 1, h);
        batch.setColor(1, 1, 1, 1);
        String s = b.text();
        barLayout.setText(font, s);
        // The label is centred but kept at least 3 px from the left when wider than the bar.
        float tx = x + Math.max(3f, (w - barLayout.width) / 2f);
        float ty = y + (h + font.getCapHeight()) / 2f;
        // dark outline so the label reads on any fill
        font.setColor(0, 0, 0, 0.9f);
        for (int dx = -1; dx <= 1; dx++)
            for (int dy = -1; dy <= 1; dy++)
                if (dx != 0 || dy != 0) font.draw(batch, s, tx + dx, ty + dy);
        font.setColor(1, 1, 1, 1);
        font.draw(batch, s, tx, ty);
    }

    private void drawPartyPanel() {
        float panelX = mapAreaWidth();
        // The panel is anchored to the top of the screen and extends down by the height measured
        // this frame.
        float panelH = partyPanelH();
        float top = Gdx.graphics.getHeight();
        batch.setColor(0.1f, 0.1f, 0.16f, 1);
        batch.draw(white, panelX, top - panelH, PANEL_W, panelH);
        batch.setColor(0.45f, 0.40f, 0.25f, 1);
        batch.draw(white, panelX, top - panelH, PANEL_W, 2);
        batch.draw(white, panelX, top - 2, PANEL_W, 2);
        batch.setColor(1, 1, 1, 1);
        float y = top - 12;
        float maxW = PANEL_W - 20f;
        for (int i = 0; i < panelLines.size(); i++) {
            List<StatBar> bars = panelBars.get(i);
            if (bars != null) {
                float unit = barUnitH();
                float bx = panelX + 10;
                float barY = y - unit + 2;
                // Side by side only when the labels fit and the line has both bars; otherwise each
                // bar gets a full-width row.
                if (!barsStacked && bars.size() >= 2) {
                    float halfW = (maxW - 8) / 2f;
                    drawStatBar(bars.get(0), bx, barY, halfW, unit - 3);
                    drawStatBar(bars.get(1), bx + halfW + 8, barY, halfW, unit - 3);
                } else {
                    for (StatBar b : bars) {
                        drawStatBar(b, bx, barY, maxW, unit - 3);
                        barY -= unit;
                    }
                }
                y -= barRowH() + 6;
            } else {
                // The last line, the tileset and zoom footer, is drawn dimmed.
                if (i == panelLines.size() - 1) font.setColor(0.6f, 0.6f, 0.55f, 1f); // dim status footer
                barLayout.setText(font, panelLines.get(i), font.getColor(), maxW, Align.left, true);
                font.draw(batch, barLayout, panelX + 10, y);
                y -= barLayout.height + 6;
            }
        }
        font.setColor(1, 1, 1, 1);
    }

    private void addVitalsRow(List<String> lines, int hp, int maxHp, int mp, int maxMp, String flags) {
        // MP is always blue, while the HP colour follows the fraction: 10 of 40 HP gives
        // hpColor(0.25), halfway from amber to red.
        StatBar hpBar = new StatBar("HP", hp, maxHp, hpColor(maxHp > 0 ? (float) hp / maxHp : 0f));
        StatBar mpBar = new StatBar("MP", mp, maxMp, new Color(0.28f, 0.48f, 0.92f, 1));
        // The empty line holds the place of the bars; its index keys the bars in panelBars.
        lines.add("");
        panelBars.put(lines.size() - 1, List.of(hpBar, mpBar));
        // Status flags get their own line only when there is something to show.
        if (flags != null && !flags.isBlank()) lines.add(flags.trim());
    }

    private void buildPanelLines(List<String> lines) {
        // The bar map is rebuilt together with the lines so indices never point at an old layout.
        panelBars.clear();
        MapContext ctx = state.context();
        PartyMember avatar = state.party.avatar();
        // The flags describe the avatar, even in combat where another member may be acting.
        String flags = (avatar.isPoisoned() ? " POISONED" : "") + (avatar.isSleeping() ? " ASLEEP" : "")
                + (state.party.aura != null ? " [" + state.party.aura.displayName + " " + state.party.auraTurns + "]" : "");
        String partyTag = state.party.size() > 1
                ? "   Party " + state.party.livingCount() + "/" + state.party.size() : "";
        // Three layouts: the dungeon with level, cell, facing and light; combat with the acting
        // fighter; and the map with terrain, transport, wind and both moon phases.
        if (state.inDungeon() && combat == null) {
            DungeonState d = state.dungeon;
            lines.add(d.info.name() + "  L" + (d.level + 1) + "  (" + d.x + "," + d.y + ")  "
                    + DungeonState.FACING_NAMES[d.facing]);
            lines.add(avatar.name + " the " + avatar.klass.displayName() + "  Lv" + avatar.level + partyTag);
            addVitalsRow(lines, avatar.hp, avatar.maxHp(), avatar.mp, avatar.maxMp(), flags);
            lines.add("Gold " + state.party.gold + "   Food " + state.party.foodUnits());
            lines.add("Torches " + state.party.torches + "   Light " + state.party.torchDuration);
            lines.add("Moves " + state.moves() + "   [" + themeForCurrentDungeon().name + " theme]");
        } else if (combat != null) {
            CombatState.Fighter f = combat.focusFighter();
            lines.add("COMBAT vs " + combat.encounterType.displayName + " x" + combat.monsters.size() + partyTag);
            if (f != null) {
                lines.add("ACTING: " + f.member.name + "  Lv" + f.member.level);
                addVitalsRow(lines, f.member.hp, f.member.maxHp(), f.member.mp, f.member.maxMp(), flags);
                lines.add("Weapon: " + f.member.equippedWeapon.displayName);
            }
            lines.add("Gold " + state.party.gold + "   Food " + state.party.foodUnits());
        } else {
            int terrainId = ctx.grid.tileAt(state.x(), state.y());
            String transport = switch (state.party.transport) {
                case SHIP -> "Ship " + DungeonState.FACING_NAMES[state.shipFacing] + "  hull " + state.shipHull + "/50";
                case HORSE -> "Horse";
                case BALLOON -> state.balloonAloft ? "Balloon ALOFT" : "Balloon (landed)";
                default -> "On foot";
            };
            lines.add(ctx.name + "  (" + state.x() + "," + state.y() + ")  " + Terrain.name(terrainId));
            lines.add(avatar.name + " the " + avatar.klass.displayName() + "  Lv" + avatar.level + partyTag);
            addVitalsRow(lines, avatar.hp, avatar.maxHp(), avatar.mp, avatar.maxMp(), flags);
            lines.add("Gold " + state.party.gold + "   Food " + state.party.foodUnits() + "   XP " + avatar.exp);
            lines.add(transport + "   Wind " + DungeonState.FACING_NAMES[state.windDir]);
            lines.add("Moves " + state.moves() + "   T " + Moons.phaseName(Moons.trammelPhase(state.moves()))
                    + "   F " + Moons.phaseName(Moons.feluccaPhase(state.moves())));
        }
        // Every layout ends with this footer, which drawPartyPanel dims as the last line.
        lines.add("[" + tileset().name() + "]  " + pptLevels[pptIndex] + "px" + (freePan ? "  FREE-PAN" : "")
                + (showPassability ? "  PASSABILITY" : ""));
    }

    // backspace / printable character into the prompt buffer (max 24 chars)
    private void editInput(char ch) {
        // Only printable ASCII, space to tilde, is accepted; other characters are dropped.
        if (ch == '\b') {
            if (inputBuffer.length() > 0) inputBuffer.setLength(inputBuffer.length() - 1);
        } else if (ch >= ' ' && ch < '\u007f' && inputBuffer.length() < 24) {
            inputBuffer.append(ch);
        }
    }

    private boolean handleTyped(char ch) {
        // Typed characters reach only the first open consumer: dev menu, save menu, party stats,
        // note, the sessions, Use, stone placement, magic, then conversation. False is returned
        // only when none of them is open.
        boolean enter = ch == '\r' || ch == '\n';
        if (devMenu != null && devMenu.capturesInput()) {
            devMenu.typed(ch);
            drainDevMessages();
            return true;
        }
        // Marks this frame's typing as text, so keyHit will not also treat the same key as a
        // command; typing 'n' in a shop does not open the notebook.
        if (textPromptOpen()) typedIntoPrompt = true;
        if (saveMenu.isOpen()) {
            if (saveMenu.needsTypedInput()) saveMenu.typeChar(ch);
            return true;
        }
        if (ztats.isOpen()) {
            // Party stats swallow every typed character, and letters choose an item during
            // equipment selection.
            if (ztats.inEquipSelect() && Character.isLetter(ch)) ztats.selectLetter(ch, state.party);
            return true;
        }
        if (noteMode) {
            // Enter files the note under the current place and position; an empty or blank note is
            // discarded.
            if (enter) {
                String text = noteBuffer.toString().trim();
                noteBuffer.setLength(0);
                noteMode = false;
                if (!text.isEmpty()) {
                    String location = state.context().name + " (" + state.x() + "," + state.y() + ")";
                    state.journal.addManualNote(state.moves(), location, text);
                }
            } else if (ch == '\b') {
                if (noteBuffer.length() > 0) noteBuffer.setLength(noteBuffer.length() - 1);
            } else if (ch >= ' ' && ch < '\u007f' && noteBuffer.length() < 120) {
                noteBuffer.append(ch);
            }
            return true;
        }
        // Each session works the same way: Enter echoes the line, passes it to respond, prints the
        // reply and closes the session when it reports done; other keys edit the buffer.
        if (shopSession != null) {
            if (enter) {
                String input = inputBuffer.toString();
                inputBuffer.setLength(0);
                console.add("> " + input);
                for (String line : shopSession.respond(input)) console.add(line);
                if (shopSession.isDone()) shopSession = null;
            } else editInput(ch);
            return true;
        }
        if (shrineSession != null) {
            if (enter) {
                String input = inputBuffer.toString();
                inputBuffer.setLength(0);
                console.add("> " + input);
                for (String line : shrineSession.respond(input)) console.add(line);
                if (shrineSession.isDone()) shrineSession = null;
            } else editInput(ch);
            return true;
        }
        if (hawkwindSession != null) {
            if (enter) {
                String input = inputBuffer.toString();
                inputBuffer.setLength(0);
                console.add("> " + input);
                for (String line : hawkwindSession.respond(input)) console.add(line);
                if (hawkwindSession.isDone()) hawkwindSession = null;
            } else editInput(ch);
            return true;
        }
        if (lordBritishSession != null) {
            if (enter) {
                String input = inputBuffer.toString();
                inputBuffer.setLength(0);
                console.add("> " + input);
                for (String line : lordBritishSession.respond(input)) console.add(line);
                if (lordBritishSession.isDone()) lordBritishSession = null;
            } else editInput(ch);
            return true;
        }
        if (codexSession != null) {
            // A finished codex session stays open and swallows all typing.
            if (codexSession.isDone()) return true;
            if (enter) {
                String input = inputBuffer.toString();
                inputBuffer.setLength(0);
                console.add("> " + input);
                for (String line : codexSession.respond(input)) console.add(line);
                afterCodexStep();
            } else editInput(ch);
            return true;
        }
        if (abyssAltarSession != null) {
            if (enter) {
                String input = inputBuffer.toString();
                inputBuffer.setLength(0);
                console.add("> " + input);
                for (String line : abyssAltarSession.respond(input)) console.add(line);
                // Finishing the altar can set pendingCodex, and the codex then opens at once.
                if (abyssAltarSession.isDone()) {
                    abyssAltarSession = null;
                    if (state.pendingCodex) {
                        state.pendingCodex = false;
                        openCodex();
                    }
                }
            } else editInput(ch);
            return true;
        }
        if (useMode) {
            if (enter) {
                String input = inputBuffer.toString();
                inputBuffer.setLength(0);
                useMode = false;
                console.add("> " + input);
                submitUseItem(input);
            } else editInput(ch);
            return true;
        }
        // During stone placement typed lines go to the battle as stone choices.
        if (combat != null && combat.awaitingStones()) {
            if (enter) {
                String input = inputBuffer.toString();
                inputBuffer.setLength(0);
                console.add("> " + input);
                for (String line : combat.placeStone(input)) console.add(line);
                afterCombatAction();
            } else editInput(ch);
            return true;
        }
        if (magicMode != MagicMode.NONE) {
            if (enter) {
                // Magic input is trimmed, so " c " chooses the same spell as "c".
                String input = inputBuffer.toString().trim();
                inputBuffer.setLength(0);
                console.add("> " + input);
                submitMagicInput(input);
            } else editInput(ch);
            return true;
        }
        // Returning false reports that no prompt wanted the character.
        if (conversation == null) return false;
        if (enter) submitConversationInput();
        else editInput(ch);
        return true;
    }

    private void submitConversationInput() {
        // After the reply the dev trigger, journal capture and party join are checked before the
        // done check, so a closing reply still records them.
        String input = inputBuffer.toString();
        inputBuffer.setLength(0);
        console.add("> " + input);
        for (String line : conversation.respond(input)) console.add(line);
        if (conversation.consumeDevTrigger() && devMenu != null) {
            devMenu.attach(state, devHost);
            devMenu.open();
            drainDevMessages();
        }
        captureJournal(conversation);
        // A joining NPC is taken off the map so it no longer stands there.
        if (conversation.joinedParty && conversationNpc != null) {
            state.context().npcs.remove(conversationNpc);
            console.add(conversation.npcName() + " falls in behind thee. (party of " + state.party.size()
                    + " - Z to review)");
        }
        if (conversation.isDone()) {
            conversation = null;
            conversationNpc = null;
        }
    }

    private void submitMagicInput(String input) {
        // Each step reads one submitted line and sets the next mode; an empty or unknown answer
        // cancels the flow.
        switch (magicMode) {
            case MIX_SPELL -> {
                // Only the first character matters, so "cure" selects the letter c.
                pendingSpell = input.isEmpty() ? null : Spell.byLetter(input.charAt(0));
                if (pendingSpell == null) {
                    console.add("(mix cancelled)");
                    magicMode = MagicMode.NONE;
                    return;
                }
                console.add(pendingSpell.letter() + ") " + pendingSpell.displayName
                        + " - add which reagents? (letters a-h together, e.g. 'bc')");
                for (Reagent r : Reagent.values())
                    console.add("  " + (char) ('a' + r.ordinal()) + ") " + r.displayName + " x"
                            + state.party.reagents[r.ordinal()]);
                magicMode = MagicMode.MIX_REAGENTS;
            }
            case MIX_REAGENTS -> {
                pendingReagents = EnumSet.noneOf(Reagent.class);
                // "bc" adds the reagents at ordinals 1 and 2. Other characters, including those
                // past the last reagent, are ignored.
                for (char c : input.toLowerCase().toCharArray()) {
                    int idx = c - 'a';
                    if (idx >= 0 && idx < Reagent.values().length) pendingReagents.add(Reagent.values()[idx]);
                }
                if (pendingReagents.isEmpty()) {
                    console.add("(mix cancelled)");
                    magicMode = MagicMode.NONE;
                    return;
                }
                console.add("Mix how many?");
                magicMode = MagicMode.MIX_QTY;
            }
            case MIX_QTY -> {
                int qty;
                try {
                    // Anything that isn't an integer mixes one; the number is otherwise passed to
                    // Magic.mix unchanged.
                    qty = Integer.parseInt(input);
                } catch (NumberFormatException e) {
                    qty = 1;
                }
                for (String line : Magic.mix(state, pendingSpell, pendingReagents, qty)) console.add(line);
                magicMode = MagicMode.NONE;
            }
            case CAST_SPELL -> {
                pendingSpell = input.isEmpty() ? null : Spell.byLetter(input.charAt(0));
                if (pendingSpell == null) {
                    console.add("(cast cancelled)");
                    magicMode = MagicMode.NONE;
                    return;
                }
                // Directional spells ask for a direction and phase spells for a phase.
                // Healing-type spells ask for a member only when the party has more than one;
                // everything else casts at once on member 0.
                if (pendingSpell.param == Spell.Param.DIR) {
                    console.add(pendingSpell.displayName + " - direction? (n/s/e/w)");
                    magicMode = MagicMode.CAST_DIR;
                } else if (pendingSpell.param == Spell.Param.PHASE) {
                    console.add(pendingSpell.displayName + " - moon phase? (1-8)");
                    magicMode = MagicMode.CAST_PHASE;
                } else if (isMemberTargetSpell(pendingSpell) && state.party.size() > 1) {
                    promptCastWho(0, 0, 0);
                } else {
                    performCast(0, 0, 0, 0);
                }
            }
            case CAST_DIR -> {
                int dx = 0, dy = 0;
                // North is dy -1 because rows grow southward.
                switch (input.isEmpty() ? 'x' : Character.toLowerCase(input.charAt(0))) {
                    case 'n' -> dy = -1;
                    case 's' -> dy = 1;
                    case 'e' -> dx = 1;
                    case 'w' -> dx = -1;
                    default -> {
                        console.add("(cast cancelled)");
                        magicMode = MagicMode.NONE;
                        return;
                    }
                }
                performCast(dx, dy, 0, 0);
            }
            case CAST_PHASE -> {
                int phase;
                try {
                    // The player types 1..8 and it becomes 0..7; floorMod wraps out-of-range
                    // values, so "9" becomes 0 and "0" becomes 7.
                    phase = Integer.parseInt(input) - 1;
                } catch (NumberFormatException e) {
                    console.add("(cast cancelled)");
                    magicMode = MagicMode.NONE;
                    return;
                }
                performCast(0, 0, Math.floorMod(phase, 8), 0);
            }
            case CAST_WHO -> {
                int who;
                try {
                    // A 1-based member number; a non-number picks the first member and
                    // out-of-range values are clamped, so "7" in a party of 3 picks the third.
                    who = Integer.parseInt(input) - 1;
                } catch (NumberFormatException e) {
                    who = 0;
                }
                performCast(pendingCastDx, pendingCastDy, pendingCastPhase,
                        Math.max(0, Math.min(state.party.size() - 1, who)));
            }
            default -> magicMode = MagicMode.NONE;
        }
    }

    /**
     * The spells that ask which member to target.
     */
    private static boolean isMemberTargetSpell(Spell s) {
        return s == Spell.CURE || s == Spell.HEAL || s == Spell.AWAKEN || s == Spell.RESURRECT;
    }

    private void promptCastWho(int dx, int dy, int phase) {
        // The cast arguments are kept because the CAST_WHO answer arrives on a later line.
        pendingCastDx = dx;
        pendingCastDy = dy;
        pendingCastPhase = phase;
        StringBuilder sb = new StringBuilder(pendingSpell.displayName + " on whom?");
        for (int i = 0; i < state.party.size(); i++)
            sb.append(" ").append(i + 1).append(")").append(state.party.members.get(i).name);
        console.add(sb.toString());
        magicMode = MagicMode.CAST_WHO;
    }

    private void performCast(int dx, int dy, int phase, int targetIdx) {
        // In battle the spell goes to the battle and its result through afterCombatAction; outside
        // battle Magic.cast runs it, and a turn is spent after.
        AudioManager.get().sfx("spell-cast");
        magicMode = MagicMode.NONE;
        if (combat != null) {
            combat.castSpell(pendingSpell, dx, dy, targetIdx);
            afterCombatAction();
            return;
        }
        // 0 north, 1 south, 2 east, 3 west
        int dirCode = dy < 0 ? 0 : dy > 0 ? 1 : dx > 0 ? 2 : dx < 0 ? 3 : phase;
        // Direction becomes 0 north, 1 south, 2 east, 3 west, falling back to the phase when there
        // is no direction; phase spells get the phase directly.
        List<String> lines = Magic.cast(state, pendingSpell,
                pendingSpell.param == Spell.Param.PHASE ? phase : dirCode, targetIdx);
        for (String line : lines) {
            // "VIEW_MAP" is a signal rather than text: it opens the notebook's map tab instead of
            // being printed.
            if (line.equals("VIEW_MAP")) {
                debugOpenNotebook("maps");
                console.add("A vision of Britannia fills thy mind!");
                continue;
            }
            console.add(line);
        }
        state.consumeTurn();
        pushStateMessage();
    }

    private void captureJournal(Conversation conv) {
        // Each take method hands over its pending item once, so an item is never recorded twice.
        Conversation.LogEntry log = conv.takePendingLog();
        if (log != null)
            state.journal.addConversation(state.moves(), state.context().name, conv.npcName(), log.keyword(), log.text());
        String karma = conv.takePendingKarma();
        if (karma != null) state.journal.addEvent(state.moves(), state.context().name, karma);
        Party.KarmaAction action = conv.takePendingKarmaAction();
        if (action != null) {
            // The karma change is applied to the party here, and its summary is shown when
            // adjustKarma returns one.
            String change = state.party.adjustKarma(action, state.moves(), state.rng());
            if (change != null) console.add("[" + change + "]");
        }
    }

    // returns true when the dev menu consumed this frame's input
    private boolean devHandleInput() {
        // The u4refurb.devmenu system property opens the menu on the first frame; "min" then
        // presses Esc, and "tab0".."tab4" press Right that many times.
        String devBoot = System.getProperty("u4refurb.devmenu");
        if (!devAutoOpened && devBoot != null) {
            devAutoOpened = true;
            devMenu.attach(state, devHost);
            devMenu.open();
            if (devBoot.equalsIgnoreCase("min")) {
                devMenu.key(Input.Keys.ESCAPE);
            } else if (devBoot.matches("tab[0-4]")) {
                int tab = devBoot.charAt(3) - '0';
                for (int i = 0; i < tab; i++) devMenu.key(Input.Keys.RIGHT);
            }
        }
        boolean touched = Gdx.input.justTouched();
        float mx = Gdx.input.getX();
        float my = Gdx.graphics.getHeight() - Gdx.input.getY();
        // F12 opens the menu, or passes F12 to it when it already captures input; either way the
        // frame's input ends there.
        if (Gdx.input.isKeyJustPressed(Input.Keys.F12)) {
            if (devMenu.capturesInput()) {
                devMenu.key(Input.Keys.F12);
            } else {
                devMenu.attach(state, devHost);
                devMenu.open();
            }
            drainDevMessages();
            return true;
        }
        // A menu that isn't capturing only takes clicks that land on it, so normal play goes on
        // underneath.
        if (!devMenu.capturesInput()) {
            if (touched && devMenu.isVisible() && devMenu.click(mx, my)) {
                drainDevMessages();
                return true;
            }
            return false;
        }
        // While capturing, the menu gets every frame's clicks and its navigation keys, including
        // injected ones through keyHit, and the game gets no input.
        if (touched) devMenu.click(mx, my);
        for (int k : DEV_KEYS)
            if (keyHit(k)) devMenu.key(k);
        drainDevMessages();
        return true;
    }

    private void drainDevMessages() {
        // The dev menu's messages are moved into the console.
        if (devMenu == null) return;
        for (String line : devMenu.drainMessages()) console.add(line);
    }

    private void handleInput(float delta) {
        // This reset must come before anything reads keys. A click routed later this same frame
        // sets a fresh pendingKey that is consumed in this frame.
        pendingKey = -1;
        // A dev menu that consumed the frame ends input handling here.
        pendingCtrl = false;
        if (devMenu != null && devHandleInput()) return;
        // Trace mode injects a step right every 0.35 s.
        if (tweenTrace && stateTime > tweenTraceNextStep) {
            tweenTraceNextStep = stateTime + 0.35f;
            pendingKey = Input.Keys.RIGHT;
        }
        // scripted key presses queued by debugPressKeys
        if (!pressNames.isEmpty() && stateTime > pressNextStep) {
            // One scripted entry runs every 0.08 s, and the state left by the previous entry is
            // logged first. Click tokens accept "@x,y" or "@xxy" and are routed like real clicks
            // at those screen coordinates.
            pressNextStep = stateTime + 0.08f;
            System.out.println("[press] after " + pressLast + ": " + pressStateLine());
            int code = pressQueue.poll();
            pressLast = pressNames.poll();
            if (code == CLICK_TOKEN) {
                String[] xy = pressLast.substring(1).split("[,x]");
                routeClick(Float.parseFloat(xy[0].trim()), Float.parseFloat(xy[1].trim()));
            } else {
                pendingKey = code;
            }
            // After the last entry a slightly longer wait lets its effect settle before the final
            // log line, which then marks the script "(done)".
            if (pressNames.isEmpty()) pressNextStep = stateTime + 0.16f;
        } else if (pressNames.isEmpty() && pressLast != null && !"(done)".equals(pressLast)
                && !"(start)".equals(pressLast) && stateTime > pressNextStep) {
            System.out.println("[press] after " + pressLast + ": " + pressStateLine());
            pressLast = "(done)";
        }
        // A real click is routed after any scripted entry, so its injected key replaces the
        // scripted one.
        if (Gdx.input.justTouched()) routeClick();
        // Mute and text size are checked before every modal branch, so they work in any mode
        // except while the dev menu captures input.
        if (keyHit(Input.Keys.COMMA)) {
            boolean m = AudioManager.get().toggleMute();
            console.add(m ? "(audio muted)" : "(audio unmuted)");
        }
        if (keyHit(Input.Keys.F7) || keyHit(Input.Keys.F8)) {
            Ui.setSize(Ui.size() + (keyHit(Input.Keys.F8) ? 1 : -1));
            // Each change is saved at once. The size is kept within Ui's range.
            U4Config cfg = U4Config.load();
            // Ui clamps the size; the clamped value is what is saved and shown.
            cfg.textSize = Ui.size();
            cfg.save();
            console.add("(text size " + Ui.size() + " of " + Ui.MAX_SIZE + ")");
        }
        // While the quit question is open only S, Q, C and Esc do anything. S saves through
        // saveHandler and then exits; Q sets quitWithoutSaving so the owner can skip its own save.
        if (quitConfirm) {
            if (keyHit(Input.Keys.S)) {
                console.add(saveHandler.get());
                Gdx.app.exit();
            } else if (keyHit(Input.Keys.Q)) {
                quitWithoutSaving = true;
                Gdx.app.exit();
            } else if (keyHit(Input.Keys.C) || keyHit(Input.Keys.ESCAPE)) {
                quitConfirm = false;
                console.add("(quit cancelled)");
            }
            return;
        }
        // Open overlays take all remaining input, in the same order routeClick checks them.
        if (saveMenu.isOpen()) { handleSaveMenuInput(); return; }
        if (notebook.isOpen()) { handleNotebookInput(); return; }
        if (equipment.isOpen()) {
            // The equipment overlay reads real presses directly, so its keys work even in a frame
            // where typing was taken as text.
            for (int k : EQUIP_KEYS)
                if (Gdx.input.isKeyJustPressed(k) || pendingKey == k) equipment.key(k);
            return;
        }
        if (ztats.isOpen()) { handleZtatsInput(); return; }
        if (worldMapOpen) {
            if (keyHit(Input.Keys.V) || keyHit(Input.Keys.ESCAPE)) worldMapOpen = false;
            return;
        }
        // In battle the player's input runs first, then an automatic turn if auto-combat is on.
        if (combat != null) {
            handleCombatInput();
            autoCombatStep();
            return;
        }
        // Death takes priority over everything below except battle; the revive runs before any
        // other command.
        if (state.pendingDeath) { runDeathFlow(); return; }
        if (shopSession != null) {
            // Esc just closes a shop or shrine, while the dialogue sessions below are sent "bye"
            // so they print their farewell.
            if (keyHit(Input.Keys.ESCAPE)) {
                console.add("(you leave the shop)");
                shopSession = null;
                inputBuffer.setLength(0);
            }
            return;
        }
        if (shrineSession != null) {
            if (keyHit(Input.Keys.ESCAPE)) {
                console.add("(you rise and leave the shrine)");
                shrineSession = null;
                inputBuffer.setLength(0);
            }
            return;
        }
        if (hawkwindSession != null) {
            if (keyHit(Input.Keys.ESCAPE)) {
                for (String line : hawkwindSession.respond("bye")) console.add(line);
                hawkwindSession = null;
                inputBuffer.setLength(0);
            }
            return;
        }
        if (lordBritishSession != null) {
            if (keyHit(Input.Keys.ESCAPE)) {
                for (String line : lordBritishSession.respond("bye")) console.add(line);
                lordBritishSession = null;
                inputBuffer.setLength(0);
            }
            return;
        }
        // A shrine GameState asked for opens here, on the first frame with no dialogue or session
        // open.
        if (state.pendingShrine != null) {
            openShrine(state.pendingShrine);
            state.pendingShrine = null;
            return;
        }
        // The codex and Abyss altar close only through typed answers, so keys do nothing while one
        // is open.
        if (codexSession != null || abyssAltarSession != null) return;
        if (state.pendingCodex) {
            state.pendingCodex = false;
            openCodex();
            return;
        }
        if (conversation != null) {
            if (keyHit(Input.Keys.ESCAPE)) {
                for (String line : conversation.respond("bye")) console.add(line);
                conversation = null;
                inputBuffer.setLength(0);
            }
            return;
        }
        // Ctrl held on the keyboard, or a Ctrl+S click from the command bar.
        boolean ctrl = Gdx.input.isKeyPressed(Input.Keys.CONTROL_LEFT)
                || Gdx.input.isKeyPressed(Input.Keys.CONTROL_RIGHT) || pendingCtrl;
        if (ctrl && keyHit(Input.Keys.S)) {
            AudioManager.get().sfx("menu-open");
            // The save menu gets callbacks for saving, loading and checking for unsaved progress.
            saveMenu.open(this::saveToSlot, this::requestLoad, this::unsavedProgress);
            return;
        }
        if (keyHit(Input.Keys.F5)) {
            console.add(saveToSlot(SaveSlots.QUICKSAVE, "Quicksave"));
            return;
        }
        if (keyHit(Input.Keys.F9)) {
            requestQuickLoad();
            return;
        }
        // While Use or magic waits for typed input, only Esc is handled here; everything else
        // arrives as text.
        if (useMode || magicMode != MagicMode.NONE) {
            if (keyHit(Input.Keys.ESCAPE)) {
                useMode = false;
                magicMode = MagicMode.NONE;
                inputBuffer.setLength(0);
                console.add("(cancelled)");
            }
            return;
        }
        if (keyHit(Input.Keys.N)) { notebook.toggle(); return; }
        if (keyHit(Input.Keys.Z)) { ztats.toggle(); return; }
        if (keyHit(Input.Keys.O) || keyHit(Input.Keys.W)) { equipment.toggle(); return; }
        // Q asks about quitting only when no prompt is open. Esc cancels an open prompt, clearing
        // every await flag together, or otherwise asks the same question.
        if (keyHit(Input.Keys.Q) && !aPromptIsOpen() && !quitConfirm) {
            quitConfirm = true;
            console.add("Quit to desktop?  (S)ave and quit  /  (Q)uit without saving  /  (C)ancel");
            return;
        }
        if (keyHit(Input.Keys.ESCAPE)) {
            if (aPromptIsOpen()) {
                awaitTalkDirection = false;
                awaitJimmyDirection = false;
                awaitChestDirection = false;
                awaitChestWho = false;
                useMode = false;
                noteMode = false;
                awaitWhoAction = 0;
                magicMode = MagicMode.NONE;
                awaitAttackDirection = false;
                awaitBroadsideDirection = false;
                inputBuffer.setLength(0);
                console.add("(cancelled)");
            } else {
                quitConfirm = true;
                console.add("Quit to desktop?  (S)ave and quit  /  (Q)uit without saving  /  (C)ancel");
            }
            return;
        }
        // Numpad directions work here as well as the arrows.
        if (awaitTalkDirection) {
            int dx = 0, dy = 0;
            if (keyHit(Input.Keys.UP) || keyHit(Input.Keys.NUMPAD_8)) dy = -1;
            else if (keyHit(Input.Keys.DOWN) || keyHit(Input.Keys.NUMPAD_2)) dy = 1;
            else if (keyHit(Input.Keys.LEFT) || keyHit(Input.Keys.NUMPAD_4)) dx = -1;
            else if (keyHit(Input.Keys.RIGHT) || keyHit(Input.Keys.NUMPAD_6)) dx = 1;
            if (dx != 0 || dy != 0) {
                awaitTalkDirection = false;
                talkTowards(dx, dy);
            }
            return;
        }
        // The zoom list is rebuilt for the new tile size, keeping the nearest zoom to the current
        // one; the choice is saved so it is used next launch.
        if (keyHit(Input.Keys.TAB)) {
            do {
                tilesetIndex = (tilesetIndex + 1) % tilesets.size();
            } while (tilesets.get(tilesetIndex) instanceof PlaceholderTileset && tilesets.size() > 1);
            rebuildZoomLevels(pptLevels[pptIndex]);
            U4Config cfg = U4Config.load();
            cfg.tileset = tilesetKey(tileset());
            cfg.save();
            Gdx.app.log(TAG, "Tileset: " + tileset().name() + " (remembered as '" + cfg.tileset + "')");
        }
        // A lower index means larger tiles, so plus zooms in and minus zooms out, stopping at
        // either end of the list.
        if (keyHit(Input.Keys.PLUS) || keyHit(Input.Keys.EQUALS) || keyHit(Input.Keys.NUMPAD_ADD)) {
            pptIndex = Math.max(0, pptIndex - 1);
            applyViewport();
            persistZoom();
        }
        if (keyHit(Input.Keys.MINUS) || keyHit(Input.Keys.NUMPAD_SUBTRACT)) {
            pptIndex = Math.min(pptLevels.length - 1, pptIndex + 1);
            applyViewport();
            persistZoom();
        }
        if (keyHit(Input.Keys.P) && DevBridge.isDevBuild()) showPassability = !showPassability;
        // Free-pan is a dev-only mode; turning it off snaps the camera back to the party.
        if (keyHit(Input.Keys.F) && DevBridge.isDevBuild()) {
            freePan = !freePan;
            if (!freePan) snapCameraToAvatar();
        }
        if (keyHit(Input.Keys.T)) {
            awaitTalkDirection = true;
            console.add("Talk - in which direction?");
            return;
        }
        // Enter, search, jimmy and chest commands skip the dungeon, which has its own search and
        // chest keys in handleDungeonInput.
        if (keyHit(Input.Keys.E) && !state.inDungeon()) { tryEnter(); return; }
        if (keyHit(Input.Keys.Y)) { console.add(state.toggleGallop()); return; }
        // Camping goes straight to GameState, which reports its result through lastMessage.
        if (keyHit(Input.Keys.H)) {
            state.camp();
            pushStateMessage();
            return;
        }
        if (keyHit(Input.Keys.S) && !state.inDungeon()) {
            state.searchHere();
            pushStateMessage();
            return;
        }
        if (keyHit(Input.Keys.R)) { radarOpen = !radarOpen; return; }
        if (keyHit(Input.Keys.V) && state.context().isWorld()) { worldMapOpen = true; return; }
        // The item named is read as typed text and handed to submitUseItem.
        if (keyHit(Input.Keys.U)) {
            useMode = true;
            inputBuffer.setLength(0);
            console.add("Use which item? (bell/book/candle/horn/wheel/skull/stones/gem/sextant)");
            return;
        }
        if (keyHit(Input.Keys.J) && !state.context().isWorld() && !state.inDungeon()) {
            awaitJimmyDirection = true;
            console.add("Jimmy - in which direction?");
            return;
        }
        // The await branches sit below the command keys, so a command key pressed while a
        // direction is awaited runs that command instead.
        if (awaitJimmyDirection) {
            int jdx = 0, jdy = 0;
            if (keyHit(Input.Keys.UP)) jdy = -1;
            else if (keyHit(Input.Keys.DOWN)) jdy = 1;
            else if (keyHit(Input.Keys.LEFT)) jdx = -1;
            else if (keyHit(Input.Keys.RIGHT)) jdx = 1;
            else if (keyHit(Input.Keys.ESCAPE)) {
                awaitJimmyDirection = false;
                return;
            }
            if (jdx != 0 || jdy != 0) {
                awaitJimmyDirection = false;
                state.jimmy(jdx, jdy);
                pushStateMessage();
            }
            return;
        }
        if (keyHit(Input.Keys.G) && !state.context().isWorld() && !state.inDungeon()) {
            awaitChestDirection = true;
            console.add("Get - in which direction?");
            return;
        }
        if (awaitChestDirection) {
            int gdx = 0, gdy = 0;
            if (keyHit(Input.Keys.UP)) gdy = -1;
            else if (keyHit(Input.Keys.DOWN)) gdy = 1;
            else if (keyHit(Input.Keys.LEFT)) gdx = -1;
            else if (keyHit(Input.Keys.RIGHT)) gdx = 1;
            else if (keyHit(Input.Keys.ESCAPE)) {
                awaitChestDirection = false;
                return;
            }
            if (gdx != 0 || gdy != 0) {
                awaitChestDirection = false;
                // With several members and a chest on that tile, a member is chosen first;
                // otherwise getChest runs right away with its own default.
                if (state.party.size() > 1 && state.chestAt(state.x() + gdx, state.y() + gdy)) {
                    chestDx = gdx;
                    chestDy = gdy;
                    awaitChestWho = true;
                    console.add("Who opens the chest? (1-" + state.party.size() + ")");
                    return;
                }
                state.getChest(gdx, gdy);
                pushStateMessage();
            }
            return;
        }
        if (awaitChestWho) {
            // The number keys 1..8 pick a member, limited to the party size; the final false is
            // passed to getChest unchanged.
            for (int i = 0; i < state.party.size() && i < 8; i++) {
                if (keyHit(Input.Keys.NUM_1 + i) || keyHit(Input.Keys.NUMPAD_1 + i)) {
                    awaitChestWho = false;
                    state.getChest(chestDx, chestDy, i, false);
                    pushStateMessage();
                    return;
                }
            }
            if (keyHit(Input.Keys.ESCAPE)) {
                awaitChestWho = false;
                console.add("(cancelled)");
            }
            return;
        }
        if (keyHit(Input.Keys.B)) {
            state.board();
            pushStateMessage();
            return;
        }
        if (keyHit(Input.Keys.X)) {
            state.exitTransport();
            pushStateMessage();
            return;
        }
        // K climbs a settlement ladder inside towns and raises the balloon on the world map.
        if (keyHit(Input.Keys.K) && !state.inDungeon()) {
            if (!state.context().isWorld()) {
                settlementKlimb();
            } else {
                state.balloonKlimb();
                pushStateMessage();
            }
            return;
        }
        // D goes down a settlement ladder from an upper floor; elsewhere, outside a dungeon, it
        // lands the balloon.
        if (keyHit(Input.Keys.D) && !state.inDungeon()) {
            if (state.onUpperFloor()) {
                settlementKlimb();
            } else {
                state.balloonLand();
                pushStateMessage();
            }
            return;
        }
        // On a ship, A and F fire the broadside, so this check comes before the plain attack.
        if ((keyHit(Input.Keys.A) || keyHit(Input.Keys.F)) && state.party.transport == Transport.SHIP) {
            awaitBroadsideDirection = true;
            console.add("Fire broadside - which direction?");
            return;
        }
        if (keyHit(Input.Keys.A) && !state.inDungeon()) {
            awaitAttackDirection = true;
            console.add("Attack - in which direction?");
            return;
        }
        // A direction attacks that way; Esc stops waiting.
        if (awaitAttackDirection && !state.inDungeon() && combat == null) {
            int adx = 0, ady = 0;
            if (keyHit(Input.Keys.UP)) ady = -1;
            else if (keyHit(Input.Keys.DOWN)) ady = 1;
            else if (keyHit(Input.Keys.LEFT)) adx = -1;
            else if (keyHit(Input.Keys.RIGHT)) adx = 1;
            else if (keyHit(Input.Keys.ESCAPE)) {
                awaitAttackDirection = false;
                return;
            }
            if (adx != 0 || ady != 0) {
                awaitAttackDirection = false;
                state.attackTowards(adx, ady);
                pushStateMessage();
            }
            return;
        }
        if (awaitBroadsideDirection) {
            int bdx = 0, bdy = 0;
            if (keyHit(Input.Keys.UP)) bdy = -1;
            else if (keyHit(Input.Keys.DOWN)) bdy = 1;
            else if (keyHit(Input.Keys.LEFT)) bdx = -1;
            else if (keyHit(Input.Keys.RIGHT)) bdx = 1;
            if (bdx != 0 || bdy != 0) {
                awaitBroadsideDirection = false;
                state.fireBroadside(bdx, bdy);
                pushStateMessage();
                // The flash marks the spot two tiles out in the firing direction for 14 frames.
                flashX = state.x() + bdx * 2;
                flashY = state.y() + bdy * 2;
                flashTile = 77;
                flashTtl = 14;
            } else if (keyHit(Input.Keys.ESCAPE)) {
                awaitBroadsideDirection = false;
            }
            return;
        }
        if (keyHit(Input.Keys.M)) {
            magicMode = MagicMode.MIX_SPELL;
            inputBuffer.setLength(0);
            console.add("Mix which spell? (letter a-z)");
            return;
        }
        if (keyHit(Input.Keys.C)) {
            magicMode = MagicMode.CAST_SPELL;
            inputBuffer.setLength(0);
            console.add("Cast which spell? (letter a-z)");
            return;
        }
        // In a dungeon all movement and dungeon commands go to handleDungeonInput.
        if (state.inDungeon()) {
            handleDungeonInput();
            return;
        }
        if (freePan) {
            // Pans half a viewport width per second; Home recentres on the party.
            float speed = camera.viewportWidth * 0.5f * delta;
            if (Gdx.input.isKeyPressed(Input.Keys.LEFT)) camera.position.x -= speed;
            if (Gdx.input.isKeyPressed(Input.Keys.RIGHT)) camera.position.x += speed;
            if (Gdx.input.isKeyPressed(Input.Keys.UP)) camera.position.y += speed;
            if (Gdx.input.isKeyPressed(Input.Keys.DOWN)) camera.position.y -= speed;
            if (keyHit(Input.Keys.HOME)) snapCameraToAvatar();
            return;
        }
        int dx = 0, dy = 0;
        // Only one direction counts per frame, tested in the order up, down, left, right.
        if (keyHit(Input.Keys.UP) || keyHit(Input.Keys.NUMPAD_8)) dy = -1;
        else if (keyHit(Input.Keys.DOWN) || keyHit(Input.Keys.NUMPAD_2)) dy = 1;
        else if (keyHit(Input.Keys.LEFT) || keyHit(Input.Keys.NUMPAD_4)) dx = -1;
        else if (keyHit(Input.Keys.RIGHT) || keyHit(Input.Keys.NUMPAD_6)) dx = 1;
        // a held direction keeps walking after a short delay, where the next tile is safe
        if (dx == 0 && dy == 0 && !state.inDungeon()) {
            // When no new press happened, a held key repeats. The first repeat waits 0.4 s after
            // the hold started and later ones come every 0.18 s; an unsafe next tile ends the
            // hold.
            int hdx = 0, hdy = 0;
            if (Gdx.input.isKeyPressed(Input.Keys.UP) || Gdx.input.isKeyPressed(Input.Keys.NUMPAD_8)) hdy = -1;
            else if (Gdx.input.isKeyPressed(Input.Keys.DOWN) || Gdx.input.isKeyPressed(Input.Keys.NUMPAD_2)) hdy = 1;
            else if (Gdx.input.isKeyPressed(Input.Keys.LEFT) || Gdx.input.isKeyPressed(Input.Keys.NUMPAD_4)) hdx = -1;
            else if (Gdx.input.isKeyPressed(Input.Keys.RIGHT) || Gdx.input.isKeyPressed(Input.Keys.NUMPAD_6)) hdx = 1;
            if ((hdx == 0 && hdy == 0) || !stickyStepSafe(hdx, hdy)) {
                stickyHoldSince = 0f;
            } else {
                if (stickyHoldSince == 0f) stickyHoldSince = stateTime;
                if (stateTime - stickyHoldSince > 0.4f && stateTime >= stickyNextStepAt) {
                    stickyNextStepAt = stateTime + 0.18f;
                    dx = hdx;
                    dy = hdy;
                }
            }
        }
        // Diagonal numpad keys only print the four-directions hint, at most once every 2 seconds.
        if (dx == 0 && dy == 0 && (keyHit(Input.Keys.NUMPAD_7) || keyHit(Input.Keys.NUMPAD_9)
                || keyHit(Input.Keys.NUMPAD_1) || keyHit(Input.Keys.NUMPAD_3))) {
            if (stateTime > diagonalNudgeCooldown) {
                console.add("Thou may move only north, south, east, or west.");
                diagonalNudgeCooldown = stateTime + 2f;
            }
            return;
        }
        // With no direction, Space passes a turn.
        if (dx == 0 && dy == 0) {
            if (keyHit(Input.Keys.SPACE)) state.pass();
            return;
        }
        // A footstep sound plays only when the party actually moved, chosen by the tile it now
        // stands on.
        state.attemptMove(dx, dy);
        if (state.lastResult() == MoveResult.MOVED) {
            int under = state.context().grid.tileAt(state.x(), state.y());
            AudioManager.get().sfx(footstepFor(under));
        }
        pushStateMessage();
        // The chest hint appears only on the move that first puts a chest beside the party.
        boolean nowAdjacent = state.adjacentChest() != null;
        if (nowAdjacent && !chestWasAdjacent) console.add("A chest! (G)et it.");
        chestWasAdjacent = nowAdjacent;
    }

    // rate-limits dungeon steps
    private boolean dungeonStepAllowed() {
        // When allowed, the lock moves forward by DUNGEON_STEP_LOCK, so steps come at most about
        // 14 times a second.
        if (stateTime < dungeonStepLockUntil) return false;
        dungeonStepLockUntil = stateTime + DUNGEON_STEP_LOCK;
        return true;
    }

    /** A prompt that takes typed characters as text is open (those handleTyped serves). */
    private boolean textPromptOpen() {
        // Must match the consumers in handleTyped; a mismatch would make typed characters also run
        // commands, or swallow real ones.
        if (saveMenu.isOpen()) return saveMenu.needsTypedInput();
        if (ztats.isOpen()) return ztats.inEquipSelect();
        return noteMode || shopSession != null || shrineSession != null || hawkwindSession != null
                || lordBritishSession != null || codexSession != null || abyssAltarSession != null || useMode
                || combat != null && combat.awaitingStones() || magicMode != MagicMode.NONE || conversation != null;
    }

    private boolean aPromptIsOpen() {
        // The prompts that Esc cancels and that keep Q from asking to quit.
        return awaitTalkDirection || awaitJimmyDirection || useMode || noteMode || awaitWhoAction != 0
                || magicMode != MagicMode.NONE || awaitAttackDirection || awaitBroadsideDirection
                || awaitChestDirection || awaitChestWho;
    }

    private void handleDungeonInput() {
        // A pending search or chest choice takes member numbers 1..8 and Esc, and nothing else.
        if (awaitWhoAction != 0) {
            for (int i = 0; i < state.party.size() && i < 8; i++) {
                if (keyHit(Input.Keys.NUM_1 + i) || keyHit(Input.Keys.NUMPAD_1 + i)) {
                    char action = awaitWhoAction;
                    awaitWhoAction = 0;
                    if (action == 'S') state.dungeonSearch(i);
                    else state.dungeonGetChest(i);
                    pushStateMessage();
                    return;
                }
            }
            if (keyHit(Input.Keys.ESCAPE)) {
                awaitWhoAction = 0;
                console.add("(cancelled)");
            }
            return;
        }
        // holding forward keeps walking until the party stops moving
        if (!keyHit(Input.Keys.UP) && !keyHit(Input.Keys.NUMPAD_8)
                && (Gdx.input.isKeyPressed(Input.Keys.UP) || Gdx.input.isKeyPressed(Input.Keys.NUMPAD_8))) {
            // A held forward key, with no new press this frame, repeats a step after 0.4 s and
            // then every 0.18 s. The step lock is pushed forward too so a new press can't add an
            // extra step.
            if (stickyHoldSince == 0f) stickyHoldSince = stateTime;
            if (stateTime - stickyHoldSince > 0.4f && stateTime >= stickyNextStepAt) {
                stickyNextStepAt = stateTime + 0.18f;
                dungeonStepLockUntil = stateTime + DUNGEON_STEP_LOCK;
                int px = state.dungeon.x;
                int py = state.dungeon.y;
                int pl = state.dungeon.level;
                state.dungeonStep(true);
                pushStateMessage();
                // If the step left the party on the same cell and level, it was blocked and the
                // hold is reset so the next repeat waits the full delay again.
                if (state.inDungeon() && state.dungeon.x == px && state.dungeon.y == py && state.dungeon.level == pl)
                    stickyHoldSince = 0f;
            }
            return;
        }
        stickyHoldSince = 0f;
        // Forward and back steps are rate-limited by dungeonStepAllowed, turns are not.
        if (keyHit(Input.Keys.UP) || keyHit(Input.Keys.NUMPAD_8)) {
            if (dungeonStepAllowed()) state.dungeonStep(true);
        } else if (keyHit(Input.Keys.DOWN) || keyHit(Input.Keys.NUMPAD_2)) {
            if (dungeonStepAllowed()) state.dungeonStep(false);
        } else if (keyHit(Input.Keys.LEFT) || keyHit(Input.Keys.NUMPAD_4)) {
            state.dungeonTurn(false);
        } else if (keyHit(Input.Keys.RIGHT) || keyHit(Input.Keys.NUMPAD_6)) {
            state.dungeonTurn(true);
        } else if (keyHit(Input.Keys.R)) {
            radarOpen = !radarOpen;
        } else if (keyHit(Input.Keys.K)) {
            state.dungeonKlimbUp();
        } else if (keyHit(Input.Keys.D)) {
            state.dungeonKlimbDown();
        } else if (keyHit(Input.Keys.S)) {
            String found = state.dungeonSearchTarget();
            // An orb or fountain found with several members asks who acts; otherwise the search
            // runs right away.
            if (state.party.size() > 1 && ("orb".equals(found) || "fountain".equals(found))) {
                awaitWhoAction = 'S';
                console.add("A " + found + "! Who acts? (1-" + state.party.size() + ")");
                return;
            }
            state.dungeonSearch();
        } else if (keyHit(Input.Keys.G)) {
            if (state.party.size() > 1 && "chest".equals(state.dungeonSearchTarget())) {
                awaitWhoAction = 'G';
                console.add("Who opens the chest? (1-" + state.party.size() + ")");
                return;
            }
            state.dungeonGetChest();
        } else if (keyHit(Input.Keys.I)) {
            // Each torch adds 100 turns of light to what remains, so lighting two in a row gives
            // the sum.
            if (state.party.torches > 0) {
                state.party.torches--;
                state.party.torchDuration += 100;
                console.add("Torch lit! (" + state.party.torches + " left, " + state.party.torchDuration
                        + " turns of light)");
            } else {
                console.add("No torches!");
            }
        } else if (keyHit(Input.Keys.SPACE)) {
            state.pass();
        } else {
            // Keys with no dungeon action return without printing a state message.
            return;
        }
        pushStateMessage();
    }

    private void handleSaveMenuInput() {
        if (keyHit(Input.Keys.ESCAPE)) {
            saveMenu.pressEscape();
            return;
        }
        // While a name is being typed, characters arrive through handleTyped; only numpad Enter is
        // polled here.
        if (!saveMenu.isBrowsing()) {
            if (keyHit(Input.Keys.NUMPAD_ENTER)) saveMenu.pressEnter();
            return;
        }
        if (keyHit(Input.Keys.UP) || keyHit(Input.Keys.NUMPAD_8)) saveMenu.moveCursor(-1);
        if (keyHit(Input.Keys.DOWN) || keyHit(Input.Keys.NUMPAD_2)) saveMenu.moveCursor(1);
        if (keyHit(Input.Keys.S)) saveMenu.pressSave();
        if (keyHit(Input.Keys.L)) saveMenu.pressLoad();
        if (keyHit(Input.Keys.D)) saveMenu.pressDelete();
        if (keyHit(Input.Keys.ENTER) || keyHit(Input.Keys.NUMPAD_ENTER)) saveMenu.pressEnter();
    }

    private String saveToSlot(String slotId, String name) {
        // Only a message starting "Save FAILED" counts as a failure; any other message marks the
        // current move count as saved.
        String msg = slotSaveFn.save(slotId, name);
        // A failed save leaves the progress unsaved, so F9 still asks first.
        if (!msg.startsWith("Save FAILED")) lastSavedMoves = state.moves();
        return msg;
    }

    private void requestLoad(String slotId) {
        // The load runs after the current frame finishes rather than in the middle of handling
        // input.
        Gdx.app.postRunnable(() -> slotLoadFn.load(slotId));
    }

    // with unsaved progress, F9 must be pressed twice within 3 seconds
    private void requestQuickLoad() {
        // With unsaved progress, the first F9 only arms a 3-second window and the second within it
        // loads. With nothing unsaved a single press loads.
        if (!SaveSlots.exists(SaveSlots.QUICKSAVE)) {
            console.add("No quick-save exists yet.");
            return;
        }
        if (unsavedProgress() && stateTime > quickLoadArmedUntil) {
            quickLoadArmedUntil = stateTime + 3f;
            console.add("Unsaved progress! Press F9 again to quick-load.");
            return;
        }
        quickLoadArmedUntil = 0f;
        Gdx.app.postRunnable(() -> slotLoadFn.load(SaveSlots.QUICKSAVE));
    }

    private void handleZtatsInput() {
        // During equipment selection only Esc is polled and is passed on as the cancel letter '!';
        // letters come through handleTyped.
        if (ztats.inEquipSelect()) {
            if (keyHit(Input.Keys.ESCAPE)) ztats.selectLetter('!', state.party);
            return;
        }
        // While reordering, digits 1..8 up to the party size choose the next member and Esc
        // cancels.
        if (ztats.inNewOrder()) {
            if (keyHit(Input.Keys.ESCAPE)) {
                ztats.cancelNewOrder();
                return;
            }
            for (int i = 0; i < state.party.size() && i < 8; i++) {
                if (keyHit(Input.Keys.NUM_1 + i) || keyHit(Input.Keys.NUMPAD_1 + i)) {
                    ztats.newOrderDigit((char) ('1' + i), state.party);
                    return;
                }
            }
            return;
        }
        if (keyHit(Input.Keys.Z) || keyHit(Input.Keys.ESCAPE)) {
            ztats.toggle();
            return;
        }
        if (keyHit(Input.Keys.N)) {
            ztats.beginNewOrder(state.party);
            return;
        }
        if (keyHit(Input.Keys.LEFT)) ztats.cycleMember(-1, state.party);
        if (keyHit(Input.Keys.RIGHT)) ztats.cycleMember(1, state.party);
        if (keyHit(Input.Keys.W)) ztats.beginEquip(true, state.party);
        if (keyHit(Input.Keys.A)) ztats.beginEquip(false, state.party);
    }

    private void handleNotebookInput() {
        if (noteMode) {
            if (keyHit(Input.Keys.ESCAPE)) {
                noteMode = false;
                noteBuffer.setLength(0);
            }
            return;
        }
        if (keyHit(Input.Keys.N) || keyHit(Input.Keys.ESCAPE)) {
            notebook.toggle();
            return;
        }
        if (keyHit(Input.Keys.TAB)) {
            notebook.switchTab();
            return;
        }
        // The journal tab scrolls, filters and takes new notes with M; the map tab pages through
        // dungeon levels.
        if (notebook.tab() == NotebookOverlay.Tab.JOURNAL) {
            if (keyHit(Input.Keys.UP)) notebook.scrollBy(1, state);
            if (keyHit(Input.Keys.DOWN)) notebook.scrollBy(-1, state);
            if (keyHit(Input.Keys.LEFT)) notebook.cycleFilter(-1, state);
            if (keyHit(Input.Keys.RIGHT)) notebook.cycleFilter(1, state);
            if (keyHit(Input.Keys.M)) {
                noteMode = true;
                noteBuffer.setLength(0);
            }
        } else {
            if (keyHit(Input.Keys.UP)) notebook.cycleDungeonLevel(-1, state);
            if (keyHit(Input.Keys.DOWN)) notebook.cycleDungeonLevel(1, state);
        }
    }

    private void handleCombatInput() {
        // While loot waits, G takes the first chest in the list, Space/Esc leaves them, and any
        // other key repeats the hint at most every 2 seconds.
        if (lootHold) {
            if (keyHit(Input.Keys.G)) {
                AudioManager.get().sfx("chest-open");
                // Clicking any chest injects G, so a click also takes the first listed chest
                // rather than the one clicked.
                int[] c = combat.chests.get(0);
                combat.lootChestAt(c[0], c[1]);
                afterCombatAction();
            } else if (keyHit(Input.Keys.SPACE) || keyHit(Input.Keys.ESCAPE)) {
                lootDeclined = true;
                console.add("Thou leavest the spoils behind.");
                afterCombatAction();
            } else if (anyKeyJustPressed() && stateTime > clickNudgeCooldown) {
                console.add("((G)et the chest, or Space/Esc to leave.)");
                clickNudgeCooldown = stateTime + 2f;
            }
            return;
        }
        // The danger question accepts only Y or N/Esc, and either answer marks it as asked for the
        // rest of the battle.
        if (autoDangerPrompt) {
            if (keyHit(Input.Keys.Y)) {
                autoDangerPrompt = false;
                autoDangerAsked = true;
                console.add("Auto-combat continues. (F: take manual control)");
                nextAutoAction = stateTime + AUTO_TURN_SECONDS;
            } else if (keyHit(Input.Keys.N) || keyHit(Input.Keys.ESCAPE)) {
                autoDangerPrompt = false;
                autoDangerAsked = true;
                autoCombat = false;
                console.add("Manual control. (F: auto-combat)");
            }
            return;
        }
        if (keyHit(Input.Keys.F)) {
            toggleAutoCombat();
            return;
        }
        // Esc first cancels a pending attack or spell, does nothing during stone placement, and
        // otherwise works the retreat.
        if (keyHit(Input.Keys.ESCAPE)) {
            if (awaitAttackDirection) {
                awaitAttackDirection = false;
                console.add("(attack cancelled)");
                return;
            }
            if (magicMode != MagicMode.NONE) {
                magicMode = MagicMode.NONE;
                inputBuffer.setLength(0);
                console.add("(cancelled)");
                return;
            }
            if (combat.awaitingStones()) return;
            // retreat needs a second Esc within 10 seconds, unless no foe can be reached
            if (combat.futileTurns() < 3 && stateTime > retreatArmedUntil) {
                // The first Esc arms retreat for 10 seconds and the next one retreats. After three
                // or more futile turns a single Esc retreats.
                retreatArmedUntil = stateTime + 10f;
                console.add("RETREAT? Press Esc again - each member flees the field in turn.");
            } else {
                retreatArmedUntil = 0f;
                combat.playerRetreat();
                afterCombatAction();
            }
            return;
        }
        boolean ctrl = Gdx.input.isKeyPressed(Input.Keys.CONTROL_LEFT)
                || Gdx.input.isKeyPressed(Input.Keys.CONTROL_RIGHT) || pendingCtrl;
        // Ctrl+S in battle only refuses; the save menu can't open here.
        if (ctrl && keyHit(Input.Keys.S)) {
            console.add("Thou canst not save during battle!");
            return;
        }
        if (combat.awaitingStones()) return;
        // U starts stone placement only in an altar room.
        if (combat.altarVirtueMask != 0 && keyHit(Input.Keys.U)) {
            for (String line : combat.beginStonePlacement()) console.add(line);
            inputBuffer.setLength(0);
            return;
        }
        int dx = 0, dy = 0;
        if (keyHit(Input.Keys.UP) || keyHit(Input.Keys.NUMPAD_8)) dy = -1;
        else if (keyHit(Input.Keys.DOWN) || keyHit(Input.Keys.NUMPAD_2)) dy = 1;
        else if (keyHit(Input.Keys.LEFT) || keyHit(Input.Keys.NUMPAD_4)) dx = -1;
        else if (keyHit(Input.Keys.RIGHT) || keyHit(Input.Keys.NUMPAD_6)) dx = 1;
        // The next direction after A attacks instead of moving; other keys keep waiting.
        if (awaitAttackDirection) {
            if (dx != 0 || dy != 0) {
                awaitAttackDirection = false;
                combat.playerAttack(dx, dy);
                afterCombatAction();
            }
            return;
        }
        // While a spell prompt is open the remaining keys are ignored; the answers arrive as typed
        // text.
        if (magicMode != MagicMode.NONE) return;
        if (keyHit(Input.Keys.A)) {
            awaitAttackDirection = true;
            console.add("Attack - in which direction?");
            return;
        }
        if (keyHit(Input.Keys.C)) {
            magicMode = MagicMode.CAST_SPELL;
            inputBuffer.setLength(0);
            console.add("Cast which spell? (letter a-z)");
            return;
        }
        if (keyHit(Input.Keys.G)) {
            combat.playerGetChest();
            afterCombatAction();
            return;
        }
        if (dx == 0 && dy == 0) {
            if (keyHit(Input.Keys.SPACE)) {
                combat.playerPass();
                afterCombatAction();
            }
            return;
        }
        // A step into a foe is handled by playerMove as a bump attack.
        combat.playerMove(dx, dy);
        afterCombatAction();
    }

    private void toggleAutoCombat() {
        autoCombat = !autoCombat;
        if (autoCombat) {
            console.add("AUTO-COMBAT on - the party fights for itself. (F: manual)");
            // The first automatic turn waits one interval so the switch doesn't act in the same
            // instant.
            nextAutoAction = stateTime + AUTO_TURN_SECONDS;
        } else {
            console.add("Manual control. (F: auto-combat)");
        }
    }

    private void autoCombatStep() {
        // No automatic turn runs while loot, the danger question, an attack or spell prompt, or
        // stone placement is pending, nor in an altar room.
        if (!autoCombat || combat == null || combat.isOver()) return;
        if (lootHold || autoDangerPrompt) return;
        if (awaitAttackDirection || magicMode != MagicMode.NONE) return;
        if (combat.awaitingStones() || combat.altarVirtueMask != 0) return;
        if (stateTime < nextAutoAction) return;
        // The danger check runs before the first automatic action that finds it unanswered; the
        // question pauses auto play until Y or N.
        if (!autoDangerAsked && fightLooksDangerous()) {
            autoDangerPrompt = true;
            console.add("This battle looks dangerous. Continue on auto? (Y/N)");
            return;
        }
        nextAutoAction = stateTime + AUTO_TURN_SECONDS;
        // AutoCombat decides the action and applies it, and the result goes through the same
        // afterCombatAction as a manual move.
        AutoCombat.apply(combat, AutoCombat.decide(combat));
        afterCombatAction();
    }

    private boolean fightLooksDangerous() {
        return AutoCombat.looksDangerous(combat, state.party, AUTO_DANGER_HP_FRACTION);
    }

    private void pushStateMessage() {
        // Empty messages and the plain "Pass" are not printed.
        String msg = state.lastMessage();
        if (!msg.isEmpty() && !msg.equals("Pass")) console.add(msg);
    }

    // counter tiles: talking across one reaches the NPC behind it
    private static boolean isTalkThrough(int tileId) {
        // Tiles 96..125 let talking reach one tile further, to the NPC behind them.
        return tileId >= 96 && tileId <= 125;
    }

    private void talkTowards(int dx, int dy) {
        MapContext ctx = state.context();
        // The target is the adjacent tile, wrapped on wrapping maps; with no NPC there and a
        // counter tile, the tile beyond it is tried.
        int tx = state.x() + dx;
        int ty = state.y() + dy;
        if (ctx.wraps) {
            tx = Math.floorMod(tx, ctx.grid.width());
            ty = Math.floorMod(ty, ctx.grid.height());
        }
        Npc npc = ctx.npcAt(tx, ty);
        if (npc == null && isTalkThrough(ctx.grid.tileAt(tx, ty))) {
            int tx2 = tx + dx;
            int ty2 = ty + dy;
            if (ctx.wraps) {
                tx2 = Math.floorMod(tx2, ctx.grid.width());
                ty2 = Math.floorMod(ty2, ctx.grid.height());
            }
            if (tx2 >= 0 && ty2 >= 0 && tx2 < ctx.grid.width() && ty2 < ctx.grid.height())
                npc = ctx.npcAt(tx2, ty2);
        }
        if (npc == null) {
            console.add("Funny, no response!");
            return;
        }
        // On Castle Britannia, NPC slot 32 on the upper floor opens LordBritishSession and slot 30
        // on the ground floor opens HawkwindSession; each costs a turn and closes at once if done
        // after its greeting.
        if (ctx.name.equals("Castle Britannia") && state.onUpperFloor() && npc.slotIndex == 32) {
            state.consumeTurn();
            lordBritishSession = new LordBritishSession(state);
            inputBuffer.setLength(0);
            for (String line : lordBritishSession.begin()) console.add(line);
            if (lordBritishSession.isDone()) lordBritishSession = null;
            return;
        }
        if (ctx.name.equals("Castle Britannia") && !state.onUpperFloor() && npc.slotIndex == 30) {
            state.consumeTurn();
            hawkwindSession = new HawkwindSession(state);
            inputBuffer.setLength(0);
            for (String line : hawkwindSession.begin()) console.add(line);
            if (hawkwindSession.isDone()) hawkwindSession = null;
            return;
        }
        // A vendor registered for this map name and NPC slot opens a shop; otherwise a usable
        // dialogue opens a conversation, and anyone else gives no response.
        Vendors.Shop shop = Vendors.at(ctx.name, npc.slotIndex);
        if (shop != null) {
            state.consumeTurn();
            shopSession = new ShopSession(shop, state);
            inputBuffer.setLength(0);
            for (String line : shopSession.begin()) console.add(line);
            return;
        }
        if (npc.dialogue != null && npc.dialogue.isUsable()) {
            state.consumeTurn();
            // The conversation can add the NPC to the party through attemptJoin and pass gifts to
            // giveToBeggar.
            conversation = new Conversation(npc.dialogue, state.rng(), state::attemptJoin)
                    .withGiveHook(state::giveToBeggar);
            conversationNpc = npc;
            inputBuffer.setLength(0);
            for (String line : conversation.begin()) console.add(line);
            return;
        }
        console.add("Funny, no response!");
    }

    public void debugOpenLordBritish() {
        // Needs the party inside Castle Britannia. It loads the upper floor when needed, moves the
        // party to 19,8 and opens the session.
        if (!state.context().name.equals("Castle Britannia")) {
            console.add("(debug) --lb needs to be inside Castle Britannia");
            return;
        }
        try {
            if (!state.onUpperFloor()) {
                Settlement upper = Settlements.upperFloor(state.context().settlementMap.settlement);
                state.climbToUpperFloor(loader.load(upper));
            }
            state.teleport(19, 8);
            lordBritishSession = new LordBritishSession(state);
            for (String line : lordBritishSession.begin()) console.add(line);
            if (lordBritishSession.isDone()) lordBritishSession = null;
        } catch (Exception e) {
            console.add("(debug) could not reach Lord British: " + e.getMessage());
        }
    }

    public void debugOpenNotebook(String tabName) {
        // Gameplay uses this too: the VIEW_MAP spell result and the gem vision open the map tab
        // through it.
        if (!notebook.isOpen()) notebook.toggle();
        if (tabName.toLowerCase().startsWith("map") && notebook.tab() != NotebookOverlay.Tab.MAPS)
            notebook.switchTab();
    }

    /** Queues a spell ("letter[:n|s|e|w]") to cast when the next battle opens. */
    public void debugQueueCombatCast(String spec) { queuedCombatCast = spec; }

    /**
     * Passed to the equipment overlay as a fixed glow for inspection.
     */
    public void debugGlowOverride(EnchantGlow g) { equipment.debugGlowOverride(g); }

    public void debugOpenEquipment() {
        if (!equipment.isOpen()) equipment.toggle();
    }

    public void debugOpenZtats() {
        if (!ztats.isOpen()) ztats.toggle();
    }

    public void debugOpenZtatsVirtues() {
        if (!ztats.isOpen()) ztats.toggle();
        ztats.jumpToVirtues(state.party);
    }

    public void debugOpenZtatsQuest() {
        if (!ztats.isOpen()) ztats.toggle();
        ztats.jumpToQuestItems(state.party);
    }

    public void debugOpenSaveMenu() {
        // Opens the save menu with the same callbacks as Ctrl+S.
        saveMenu.open(this::saveToSlot, this::requestLoad, this::unsavedProgress);
    }

    public void debugOpenSaveMenuNaming() {
        saveMenu.open(this::saveToSlot, this::requestLoad, this::unsavedProgress);
        saveMenu.debugStartNaming();
    }

    public void debugOpenShrine(Shrines.Shrine shrine) { openShrine(shrine); }

    public void debugOpenMixUi() {
        // Opens the mix flow and answers its first question with "c", leaving the reagent prompt
        // showing.
        magicMode = MagicMode.MIX_SPELL;
        console.add("Mix which spell? (letter a-z)");
        submitMagicInput("c");
    }

    private static String footstepFor(int tile) {
        // The returned names are sound-effect ids: 3 gives marsh, 4..6 grass, and the listed ids
        // stone or wood; anything else a plain footstep.
        if (tile >= 3 && tile <= 6) return tile == 3 ? "footstep-marsh" : "footstep-grass";
        if (tile == 7 || tile == 8 || tile == 22 || tile == 62) return "footstep-stone";
        if (tile == 23 || tile == 25 || tile == 26 || tile == 53 || tile == 63) return "footstep-wood";
        return "footstep";
    }

    // scripted key presses; "@x,y" tokens are clicks
    private final ArrayDeque<Integer> pressQueue = new ArrayDeque<>();
    /**
     * Kept in step with pressQueue: the name of each queued press, used in the log and as the
     * coordinates of click entries.
     */
    private final ArrayDeque<String> pressNames = new ArrayDeque<>();
    private float pressNextStep;
    /**
     * Stands in pressQueue for a click entry instead of a key code.
     */
    private static final int CLICK_TOKEN = -999;
    private String pressLast = "(start)";
    /**
     * The trace mode's flag and its next injected step time.
     */
    private boolean tweenTrace; private float tweenTraceNextStep;

    /** Queues ';'-separated key names (or "@x,y" clicks) to be pressed one per step. */
    public void debugPressKeys(String spec) {
        // Each token is looked up with Input.Keys.valueOf as typed, then capitalised, then
        // uppercase, so "enter" matches "Enter". Unknown names are logged and skipped, and "@"
        // tokens are queued as clicks.
        for (String tok : spec.split(";")) {
            String t = tok.trim();
            if (t.isEmpty()) continue;
            String up = t.toUpperCase(Locale.ROOT);
            String cap = up.charAt(0) + up.substring(1).toLowerCase(Locale.ROOT);
            if (t.startsWith("@")) {
                pressQueue.add(CLICK_TOKEN);
                pressNames.add(t);
                continue;
            }
            int code = Input.Keys.valueOf(t);
            if (code == -1) code = Input.Keys.valueOf(cap);
            if (code == -1) code = Input.Keys.valueOf(up);
            if (code == -1) {
                System.out.println("[press] unknown key token: " + t);
            } else {
                pressQueue.add(code);
                pressNames.add(up);
            }
        }
        System.out.println("[press] queued " + pressQueue.size() + " key(s)");
    }

    /** One-line state summary logged after each scripted key press. */
    private String pressStateLine() {
        // A one-line summary of position, transport, parked transports and the last message; with
        // the equipment overlay open it also lists each member's gear and the party's spare
        // weapons and armour.
        StringBuilder sb = new StringBuilder();
        if (state.inDungeon()) {
            DungeonState d = state.dungeon;
            sb.append("DUNGEON ").append(d.info.name()).append(" level=").append(d.level + 1)
                    .append(" cell=").append(d.x).append(',').append(d.y)
                    .append(" facing=").append(DungeonState.FACING_NAMES[d.facing])
                    .append(" token=0x").append(Integer.toHexString(d.token()));
        } else {
            sb.append(state.context().isWorld() ? "WORLD " : "SETTLEMENT ")
                    .append(state.x()).append(',').append(state.y());
        }
        sb.append(" transport=").append(state.party.transport).append(" aloft=").append(state.balloonAloft);
        sb.append(" parked=[");
        for (int i = 0; i < state.parkedTransports.size(); i++) {
            GameState.TransportObj t = state.parkedTransports.get(i);
            if (i > 0) sb.append("; ");
            sb.append(t.type).append('@').append(t.x).append(',').append(t.y);
        }
        sb.append(']');
        sb.append(" msg=\"").append(state.lastMessage()).append('"');
        // with the equipment overlay open, also log each member's gear and the party's pool
        if (equipment.isOpen()) {
            sb.append(" gear=[");
            for (int i = 0; i < state.party.size(); i++) {
                PartyMember m = state.party.members.get(i);
                if (i > 0) sb.append("; ");
                sb.append(m.name).append(':').append(m.equippedWeapon.displayName)
                        .append('/').append(m.equippedArmor.displayName);
            }
            sb.append("] pool=[");
            boolean first = true;
            for (Weapon w : Weapon.values()) {
                int c = state.party.weapons[w.ordinal()];
                if (c > 0) { if (!first) sb.append("; "); sb.append(w.displayName).append(" x").append(c); first = false; }
            }
            for (Armor a : Armor.values()) {
                int c = state.party.armor[a.ordinal()];
                if (c > 0) { if (!first) sb.append("; "); sb.append(a.displayName).append(" x").append(c); first = false; }
            }
            sb.append(']');
        }
        return sb.toString();
    }

    /**
     * Starts the 90-frame trace run that renderFrame logs and ends.
     */
    public void debugTweenTrace() { tweenTrace = true; }

    public void debugOpenRadar() { radarOpen = true; }

    public void debugOpenWorldMap() { worldMapOpen = true; }

    /** Fires one broadside sideways from the ship's heading. */
    public void debugBroadside() {
        // An odd facing fires south, an even facing east; the flash lasts 40 frames, longer than a
        // normal 14-frame broadside flash.
        int dx = (state.shipFacing & 1) == 1 ? 0 : 1;
        int dy = (state.shipFacing & 1) == 1 ? 1 : 0;
        state.fireBroadside(dx, dy);
        pushStateMessage();
        flashX = state.x() + dx * 2;
        flashY = state.y() + dy * 2;
        flashTile = 77;
        flashTtl = 40;
    }

    /**
     * The spec is "type" or "type:input,input,..."; the inputs are replayed until the shop reports
     * done. An unknown type makes valueOf throw and is reported.
     */
    public void debugStartShop(String spec) { // "type[:input,input,...]"
        String[] parts = spec.split(":", 2);
        try {
            Vendors.Shop shop = Vendors.byType(state.context().name, Vendors.Type.valueOf(parts[0].toUpperCase(Locale.ROOT)));
            if (shop == null) {
                console.add("(debug) no " + parts[0] + " shop in " + state.context().name);
                return;
            }
            shopSession = new ShopSession(shop, state);
            for (String line : shopSession.begin()) console.add(line);
            if (parts.length > 1)
                for (String input : parts[1].split(",")) {
                    if (shopSession == null) break;
                    console.add("> " + input);
                    for (String line : shopSession.respond(input)) console.add(line);
                    if (shopSession.isDone()) shopSession = null;
                }
            inputBuffer.setLength(0);
        } catch (IllegalArgumentException e) {
            console.add("(debug) unknown shop type " + parts[0]);
        }
    }

    public void debugStartConversation(String npcName) {
        // Finds the first NPC on this map whose usable dialogue has the given name,
        // case-insensitively, and opens it with "job" already typed.
        for (Npc npc : state.context().npcs) {
            if (npc.dialogue != null && npc.dialogue.isUsable()
                    && npc.dialogue.name().equalsIgnoreCase(npcName)) {
                conversation = new Conversation(npc.dialogue, state.rng(), state::attemptJoin)
                        .withGiveHook(state::giveToBeggar);
                conversationNpc = npc;
                for (String line : conversation.begin()) console.add(line);
                inputBuffer.setLength(0);
                inputBuffer.append("job"); // pre-typed first question
                return;
            }
        }
        console.add("(debug) no NPC named " + npcName + " here");
    }

    // "stones" (or a stone's colour) only works at an altar room or the Abyss altar
    private void submitUseItem(String input) {
        // Naming the stones, in general or by one colour, works only in an altar-room battle or at
        // one cell of the Abyss; anywhere else it only prints a refusal, and no turn is spent.
        String n = input.trim().toLowerCase(Locale.ROOT);
        boolean namesStones = n.equals("stone") || n.equals("stones")
                || QuestItems.stoneBit(n) != 0;
        if (namesStones) {
            if (combat != null && combat.altarVirtueMask != 0) {
                for (String line : combat.beginStonePlacement()) console.add(line);
                inputBuffer.setLength(0);
                return;
            }
            // In the Abyss, only the cell whose token is 0xB0 opens the altar session.
            if (state.inDungeon() && state.dungeon.info.name().equals("Abyss") && state.dungeon.token() == 0xB0) {
                abyssAltarSession = new AbyssAltarSession(state);
                inputBuffer.setLength(0);
                for (String line : abyssAltarSession.begin()) console.add(line);
                return;
            }
            console.add("No place to Use them!");
            return;
        }
        // Other items go to state.useItem. The "STONES" and "PEER_GEM" lines are signals: the
        // first prints a refusal, the second a vision message and then opens the map tab once all
        // lines are shown.
        boolean peeredGem = false;
        for (String line : state.useItem(input)) {
            if (line.equals("STONES")) console.add("No place to Use them!");
            else if (line.equals("PEER_GEM")) {
                console.add("A vision of thy surroundings fills the gem!");
                peeredGem = true;
            }
            else console.add(line);
        }
        // A turn is spent on every use that reaches state.useItem, whether or not the item did
        // anything.
        state.consumeTurn();
        pushStateMessage();
        if (peeredGem) debugOpenNotebook("maps");
    }

    private void openCodex() {
        // afterCodexStep runs right after the opening lines too, in case the session is already
        // done.
        codexSession = new CodexSession(state);
        inputBuffer.setLength(0);
        console.add("*** THE CHAMBER OF THE CODEX ***");
        for (String line : codexSession.begin()) console.add(line);
        afterCodexStep();
    }

    // a won codex session stays open; a failed one closes
    private void afterCodexStep() {
        // A won session writes the victory file and stays open, taking all further input; a lost
        // one closes and shows the state's message.
        if (codexSession == null || !codexSession.isDone()) return;
        if (codexSession.isWon()) {
            try {
                SaveGame.writeVictory(state);
                console.add("(The chronicle of thy victory is written to config/victory.json -");
                console.add(" thy save remains untouched, ready to walk Britannia again.)");
            } catch (Exception e) {
                console.add("(victory marker could not be written: " + e.getMessage() + ")");
            }
        } else {
            codexSession = null;
            pushStateMessage();
        }
    }

    private void openShrine(Shrines.Shrine shrine) {
        // The shrine refuses parties not on foot or horse, then parties without the virtue's rune;
        // a turn is spent only when it opens.
        if (!ShrineSession.transportAllowed(state.party.transport)) {
            console.add("Only on foot or horseback may the shrines be approached!");
            return;
        }
        if (!state.party.canEnterShrine(shrine.virtue())) {
            console.add(ShrineSession.runeRefusal());
            return;
        }
        state.consumeTurn();
        shrineSession = new ShrineSession(shrine, state);
        inputBuffer.setLength(0);
        for (String line : shrineSession.begin()) console.add(line);
    }

    private void settlementKlimb() {
        // An upper floor on a down ladder descends, a lower floor on an up ladder loads and climbs
        // to the upper floor, and anything else prints "Klimb what?".
        if (state.onUpperFloor() && state.onSettlementLadderDown()) {
            state.descendToLowerFloor();
            pushStateMessage();
            return;
        }
        if (!state.onUpperFloor() && state.onSettlementLadderUp()) {
            Settlement upper = Settlements.upperFloor(state.context().settlementMap.settlement);
            if (upper == null) {
                console.add("The ladder leads nowhere thou may go.");
                return;
            }
            try {
                state.climbToUpperFloor(loader.load(upper));
                pushStateMessage();
            } catch (Exception e) {
                console.add("The way up is blocked: " + e.getMessage());
            }
            return;
        }
        console.add("Klimb what? (stand on a ladder)");
    }

    private void tryEnter() {
        // Only the world map has places to enter; the party's tile is checked for a shrine, then a
        // dungeon, then a settlement.
        MapContext ctx = state.context();
        if (!ctx.isWorld()) {
            console.add("Enter what?");
            return;
        }
        Shrines.Shrine shrine = Shrines.atWorldPos(state.x(), state.y());
        if (shrine != null) {
            openShrine(shrine);
            return;
        }
        DungeonRegistry.DungeonInfo dng = DungeonRegistry.atWorldPos(state.x(), state.y());
        if (dng != null && dungeonLoader != null) {
            // The Abyss refuses entry until abyssGateOpen reports true.
            if (dng.name().equals("Abyss") && !state.abyssGateOpen()) {
                console.add("Enter Can't!");
                return;
            }
            try {
                // A transport that can't go underground is left at the entrance and reported after
                // entering.
                Transport parked = state.dismountForDungeonEntry();
                state.enterDungeon(new DungeonState(dng, dungeonLoader.apply(dng.name())));
                if (parked != null)
                    console.add("Thou canst not take thy " + parked.name().toLowerCase(Locale.ROOT)
                            + " below - it waits at the entrance.");
                console.add(state.lastMessage());
                return;
            } catch (Exception e) {
                // Dungeon and settlement load failures are rethrown, so render's handler takes
                // over.
                throw new RuntimeException("Dungeon data load failed (" + dng.name() + ")", e);
            }
        }
        Settlement settlement = Settlements.atWorldPos(state.x(), state.y());
        if (settlement == null) {
            console.add("Enter what?");
            return;
        }
        try {
            SettlementMap map = loader.load(settlement);
            state.enterSettlement(map);
            console.add(state.lastMessage());
        } catch (Exception e) {
            throw new RuntimeException("Settlement data load failed (" + settlement.name() + ")", e);
        }
    }

    private void saveScreenshot(String path) {
        // Reads the whole back buffer. writePNG's -1 keeps the default compression, and true flips
        // the rows because the framebuffer stores them bottom-up.
        Pixmap frame = Pixmap.createFromFrameBuffer(0, 0,
                Gdx.graphics.getBackBufferWidth(), Gdx.graphics.getBackBufferHeight());
        try {
            PixmapIO.writePNG(Gdx.files.absolute(path), frame, -1, true);
            Gdx.app.log(TAG, "Screenshot saved: " + path);
        } finally {
            frame.dispose();
        }
    }

    private static String withSuffix(String path, String suffix) {
        // "shot.png" with "-b" becomes "shot-b.png"; a path without a dot just gets the suffix
        // appended.
        int dot = path.lastIndexOf('.');
        return dot < 0 ? path + suffix : path.substring(0, dot) + suffix + path.substring(dot);
    }

    /**
     * Converts a tile row to a camera y, row 0 at the top.
     */
    private float worldY(int tileY) { return worldMapYBase() - tileY; }

    @Override
    public void dispose() {
        // Detaches the keyTyped processor and frees the batch, the white texture and every
        // tileset.
        Gdx.input.setInputProcessor(null);
        batch.dispose();
        white.dispose();
        for (Tileset ts : tilesets) ts.dispose();
    }
}
