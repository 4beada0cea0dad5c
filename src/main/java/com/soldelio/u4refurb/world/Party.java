package com.soldelio.u4refurb.world;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The Avatar and companions, transport state, inventory, karma, and the
 * food/gold economy.
 */
public class Party {
    /** Current transport. */
    public Transport transport = Transport.FOOT;

    /** members.get(0) is always the Avatar. */
    public final List<PartyMember> members = new ArrayList<>();
    /** Recruitable companions not yet in the party. */
    public final List<PartyMember> joinPool = new ArrayList<>();
    /** Gold, clamped to 0-9999. */
    public int gold = 200;
    /** Food in hundredths; displayed value = food / 100. */
    public int food = 30000;
    /** Owned weapons by type. */
    public final int[] weapons = new int[Weapon.values().length];
    /** Owned armor by type. */
    public final int[] armor = new int[Armor.values().length];
    /**
     * Indexed by Reagent ordinal, so reordering that enum shifts the counts.
     */
    public final int[] reagents = new int[Reagent.values().length];
    /**
     * Indexed by Spell ordinal.
     */
    public final int[] mixtures = new int[Spell.values().length];
    /** Karma per virtue (1-99, 0 once elevated). */
    public final int[] karma = new int[8];
    /** Rune bitmask, one bit per virtue ordinal. */
    public int runes;
    /** Item bitmask. */
    public int items;
    /** Stone bitmask. */
    public int stones;
    public int lastReagentWindow = -1;
    /** 16-move window of the last timeout-gated virtue increase. */
    public int lastVirtueWindow = -1;
    public int lastMeditation = -1;
    /** Active spell aura and its remaining turns. */
    public Spell aura;
    public int auraTurns;
    /** Torches carried. */
    public int torches = 2;
    /** Remaining light turns; the Light spell adds 100. */
    public int torchDuration;
    public int gems;
    public int keys;
    /** Whether the party owns the sextant. */
    public boolean sextant;
    /** Whether the LB introduction has been seen. */
    public boolean lbIntroSeen;
    /** Remaining turns of the horn's ward. */
    public int hornWardTurns;

    public Party() {
        // A new game starts with a lone Ranger Avatar.
        PartyMember avatar = new PartyMember(
                "Avatar", CharacterClass.RANGER, 20, 20, 20, 2, 150,
                Weapon.STAFF, Armor.CLOTH);
        members.add(avatar);
        // Every virtue starts at 50.
        Arrays.fill(karma, 50);
        rebuildJoinPool();
    }

    /** Replace the default Avatar with a created character and its
     *  karma, then rebuild the companion pool. */
    public void applyCreation(PartyMember avatar, int[] createdKarma) {
        members.set(0, avatar);
        // createdKarma needs at least 8 entries, or arraycopy throws.
        System.arraycopy(createdKarma, 0, karma, 0, karma.length);
        // The Avatar's class may have changed, which changes who is left out of the pool.
        rebuildJoinPool();
    }

    /** Re-derive the companion pool: every companion not of the Avatar's
     *  class and not already in the party. */
    public void rebuildJoinPool() {
        // Earlier pool entries are discarded, and fresh companions are created on each rebuild.
        joinPool.clear();
        for (Companions.Companion c : Companions.ALL) {
            // Companions sharing the Avatar's class, or already in the party, are left out.
            if (c.klass() == avatar().klass || memberByName(c.name()) != null) continue;
            PartyMember m = c.create();
            joinPool.add(m);
        }
    }

    public PartyMember avatar() {
        return members.get(0);
    }

    public int size() {
        return members.size();
    }

    public int livingCount() {
        int n = 0;
        for (PartyMember m : members) if (!m.isDead()) n++;
        return n;
    }

    public boolean isWiped() {
        return livingCount() == 0;
    }

    public PartyMember memberByName(String name) {
        for (PartyMember m : members) if (m.name.equalsIgnoreCase(name)) return m;
        return null;
    }

    public PartyMember poolByName(String name) {
        for (PartyMember m : joinPool) if (m.name.equalsIgnoreCase(name)) return m;
        return null;
    }

    /** The join gate: members + candidate must not exceed the Avatar's
     *  level, and karma for the candidate's class must be 0 (elevated)
     *  or at least 40. */
    public enum JoinResult { SUCCEEDED, NOT_EXPERIENCED, NOT_VIRTUOUS, NONE }

    public JoinResult join(String name) {
        PartyMember cand = poolByName(name);
        if (cand == null) return JoinResult.NONE;
        // Party size after joining may not exceed the Avatar's level: at level 3 the party tops
        // out at 3, and a level-1 Avatar cannot recruit.
        if (size() + 1 > avatar().level) return JoinResult.NOT_EXPERIENCED;
        int k = karma[cand.klass.ordinal()];
        // 0 means elevated and passes; 1-39 is refused.
        if (k > 0 && k < 40) return JoinResult.NOT_VIRTUOUS;
        joinPool.remove(cand);
        members.add(cand);
        return JoinResult.SUCCEEDED;
    }

    /** Debug join that bypasses the gate. */
    public PartyMember debugJoin(String name) {
        PartyMember cand = poolByName(name);
        if (cand == null) return null;
        joinPool.remove(cand);
        members.add(cand);
        return cand;
    }

    /** Actions that adjust karma. */
    public enum KarmaAction {
        FOUND_ITEM, STOLE_CHEST, GAVE_TO_BEGGAR, BRAGGED, HUMBLE,
        HAWKWIND, MEDITATION, BAD_MANTRA, ATTACKED_GOOD, FLED_EVIL,
        HEALTHY_FLED_EVIL, KILLED_EVIL, FLED_GOOD, SPARED_GOOD,
        DONATED_BLOOD, DIDNT_DONATE_BLOOD, CHEAT_REAGENTS,
        DIDNT_CHEAT_REAGENTS, USED_SKULL, DESTROYED_SKULL,
        KILLED_FLEEING_GOOD
    }

    /** Gated virtue increases fire at most once per 16-move window. */
    private boolean virtueIncreaseTimeout(long moves) {
        // One window per 16 moves, kept to 16 bits. All gated actions share it, so a gift to a
        // beggar blocks a humble answer in the same window.
        int window = (int) ((moves / 16) & 0xffff);
        // Once moves reach 1,048,576 (0x10000 windows), this check never blocks.
        if (moves / 16 < 0x10000 && window == lastVirtueWindow) return false;
        // Recorded only when the increase is allowed.
        lastVirtueWindow = window;
        return true;
    }

    /** Applies the karma change for an action; some increases are
     *  timeout-gated or random. Returns the change message, or null. */
    public String adjustKarma(KarmaAction action, long moves, Random rng) {
        return switch (action) {
            case FOUND_ITEM -> adjustVirtues(mask(Virtue.HONOR), +5);
            case STOLE_CHEST -> adjustVirtues(mask(Virtue.HONESTY, Virtue.JUSTICE, Virtue.HONOR), -1);
            case GAVE_TO_BEGGAR -> virtueIncreaseTimeout(moves)
                    ? adjustVirtues(mask(Virtue.COMPASSION), +2) : null;
            case BRAGGED -> adjustVirtues(mask(Virtue.HUMILITY), -5);
            case HUMBLE -> virtueIncreaseTimeout(moves)
                    ? adjustVirtues(mask(Virtue.HUMILITY), +10) : null;
            case HAWKWIND, MEDITATION -> virtueIncreaseTimeout(moves)
                    ? adjustVirtues(mask(Virtue.SPIRITUALITY), +3) : null;
            case BAD_MANTRA -> adjustVirtues(mask(Virtue.SPIRITUALITY), -3);
            case ATTACKED_GOOD ->
                    adjustVirtues(mask(Virtue.COMPASSION, Virtue.JUSTICE, Virtue.HONOR), -5);
            case FLED_EVIL -> adjustVirtues(mask(Virtue.VALOR), -2);
            case HEALTHY_FLED_EVIL -> adjustVirtues(mask(Virtue.VALOR, Virtue.SACRIFICE), -2);
            // Valor rises on half of evil kills.
            case KILLED_EVIL -> rng.nextInt(2) == 1
                    ? adjustVirtues(mask(Virtue.VALOR), +1) : null;
            case FLED_GOOD -> adjustVirtues(mask(Virtue.COMPASSION, Virtue.JUSTICE), +2);
            case SPARED_GOOD -> adjustVirtues(mask(Virtue.COMPASSION, Virtue.JUSTICE), +1);
            case DONATED_BLOOD -> adjustVirtues(mask(Virtue.SACRIFICE), +5);
            case DIDNT_DONATE_BLOOD -> adjustVirtues(mask(Virtue.SACRIFICE), -5);
            case CHEAT_REAGENTS -> adjustVirtues(mask(Virtue.HONESTY, Virtue.JUSTICE, Virtue.HONOR), -10);
            case DIDNT_CHEAT_REAGENTS ->
                    adjustVirtues(mask(Virtue.HONESTY, Virtue.JUSTICE, Virtue.HONOR), +2);
            // 0xff selects all eight virtues.
            case USED_SKULL -> adjustVirtues(0xff, -5);
            case DESTROYED_SKULL -> adjustVirtues(0xff, +10);
            case KILLED_FLEEING_GOOD -> adjustVirtues(mask(Virtue.HONOR), -1);
        };
    }

    /** Bitmask with one bit per virtue ordinal. */
    private static int mask(Virtue... vs) {
        int m = 0;
        for (Virtue v : vs) m |= 1 << v.ordinal();
        return m;
    }

    /** Bitmask-driven adjustment, clamped to 1-99. Lowering an elevated
     *  virtue loses the eighth. Returns a message describing the changes,
     *  or null when nothing changed. */
    public String adjustVirtues(int virtueMask, int adjust) {
        StringBuilder sb = new StringBuilder();
        for (int v = 0; v < 8; v++) {
            if ((virtueMask & (1 << v)) == 0) continue;
            Virtue virtue = Virtue.values()[v];
            int level = karma[v];
            if (adjust > 0) {
                if (level == 0) continue;     // elevated virtues are immune
                level = Math.min(99, level + adjust);
            } else {
                // An elevated virtue being lowered restarts from 99 before the adjustment: -5
                // leaves it at 94, reported as a lost eighth plus 0->94.
                if (level == 0) {
                    level = 99;
                    if (sb.length() > 0) sb.append(" ");
                    sb.append("Thou hast lost an eighth! (").append(virtue.displayName).append(")");
                }
                // The floor is 1, so lowering never reaches 0; only attemptElevation sets it.
                level = Math.max(1, level + adjust);
            }
            // A virtue already at a bound adds no text, e.g. +5 at 99 or -5 at 1.
            if (level != karma[v]) {
                if (sb.length() > 0) sb.append(" ");
                sb.append(virtue.displayName).append(" ").append(karma[v])
                        .append("->").append(level);
                karma[v] = level;
            }
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    /** Elevate a virtue at 99 to 0; false when it is not at 99. */
    public boolean attemptElevation(Virtue virtue) {
        if (karma[virtue.ordinal()] == 99) { karma[virtue.ordinal()] = 0; return true; }
        return false;
    }

    public boolean isElevated(Virtue virtue) {
        return karma[virtue.ordinal()] == 0;
    }

    /** True when the party carries the rune of that virtue. */
    public boolean canEnterShrine(Virtue virtue) {
        return (runes & (1 << virtue.ordinal())) != 0;
    }

    /** Adjective of the virtue tied to a character class. */
    public static String virtueAdjective(CharacterClass klass) {
        // No default branch: adding a class breaks compilation until it is mapped here.
        return switch (klass) {
            case MAGE -> "honest";
            case BARD -> "compassionate";
            case FIGHTER -> "valiant";
            case DRUID -> "just";
            case TINKER -> "sacrificial";
            case PALADIN -> "honorable";
            case RANGER -> "spiritual";
            case SHEPHERD -> "humble";
        };
    }

    /** Food as displayed (food / 100). */
    public int foodUnits() {
        // Integer division truncates, e.g. 20099 shows as 200.
        return food / 100;
    }

    public void adjustGold(int delta) {
        gold = Math.max(0, Math.min(9999, gold + delta));
    }

    public void adjustFood(int delta) {
        // 999900 hundredths shows as 9999.
        food = Math.max(0, Math.min(999900, food + delta));
    }

    /** After a party wipe: every member back to good status and full
     *  HP/MP, aura cleared, all but the first weapon and armor type
     *  removed, gold and food reset, party on foot. */
    public void reviveAfterDeath() {
        for (PartyMember m : members) {
            m.status = 'G';
            m.hp = m.maxHp();
            m.mp = m.maxMp();
        }
        aura = null;
        auraTurns = 0;
        // Index 0 of each array is kept; the loops start at 1.
        for (int i = 1; i < weapons.length; i++) weapons[i] = 0;
        for (int i = 1; i < armor.length; i++) armor[i] = 0;
        gold = 200;
        // 20099 hundredths shows as 200.
        food = 20099;
        transport = Transport.FOOT;
    }

    /** Camp-heals every member; true if any member was healed. */
    public boolean campHealAll(Random rng) {
        boolean any = false;
        // |= rather than || so every member gets a heal roll even after one succeeds.
        for (PartyMember m : members) any |= m.campHeal(rng);
        return any;
    }

    /** Inn-heals every member; true if any member was healed. */
    public boolean innHealAll(Random rng) {
        boolean any = false;
        // As above, every member is inn-healed.
        for (PartyMember m : members) any |= m.innHeal(rng);
        return any;
    }
}
