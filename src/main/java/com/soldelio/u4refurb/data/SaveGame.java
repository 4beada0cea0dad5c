package com.soldelio.u4refurb.data;

import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonWriter;
import com.soldelio.u4refurb.map.WorldMap;
import com.soldelio.u4refurb.world.Armor;
import com.soldelio.u4refurb.world.CharacterClass;
import com.soldelio.u4refurb.world.DungeonState;
import com.soldelio.u4refurb.world.GameState;
import com.soldelio.u4refurb.world.Gender;
import com.soldelio.u4refurb.world.Journal;
import com.soldelio.u4refurb.world.Party;
import com.soldelio.u4refurb.world.PartyMember;
import com.soldelio.u4refurb.world.Transport;
import com.soldelio.u4refurb.world.Weapon;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Compact JSON save of the game state, living in the config dir. {@code schemaVersion} guards the shape;
 * {@link #read} refuses anything newer than this build understands.
 */
public final class SaveGame {
	/** Current save shape version; {@link #read} rejects files with a higher one. */
	public static final int SCHEMA_VERSION = 10;

	/** Save payload for one roster slot. Enums round-trip by name. */
	public static class MemberData {
		public String name;
		public String klass;            // CharacterClass name
		public int str, dex, intel, level = 1, exp, hp, mp;
		public String status = "G";     // member status char as a one-letter String
		public String weapon, armor;    // Weapon/Armor names
		public String gender;           // Gender name; null = per-class canonical default
	}

	/** Everything needed to resume: position (overworld or a settlement/dungeon), the {@code moves} counter,
	 *  a forward-advanced RNG seed, exploration/journal state, the party and transport state. */
	public static class SaveData {
		/**
		 * Files written by this build carry this value, and read refuses any value above it.
		 */
		public int schemaVersion = SCHEMA_VERSION;
		public int x, y;                // player position
		public int worldX, worldY;      // the overworld return point
		public String settlement;       // settlement name to re-enter on load, null = on the world map
		public String transport = "FOOT"; // Transport enum name
		public long moves;              // GameState.moves()
		public long rngSeed;            // seed drawn from the live RNG at capture time
		public ArrayList<Journal.Entry> journal = new ArrayList<Journal.Entry>();
		public String exploredWorld = "";
		public HashMap<String, String> exploredSettlements = new HashMap<String, String>();
		public ArrayList<String> discovered = new ArrayList<String>();
		public ArrayList<Integer> seenGates = new ArrayList<Integer>();

		// The party leader's stats and equipment, used when no roster is present.
		public String avatarName;       // party leader name
		public String avatarClass;      // CharacterClass name
		public int str, dex, intel;
		public int level, exp, hp;
		public boolean poisoned;        // leader poisoned status
		public String equippedWeapon;   // Weapon name
		public String equippedArmor;    // Armor name
		public int gold = -1;           // -1 = no party data on this save → keep constructor defaults
		public int food = -1;
		public int[] weapons = new int[0];      // weapon quantities
		public int[] armorCounts = new int[0];  // armor quantities
		public int[] reagents = new int[0];     // reagent quantities
		public int mp = -1;                     // leader current MP (-1 → restore to max)
		public int[] mixtures = new int[0];     // spell-mixture quantities
		public int torches = -1;                // -1 → keep the Party default torch stock
		public int torchDuration;
		// The active party roster, index 0 = leader. Empty → only the leader scalars above are restored.
		public ArrayList<MemberData> roster = new ArrayList<MemberData>();

		public int[] karma = new int[0];
		public int runes;
		public int lastVirtueWindow = -1;
		public int lastMeditation = -1;
		public int questItems;
		public int stones;

		public int lastReagentWindow = -1;

		public int gems;
		public int keys;
		public boolean sextant;
		public boolean lbIntroSeen;

		// Dungeon position; absent dungeonName means an overworld/settlement save.
		public String dungeonName;          // dungeon name to re-enter on load; null = not in a dungeon
		public int dungeonLevel;            // in-dungeon level
		public int dungeonX, dungeonY;      // in-dungeon position
		public int dungeonFacing;           // in-dungeon facing 0..3
		// Per-dungeon explored masks, base64-encoded.
		public HashMap<String, String> dungeonExplored = new HashMap<String, String>();

		// Ship/balloon state; hull -1 = no ship state saved.
		public int shipHull = -1;
		public int shipFacing = 3;
		public boolean balloonAloft;
		public int windDir;             // wind direction 0..3
		public boolean windLock;
		// Parked transports left on the overworld, [typeOrdinal, x, y, facing] each.
		public ArrayList<int[]> parked = new ArrayList<int[]>();
	}

	private SaveGame() {}

	/** The save file path under the config dir. */
	public static Path savePath() {
		return AppDirs.configDir().resolve("save.json");
	}

	/** True iff a save file exists. */
	public static boolean exists() {
		return Files.isRegularFile(savePath());
	}

	/** Serialize the live state into a {@link SaveData}. */
	public static SaveData capture(GameState state) {
		SaveData sd = new SaveData();
		sd.x = state.saveX();
		sd.y = state.saveY();
		sd.worldX = state.worldReturnX();
		sd.worldY = state.worldReturnY();
		sd.settlement = state.context().isWorld() ? null : state.context().name;
		sd.transport = state.party.transport.name();
		sd.moves = state.moves();
		// Drawing the seed with nextLong advances the live RNG, so saving changes the random
		// sequence the running game sees next. The restored game is seeded with this drawn value.
		sd.rngSeed = state.rng().nextLong();
		sd.journal = new ArrayList<Journal.Entry>(state.journal.entries());
		sd.exploredWorld = state.exploration.worldToBase64();
		sd.exploredSettlements = new HashMap<String, String>(state.exploration.settlementsToBase64());
		sd.discovered = new ArrayList<String>(state.exploration.discoveredSettlements());
		sd.seenGates = new ArrayList<Integer>(state.exploration.seenMoongates());

		// The party: leader stats plus party-level resources.
		Party p = state.party;
		PartyMember avatar = p.avatar();
		sd.avatarName = avatar.name;
		sd.avatarClass = avatar.klass.name();
		sd.str = avatar.str;
		sd.dex = avatar.dex;
		sd.intel = avatar.intel;
		sd.level = avatar.level;
		sd.exp = avatar.exp;
		sd.hp = avatar.hp;
		sd.poisoned = avatar.isPoisoned();
		sd.equippedWeapon = avatar.equippedWeapon.name();
		sd.equippedArmor = avatar.equippedArmor.name();
		sd.gold = p.gold;
		sd.food = p.food;
		// Defensive copies of the inventory vectors.
		sd.weapons = p.weapons.clone();
		sd.armorCounts = p.armor.clone();
		sd.reagents = p.reagents.clone();
		sd.mp = avatar.mp;
		sd.mixtures = p.mixtures.clone();
		sd.torches = p.torches;
		sd.torchDuration = p.torchDuration;
		// The active party roster; enums are stored by name.
		for (PartyMember m : p.members) {
			MemberData md = new MemberData();
			md.name = m.name;
			md.klass = m.klass.name();
			md.str = m.str;
			md.dex = m.dex;
			md.intel = m.intel;
			md.level = m.level;
			md.exp = m.exp;
			md.hp = m.hp;
			md.mp = m.mp;
			md.status = String.valueOf(m.status); // char → 1-char String
			md.weapon = m.equippedWeapon.name();
			md.armor = m.equippedArmor.name();
			// Capture always writes a gender name, so a null gender can only come from files
			// written without one.
			md.gender = (m.gender != null ? m.gender : Gender.canonicalFor(m.klass)).name();
			sd.roster.add(md);
		}
		sd.karma = p.karma.clone();
		sd.runes = p.runes;
		sd.lastVirtueWindow = p.lastVirtueWindow;
		sd.lastMeditation = p.lastMeditation;
		sd.questItems = p.items;
		sd.stones = p.stones;
		sd.lastReagentWindow = p.lastReagentWindow;
		sd.gems = p.gems;
		sd.keys = p.keys;
		sd.sextant = p.sextant;
		sd.lbIntroSeen = p.lbIntroSeen;
		// Dungeon position is only recorded while below ground.
		if (state.inDungeon()) {
			// dungeonName stays null outside a dungeon, and restore uses that null to skip the
			// dungeon path.
			sd.dungeonName = state.dungeon.info.name();
			sd.dungeonLevel = state.dungeon.level;
			sd.dungeonX = state.dungeon.x;
			sd.dungeonY = state.dungeon.y;
			sd.dungeonFacing = state.dungeon.facing;
		}
		// Dungeon exploration masks are saved regardless of position.
		sd.dungeonExplored = new HashMap<String, String>(state.exploration.dungeonsToBase64());

		sd.shipHull = state.shipHull;
		sd.shipFacing = state.shipFacing;
		sd.balloonAloft = state.balloonAloft;
		sd.windDir = state.windDir;
		sd.windLock = state.windLock;
		for (GameState.TransportObj t : state.parkedTransports)
			sd.parked.add(new int[] { t.type.ordinal(), t.x, t.y, t.facing });
		return sd;
	}

	/** Resolves a settlement name to its map; injected so the model stays loader-free. */
	public interface SettlementResolver {
		SettlementMap byName(String name) throws Exception;
	}

	/** Resolves a dungeon name to its state; injected so the model stays loader-free. */
	public interface DungeonResolver {
		DungeonState byName(String name) throws Exception;
	}

	/** Rebuild the model from a parsed save, without dungeon support. */
	public static GameState restore(WorldMap worldMap, SaveData sd, SettlementResolver resolver) throws Exception {
		// With no dungeon resolver, a mid-dungeon save makes restore throw IllegalStateException.
		return restore(worldMap, sd, resolver, null);
	}

	/** Rebuild the model from a parsed save. A mid-dungeon save requires a {@code dungeonResolver}. */
	public static GameState restore(WorldMap worldMap, SaveData sd, SettlementResolver resolver, DungeonResolver dungeonResolver) throws Exception {
		// Inside a settlement or dungeon, the world map starts at the overworld return point.
		boolean inSettlement = sd.settlement != null;
		boolean inDungeon = sd.dungeonName != null;
		// For a settlement or dungeon save, the world position comes from the overworld return
		// point, and sd.x/sd.y are applied later inside the settlement. If both settlement and
		// dungeonName are set, the settlement branch wins.
		GameState state = new GameState(worldMap, (inSettlement || inDungeon) ? sd.worldX : sd.x, (inSettlement || inDungeon) ? sd.worldY : sd.y, sd.moves, sd.rngSeed);
		state.journal.load(sd.journal);
		state.exploration.load(sd.exploredWorld, sd.exploredSettlements, sd.discovered, sd.seenGates);
		state.exploration.loadDungeons(sd.dungeonExplored);
		restoreParty(state, sd);
		// A negative hull means no ship state was saved.
		if (sd.shipHull >= 0) {
			state.shipHull = sd.shipHull;
			state.shipFacing = sd.shipFacing & 3;
			state.balloonAloft = sd.balloonAloft;
			state.windDir = sd.windDir & 3; state.windLock = sd.windLock;
		}
		// Re-park the saved transports, skipping malformed entries.
		state.parkedTransports.clear();
		if (sd.parked != null) {
			Transport[] tvals = Transport.values();
			for (int[] pk : sd.parked) {
				// Entries shorter than four ints or with an out-of-range ordinal are dropped.
				// Coordinates and facing are used as saved.
				if (pk.length < 4 || pk[0] < 0 || pk[0] >= tvals.length) continue;
				state.parkedTransports.add(new GameState.TransportObj(tvals[pk[0]],
						pk[1], pk[2], pk[3]));
			}
		}
		if (inSettlement) {
			// The settlement must be entered before teleport, because the saved x/y are settlement
			// coordinates.
			state.enterSettlement(resolver.byName(sd.settlement));
			state.teleport(sd.x, sd.y);
		} else if (inDungeon) {
			if (dungeonResolver == null) throw new IllegalStateException("Save is mid-dungeon but no dungeon loader available");
			DungeonState ds = dungeonResolver.byName(sd.dungeonName);
			// The saved pose is written after enterDungeon, so these values are the last ones set
			// on the dungeon state.
			state.enterDungeon(ds);
			// Overlay the saved pose, clamped to the 8x8x8 dungeon.
			ds.level = Math.max(0, Math.min(7, sd.dungeonLevel));
			ds.x = Math.max(0, Math.min(7, sd.dungeonX));
			ds.y = Math.max(0, Math.min(7, sd.dungeonY));
			ds.facing = sd.dungeonFacing & 3;
		}
		return state;
	}

	/** Apply the saved party onto a freshly-constructed state's party. No-op when the save carries no party
	 *  data ({@code gold < 0}). */
	private static void restoreParty(GameState state, SaveData sd) {
		// This early return also skips restoring the transport, which is set further down in this
		// method.
		if (sd.gold < 0) return; // no party data → keep the default party
		Party p = state.party;
		p.gold = sd.gold;
		p.food = sd.food;
		copyInto(sd.weapons, p.weapons);
		copyInto(sd.armorCounts, p.armor);
		copyInto(sd.reagents, p.reagents);
		copyInto(sd.mixtures, p.mixtures);
		if (sd.torches >= 0) {
			p.torches = sd.torches;
			p.torchDuration = sd.torchDuration;
		}
		// Karma is copied only when the lengths match exactly. A length mismatch keeps all
		// defaults, unlike the prefix copy used for inventories.
		if (sd.karma != null && sd.karma.length == p.karma.length)
			System.arraycopy(sd.karma, 0, p.karma, 0, p.karma.length);
		p.runes = sd.runes;
		p.lastVirtueWindow = sd.lastVirtueWindow;
		p.lastMeditation = sd.lastMeditation;
		p.items = sd.questItems;
		p.stones = sd.stones;
		p.lastReagentWindow = sd.lastReagentWindow;
		p.gems = sd.gems;
		p.keys = sd.keys;
		p.sextant = sd.sextant;
		p.lbIntroSeen = sd.lbIntroSeen;
		try {
			// The null check is needed because valueOf rejects null with a NullPointerException,
			// which the catch below would not handle.
			if (sd.transport != null) p.transport = Transport.valueOf(sd.transport);
		} catch (IllegalArgumentException ignored) { /* keep the constructor's default transport */ }
		// A roster save restores the whole party; otherwise only the leader from the scalars below.
		if (sd.roster != null && !sd.roster.isEmpty()) { restoreRoster(sd, p); return; }
		// Legacy single-avatar path: the saved avatar is party index 0.
		PartyMember avatar = p.avatar();
		avatar.gender = Gender.OLD_SAVE_AVATAR_DEFAULT;
		if (sd.avatarName != null) avatar.name = sd.avatarName;
		// All three lookups share one try, so an unknown class name also skips the weapon and
		// armor assignments after it.
		try {
			if (sd.avatarClass != null) avatar.klass = CharacterClass.valueOf(sd.avatarClass);
			if (sd.equippedWeapon != null) avatar.equippedWeapon = Weapon.valueOf(sd.equippedWeapon);
			if (sd.equippedArmor != null) avatar.equippedArmor = Armor.valueOf(sd.equippedArmor);
		} catch (IllegalArgumentException ignored) { /* an unknown enum name keeps the avatar default */ }
		avatar.str = sd.str;
		avatar.dex = sd.dex;
		avatar.intel = sd.intel;
		avatar.level = Math.max(1, sd.level);
		avatar.exp = sd.exp;
		// hp is clamped to [1, max]; mp -1 fills to max.
		avatar.hp = Math.max(1, Math.min(sd.hp, avatar.maxHp()));
		// The legacy format records only poisoning, so any other status comes back as 'G'.
		avatar.status = sd.poisoned ? 'P' : 'G';
		// For example, mp -1 restores max MP, and mp 50 with max 30 gives 30.
		avatar.mp = sd.mp >= 0 ? Math.min(sd.mp, avatar.maxMp()) : avatar.maxMp();
		p.rebuildJoinPool();
	}

	/** Replace the default party with the saved roster and rebuild the join pool. */
	private static void restoreRoster(SaveData sd, Party p) {
		p.members.clear();
		for (MemberData md : sd.roster) p.members.add(restoreMember(md));
		// A leader saved without a gender gets the old-save avatar default.
		if (Gender.parse(sd.roster.get(0).gender) == null) p.members.get(0).gender = Gender.OLD_SAVE_AVATAR_DEFAULT;
		p.rebuildJoinPool();
	}

	/** Test seams: drive restoreRoster / restoreMember directly. */
	public static void debugRestoreRoster(SaveData sd, Party p) { restoreRoster(sd, p); }
	public static PartyMember debugRestoreMember(MemberData md) { return restoreMember(md); }

	/** Rebuild one member from its save record. Enums by name with safe defaults; hp/mp clamped to [0, max]. */
	private static PartyMember restoreMember(MemberData md) {
		CharacterClass klass = CharacterClass.RANGER;
		Weapon w = Weapon.HANDS;
		Armor a = Armor.SKIN;
		// One try covers all three lookups, so an unknown class name also leaves weapon and armor
		// at HANDS/SKIN even if their names are valid.
		try {
			if (md.klass != null) klass = CharacterClass.valueOf(md.klass);
			if (md.weapon != null) w = Weapon.valueOf(md.weapon);
			if (md.armor != null) a = Armor.valueOf(md.armor);
		} catch (IllegalArgumentException ignored) { /* an unknown enum name keeps the safe default */ }
		// Level is clamped before construction so that maxHp/maxMp below are computed for at least
		// level 1.
		PartyMember m = new PartyMember(md.name != null ? md.name : "???", klass, md.str, md.dex, md.intel, Math.max(1, md.level), md.exp, w, a);
		m.hp = Math.max(0, Math.min(md.hp, m.maxHp()));
		// A negative mp becomes 0 here. Unlike the legacy leader path, -1 does not mean "fill to
		// max".
		m.mp = Math.max(0, Math.min(md.mp, m.maxMp()));
		// Absent or unknown status → good.
		m.status = md.status != null && !md.status.isEmpty() ? md.status.charAt(0) : 'G';
		// Only the first character of the status string is used, and only G, P, S and D are
		// accepted.
		if (m.status != 'G' && m.status != 'P' && m.status != 'S' && m.status != 'D') m.status = 'G';
		// Absent or unrecognized gender → the class canonical default.
		Gender g = Gender.parse(md.gender);
		m.gender = (g != null) ? g : Gender.canonicalFor(klass);

		return m;
	}

	/** Copy a saved int vector onto a live one: only the overlapping prefix. A null save vector leaves the default. */
	private static void copyInto(int[] src, int[] dst) {
		if (src == null) return;
		// Example: a 3-int save into a 5-int vector sets the first 3 and leaves the last 2 at
		// their defaults. An 8-int save into 5 slots drops the extra 3.
		System.arraycopy(src, 0, dst, 0, Math.min(src.length, dst.length));
	}

	/** Serialize and write {@code sd} to the config dir. */
	public static void write(SaveData sd) throws IOException {
		write(sd, savePath());
	}

	/** Serialize and write {@code sd} as pretty-printed JSON to {@code path}, via a temp file and move. */
	public static void write(SaveData sd, Path path) throws IOException {
		Json json = new Json(JsonWriter.OutputType.json);
		String text = json.prettyPrint(sd);
		// getParent is null for a bare file name, and then there is no directory to create.
		if (path.getParent() != null) Files.createDirectories(path.getParent());
		// The temp file is a sibling, so the move stays in one directory, and the real save is
		// replaced only after the full text has been written.
		Path temp = path.resolveSibling(path.getFileName() + ".tmp");
		Files.writeString(temp, text);
		try {
			Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (AtomicMoveNotSupportedException e) {
			// If the filesystem cannot move atomically, this fallback still replaces the file, but
			// not atomically.
			Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/** Write a victory record to the config dir. */
	public static void writeVictory(GameState state) throws IOException {
		Path path = AppDirs.configDir().resolve("victory.json");
		if (path.getParent() != null) Files.createDirectories(path.getParent());
		String text = "{\n\"victory\": true,\n\"avatar\": " + jsonString(state.party.avatar().name)
				        + ",\n\"partySize\": " + state.party.size()
				        + ",\n\"moves\": " + state.moves()
				        + ",\n\"completedAtEpochMs\": " + System.currentTimeMillis() + "\n}\n";
		Path temp = path.resolveSibling(path.getFileName() + ".tmp");
		Files.writeString(temp, text);
		try {
			Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (AtomicMoveNotSupportedException e) {
			Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
		}
	}

	private static String jsonString(String s) {
		// Backslashes are escaped first so the backslashes added for quotes are not doubled.
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	/** Read and parse the save from the config dir. */
	public static SaveData read() throws IOException {
		return read(savePath());
	}

	/** Parse a save from {@code path}. A {@code schemaVersion} newer than this build understands is rejected. */
	public static SaveData read(Path path) throws IOException {
		String text = Files.readString(path);
		Json json = new Json();
		// Fields missing from the file keep the SaveData initializers, such as gold -1 and
		// shipHull -1, which restore treats as "not saved".
		json.setIgnoreUnknownFields(true); // tolerate fields this build doesn't know
		SaveData sd = json.fromJson(SaveData.class, text);
		// Older schema versions are accepted and rely on those field defaults. Only newer ones are
		// refused.
		if (sd.schemaVersion > SCHEMA_VERSION)
			throw new IOException("Save schemaVersion " + sd.schemaVersion + " is newer than this build supports (" + SCHEMA_VERSION + ")");
		return sd;
	}
}
