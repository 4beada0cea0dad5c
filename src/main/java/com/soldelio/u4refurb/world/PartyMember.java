package com.soldelio.u4refurb.world;

import com.soldelio.u4refurb.dev.DevBridge;

import java.util.Random;

/** One adventurer. STR/DEX/INTEL and stats per Ultima IV. */
public class PartyMember {
    public String name;
    public CharacterClass klass;
    /** Derived from the class canon at creation. */
    public Gender gender;
    public int str, dex, intel;
    public int level = 1;
    public int exp;
    public int hp;
    public int mp;
    /** Status: G=good, D=dead, P=poisoned, S=asleep (Ultima IV conditions). */
    public char status = 'G';
    public Weapon equippedWeapon = Weapon.HANDS;
    public Armor equippedArmor = Armor.SKIN;

    /**
     * Assignment order matters: maxHp() reads level and maxMp() reads klass and intel, so those
     * fields must be set before hp and mp are filled.
     */
    public PartyMember(String name, CharacterClass klass, int str, int dex, int intel,
                       int level, int exp, Weapon weapon, Armor armor) {
        this.name = name;
        this.klass = klass;
        this.gender = Gender.canonicalFor(klass);
        this.str = str;
        this.dex = dex;
        this.intel = intel;
        this.level = level;
        this.exp = exp;
        this.hp = maxHp();
        this.equippedWeapon = weapon;
        this.equippedArmor = armor;
        this.mp = maxMp();
    }

    /** Level*100 HP, and a class-dependent MP pool driven by INTEL. Fighters and
     *  shepherds have no MP. */
    public int maxHp() {
        return level * 100;
    }

    /**
     * Integer division rounds down: a Druid with INTEL 25 gets 25 * 3 / 2 = 37 MP. The switch has
     * no default, so a new CharacterClass constant must be added here or this will not compile.
     */
    public int maxMp() {
        return switch (klass) {
            case MAGE     -> intel * 2;
            case BARD     -> intel;
            case DRUID    -> intel * 3 / 2;
            case RANGER   -> intel;
            case PALADIN  -> intel;
            case SHEPHERD -> 0;
            case FIGHTER  -> 0;
            case TINKER   -> intel / 2;
        };
    }

    public boolean isDead()         { return status == 'D'; }
    /**
     * Dead and asleep count as disabled; poisoned does not.
     */
    public boolean isDisabled()     { return status == 'D' || status == 'S'; }
    public boolean isPoisoned()     { return status == 'P'; }
    public boolean isSleeping()     { return status == 'S'; }

    /** Put a living member to sleep; sleep counts as disabled until woken. */
    public void putToSleep()        { if (status != 'D') status = 'S'; }

    /** Awaken a sleeping member. */
    public void wakeUp()            { if (status == 'S') status = 'G'; }

    /** Poison a healthy member. */
    public void poison()            { if (status == 'G') status = 'P'; }

    /** Cure a poisoned member. */
    public void curePoison()        { if (status == 'P') status = 'G'; }

    /** Apply damage. Dead and DEV-suppressed members take no damage; returns true
     *  when this blow kills the member. */
    public boolean applyDamage(int damage) {
        // A member dies only when damage exceeds the remaining HP. A blow that leaves exactly 0 HP
        // leaves the member alive.
        if (isDead()) return false;
        if (DevBridge.suppressPartyDamage()) return false;
        int newHp = hp - damage;
        if (newHp < 0) {
            status = 'D';
            hp = 0;
            return true;
        }
        hp = newHp;
        return false;
    }

    /** Restore hit points, capped at the maximum. The dead cannot be healed this
     *  way. */
    public void healBy(int amount) {
        if (isDead()) return;
        hp = Math.min(maxHp(), hp + amount);
    }

    /** Restore HP fully if wounded. */
    public boolean fullHeal() {
        if (isDead() || hp >= maxHp()) return false;
        hp = maxHp();
        return true;
    }

    /** Camping heal: 99 plus a random amount masked with $77. */
    public boolean campHeal(Random rng) {
        if (isDead() || hp >= maxHp()) return false;
        healBy(99 + (rng.nextInt(256) & 0x77));
        return true;
    }

    /** Nightly inn heal: restore a random portion of max HP. */
    public boolean innHeal(Random rng) {
        if (isDead() || hp >= maxHp()) return false;
        // Only even amounts are possible.
        healBy(100 + rng.nextInt(50) * 2); // a "night's rest" of 100-198
        return true;
    }

    /** Return a dead member to good status; hit points are left as they are. */
    public boolean resurrect() {
        if (!isDead()) return false;
        status = 'G';
        return true;
    }

    /**
     * The cap of 9999 stays above the 6400 exp that already reaches level 8.
     */
    public void awardXp(int xp) {
        exp = Math.min(9999, exp + xp);
    }

    /** Combat-round mana recovery: one point per round unless disabled. */
    public void regenMp() {
        if (isDisabled() || mp >= maxMp()) return;
        mp++;
    }

    /** Highest level the current exp qualifies for: level n requires
     *  100 * 2^(n-1) exp, capped at level 8. */
    public int maxLevelFromXp() {
        int earned = 1;
        int need = 100;
        while (exp >= need && earned < 8) {
            earned++;
            need <<= 1;
        }
        return earned;
    }

    /** Threshold-based level up (Ultima IV): level n requires 100 * 2^(n-1) exp.
     *  Returns a message if levels were gained. */
    public String advanceLevelIfDue(Random rng) {
        int earned = maxLevelFromXp();
        // Level never goes down, and repeated calls with unchanged exp return null.
        if (earned <= level) return null;
        // Several levels gained at once still roll only one set of stat gains. HP is refilled to
        // the new maximum; MP is left unchanged.
        level = earned;
        hp = maxHp();
        // flat +1..8 gains on each stat, capped at 50
        str = Math.min(50, str + rng.nextInt(8) + 1);
        dex = Math.min(50, dex + rng.nextInt(8) + 1);
        intel = Math.min(50, intel + rng.nextInt(8) + 1);
        return name + " is now Level " + level + "! (HP " + hp + ", STR " + str
                + " DEX " + dex + " INT " + intel + ")";
    }

    /** Sprite index for this member's class: two tiles per class starting at 32. */
    public int classTile() {
        // Depends on CharacterClass declaration order, so reordering that enum changes every class
        // sprite.
        return 32 + klass.ordinal() * 2;
    }

    /** Equip gates: a refusal message when the class may not use the item, else null. */
    public String weaponRefusal(Weapon weapon) {
        if (!weapon.usableBy(klass)) {
            return "A " + klass.displayName() + " may not use a " + weapon.displayName + "!";
        }
        return null;
    }

    public String armorRefusal(Armor armor) {
        if (!armor.usableBy(klass)) {
            return "A " + klass.displayName() + " may not wear " + armor.displayName + "!";
        }
        return null;
    }

    /** Equip a weapon from the party pool; the previously readied one goes back
     *  into the pool. Returns a refusal message or null. */
    public String tryEquipWeapon(Party party, Weapon weapon) {
        if (weapon != Weapon.HANDS && party.weapons[weapon.ordinal()] <= 0
                && equippedWeapon != weapon) {
            return "Thou dost not own that!";
        }
        String refusal = weaponRefusal(weapon);
        if (refusal != null) return refusal;
        // Re-equipping the same weapon leaves the pool unchanged. A swap returns one item and
        // takes one, so the total owned stays constant. HANDS is never counted.
        if (weapon != equippedWeapon) {
            if (equippedWeapon != Weapon.HANDS) party.weapons[equippedWeapon.ordinal()]++;
            if (weapon != Weapon.HANDS) party.weapons[weapon.ordinal()]--;
        }
        equippedWeapon = weapon;
        return null;
    }

    /** Equip armor from the party pool (skin costs nothing to wear). Swapping in a
     *  set moves the old one back into the pool. */
    public String tryEquipArmor(Party party, Armor armor) {
        if (armor != Armor.SKIN && party.armor[armor.ordinal()] <= 0
                && equippedArmor != armor) {
            return "Thou dost not own that!";
        }
        String refusal = armorRefusal(armor);
        if (refusal != null) return refusal;
        // Same swap rule as weapons, with SKIN playing the role of HANDS.
        if (armor != equippedArmor) {
            if (equippedArmor != Armor.SKIN) party.armor[equippedArmor.ordinal()]++;
            if (armor != Armor.SKIN) party.armor[armor.ordinal()]--;
        }
        equippedArmor = armor;
        return null;
    }

    /** Ultima IV status word for the stats screen. */
    public String statusWord() {
        return switch (status) {
            case 'D' -> "DEAD";
            case 'P' -> "Poisoned";
            case 'S' -> "Asleep";
            default  -> "Good";
        };
    }
}
