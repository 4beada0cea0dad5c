package com.soldelio.u4refurb.world;

import com.soldelio.u4refurb.data.TitleExe;

import java.util.Random;

/**
 * The gypsy's virtue questionnaire used for character creation.
 *
 * <p>The eight virtues are shuffled into the leaves of a tournament tree,
 * then the tournament is played out one pair at a time: each round the
 * player picks one virtue of the current pair, and the winner moves on.
 * The final winner determines the avatar's class.
 */
public class GypsyCreation {

    public record ClassStart(Weapon weapon, Armor armor, int level, int xp, int x, int y) {}

    /** Per virtue index 0..7: starting weapon, armor, level, experience and
     *  overworld start position of the conferred class. */
    public static final ClassStart[] CLASS_STARTS = {
        new ClassStart(Weapon.STAFF,   Armor.CLOTH,   2, 125, 0xE7, 0x88),
        new ClassStart(Weapon.SLING,   Armor.CLOTH,   3, 240,  0x53,  0x69),
        new ClassStart(Weapon.AXE,     Armor.LEATHER, 3, 205, 0x23, 0xDD),
        new ClassStart(Weapon.DAGGER,  Armor.CLOTH,   2, 175,  0x3B,  0x2C),
        new ClassStart(Weapon.MACE,    Armor.LEATHER, 2, 110,  0x9E,  0x15),
        new ClassStart(Weapon.SWORD,   Armor.CHAIN,   3, 325, 0x69, 0xB7),
        new ClassStart(Weapon.SWORD,   Armor.LEATHER, 2, 150,  0x17,  0x81),
        new ClassStart(Weapon.STAFF,   Armor.CLOTH,   1, 5,  0xBA,  0xAB)
    };

    /**
     * Round r plays tree[2r] against tree[2r+1] and stores the winner in tree[8+r]. Rounds 0-3
     * pair the leaves, round 4 pairs tree[8..9], round 5 pairs tree[10..11], and round 6 pairs
     * tree[12..13], putting the final winner in tree[14].
     */
    private final int[] tree = new int[8 + 7]; // [0..7] leaves, [8..] winners
    private int round; // 0..6 while playing; 7 when done

    public GypsyCreation(Random rng) {
        // place the virtues in the leaves and shuffle them
        for (int i = 0; i < 8; i++) {
            tree[i] = i;
        }
        for (int i = 0; i < 8; i++) {
            // Each step swaps two slots, so the leaves always stay a permutation of 0..7.
            int r = rng.nextInt(8);
            int tmp = tree[r];
            tree[r] = tree[i];
            tree[i] = tmp;
        }
        // order the first pair so the lower virtue comes first
        sortPair(0);
    }

    private void sortPair(int r) {
        // This puts the lower virtue index first, so the pair is shown and asked in ascending
        // order.
        if (tree[r * 2] > tree[r * 2 + 1]) {
            int tmp = tree[r * 2];
            tree[r * 2] = tree[r * 2 + 1];
            tree[r * 2 + 1] = tmp;
        }
    }

    public boolean isDone() {
        // True after all seven answers.
        return round > 6;
    }

    public int round() {
        return round;
    }

    /** The two virtues of the current pair, in tree order. */
    public Virtue[] currentPair() {
        // Valid only while not done; at round 7 tree[15] is out of bounds.
        return new Virtue[] {
            Virtue.values()[tree[round * 2]],
            Virtue.values()[tree[round * 2 + 1]]
        };
    }

    /** The line announcing the cards of the current pair. */
    public String cardLine() {
        Virtue[] pair = currentPair();
        String placement = round <= 2
                ? TitleExe.gypsy(round) + " " + TitleExe.gypsy(3)
                : "The gypsy points to the cards of";
        return placement + " " + pair[0].displayName + " and " + pair[1].displayName + ".";
    }

    /** The gypsy's question for the current virtue pair. */
    public String questionText() {
        Virtue[] pair = currentPair();
        return TitleExe.question(pair[0].ordinal(), pair[1].ordinal());
    }

    /** Records the player's choice ('b' picks the second virtue, anything
     *  else the first); returns true when the tournament has been played out. */
    public boolean answer(char choice) {
        // Must not be called once done, for the same reason.
        tree[8 + round] = choice == 'b' || choice == 'B' ? tree[round * 2 + 1] : tree[round * 2];
        round++;
        if (round <= 6) {
            // The next pair is ordered before it is shown. Round 7 has no pair to order.
            sortPair(round);
        }
        return round > 6;
    }

    /** The tournament winner. */
    public Virtue chosenVirtue() {
        // Meaningful only when done. Until then tree[14] is 0.
        return Virtue.values()[tree[14]];
    }

    public CharacterClass chosenClass() {
        // Virtue index is used as the class ordinal here, so Virtue and CharacterClass must list
        // in the same order.
        return CharacterClass.values()[tree[14]];
    }

    /**
     * Builds the avatar from the answers and fills {@code karmaOut} with the
     * starting karma: 50 in each virtue, plus 5 (capped at 99) for every
     * round a virtue won.  Each win also raises attributes by virtue.
     */
    public PartyMember buildAvatar(String name, int[] karmaOut) {
        int str = 15, dex = 15, intel = 15;
        // karmaOut is indexed by virtue and needs at least eight slots.
        for (int i = 0; i < karmaOut.length; i++) {
            karmaOut[i] = 50;
        }

        // tree[8..14] hold the seven round winners. A virtue that wins all three of its rounds
        // gets 50 + 15 = 65.
        for (int i = 8; i < 15; i++) {
            karmaOut[tree[i]] = Math.min(99, karmaOut[tree[i]] + 5);
            // Each win raises attributes by virtue. Three Valor wins give strength 15 + 9 = 24,
            // and a virtue with no case here adds nothing.
            switch (Virtue.values()[tree[i]]) {
                case Virtue.HONESTY       -> intel += 3;
                case Virtue.COMPASSION     -> dex += 3;
                case Virtue.VALOR          -> str += 3;
                case Virtue.JUSTICE        -> { intel++; dex++;   }
                case Virtue.SACRIFICE      -> { dex++;   str++;   }
                case Virtue.HONOR          -> { intel++; str++;   }
                case Virtue.SPIRITUALITY   -> { intel++; dex++; str++; }
                default -> {}
            }
        }

        ClassStart cs = CLASS_STARTS[tree[14]];
        return new PartyMember(name, chosenClass(), str, dex, intel,
                cs.level(), cs.xp(), cs.weapon(), cs.armor());
    }

    /** The overworld start position of the chosen class. */
    public int[] startPosition() {
        ClassStart cs = CLASS_STARTS[tree[14]];
        return new int[] {cs.x(), cs.y()};
    }

    /** The overworld start position of the given class. */
    public static int[] startPositionFor(CharacterClass klass) {
        // Indexed by class ordinal here, while buildAvatar indexes the same table by virtue.
        ClassStart cs = CLASS_STARTS[klass.ordinal()];
        return new int[] {cs.x(), cs.y()};
    }
}
