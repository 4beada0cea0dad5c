/*
 * Runs one audience with Lord British as a small state machine. begin is called first: it revives
 * a dead avatar, plays the long introduction once per party or else a greeting sized to the party,
 * grants any due level advancements and journals the visit. Each respond call then acts on the
 * phase: in TALK it ends, heals, gives help or answers from the keyword table; after "heal" it
 * moves to HEAL_CONFIRM and reads a yes/no answer. DONE is reached only through an empty input or
 * "bye".
 */
package com.soldelio.u4refurb.world;

import com.soldelio.u4refurb.data.AvatarExe;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The audience with Lord British at his throne: resurrection, greeting,
 * level advancement, healing, help and keyword answers from AVATAR.EXE.
 */
public class LordBritishSession {

    private final GameState state;

    /**
     * TALK takes ordinary questions, HEAL_CONFIRM expects the answer to "Art thou well?", and DONE
     * ends the session.
     */
    private enum Phase {
        TALK, HEAL_CONFIRM, DONE
    }

    private Phase phase = Phase.TALK;

    public LordBritishSession(GameState state) {
        this.state = state;
    }

    public boolean isDone() {
        return phase == Phase.DONE;
    }

    public String promptLabel() {
        return phase == Phase.HEAL_CONFIRM ? "Art thou well? (y/n)" : "What else";
    }

    public List<String> begin() {
        List<String> lines = new ArrayList<>();
        Party party = state.party;
        PartyMember avatar = party.avatar();

        // a dead avatar is resurrected
        if (avatar.isDead()) {
            // Revival sets status 'G' and full hit points, and logs a journal event each time it
            // happens.
            avatar.status = 'G';
            avatar.hp = avatar.maxHp();
            lines.add(avatar.name + ", Thou shalt live again!");
            state.journal.addEvent(state.moves(), "Castle Britannia", "Lord British raised " + avatar.name + " from death.");
        }

        // greeting depends on party size once the introduction has been seen
        if (party.lbIntroSeen) {
            // One member greets the avatar alone, two also names the member at index 1, and any
            // other size uses the general greeting.
            switch (party.size()) {
                case 1 : lines.add("Lord British says: Welcome " + avatar.name + "!"); break;
                case 2 : lines.add("Lord British says: Welcome " + avatar.name
                        + " and thee also " + party.members.get(1).name + "!"); break;
                default: lines.add("Lord British says: Welcome " + avatar.name + " and thy worthy Adventurers!"); break;
            }
        } else {
            party.lbIntroSeen = true;
            lines.add("Lord British rises and says: At long last! "
                    + avatar.name + " thou hast come! We have waited such a long, long time...");
            lines.add("Lord British sits and says: A new age is upon Britannia. The great evil Lords are gone but our people lack direction and purpose in their lives...");
            lines.add("A champion of virtue is called for. Thou may be this champion, but only time shall tell. I will aid thee any way that I can!");
            state.journal.addEvent(state.moves(), "Castle Britannia", "First audience with Lord British at his throne.");
        }

        // grant any level advancements that have been earned
        for (PartyMember m : party.members) {
            // advanceLevelIfDue returns null when no level is due; otherwise its message is both
            // shown and journaled.
            String levelUp = m.advanceLevelIfDue(state.rng());
            if (levelUp != null) {
                lines.add(levelUp);
                state.journal.addEvent(state.moves(), "Castle Britannia", "Lord British raised " + levelUp);
            }
        }

        lines.add("What would thou ask of me?");
        state.journal.addConversation(state.moves(), "Castle Britannia", "Lord British", "audience", "Sought the counsel of Lord British.");
        return lines;
    }

    public List<String> respond(String rawInput) {
        List<String> lines = new ArrayList<>();
        String input = rawInput == null ? "" : rawInput.trim();

        // Any answer returns the phase to TALK. "n..." (not well) heals, "y..." only acknowledges,
        // and anything else, including empty input, just prompts again.
        if (phase == Phase.HEAL_CONFIRM) {
            phase = Phase.TALK;
            if (input.toLowerCase(Locale.ROOT).startsWith("n")) {
                lines.add("He says: Let me heal thy wounds!");
                // Dead members are skipped; living ones get full hit points and are cured of
                // poison.
                for (PartyMember m : state.party.members) {
                    if (!m.isDead()) {
                        m.hp = m.maxHp();
                        m.curePoison();
                    }
                }
                lines.add("A warm light passes over the party - all wounds are mended.");
                state.journal.addEvent(state.moves(), "Castle Britannia", "Lord British healed the party.");
            } else if (input.toLowerCase(Locale.ROOT).startsWith("y")) {
                lines.add("He says: That is good.");
            }
            lines.add("What else?");
            return lines;
        }

        if (input.isEmpty() || input.regionMatches(true, 0, "bye", 0, 3)) {
            // The farewell becomes "friends" when the party has more than one member.
            lines.add("Lord British says: Fare thee well my friend" + (state.party.size() > 1 ? "s" : "") + "!");
            phase = Phase.DONE;
            return lines;
        }
        String lower = input.toLowerCase(Locale.ROOT);
        // heal and help are checked before the keyword table, so they win over any table keyword
        // that begins the same way.
        if (lower.startsWith("heal")) {
            lines.add("He says: I am well, thank ye.");
            lines.add("He asks: Art thou well? (y/n)");
            phase = Phase.HEAL_CONFIRM;
            return lines;
        }
        if (lower.startsWith("help")) {
            lines.add("He says: " + help());
            lines.add("What else?");
            return lines;
        }

        // Keywords are tried in table order and the first match answers; empty table entries are
        // skipped so they never match everything.
        for (int k = 0; k < AvatarExe.LB_KEYWORD_COUNT; k++) {
            String keyword = AvatarExe.lbKeyword(k);
            if (!keyword.isEmpty() && startsWith4(lower, keyword)) {
                lines.add(AvatarExe.lbResponse(k));
                lines.add("What else?");
                return lines;
            }
        }
        lines.add("He says: I cannot help thee with that.");
        lines.add("What else?");
        return lines;
    }

    /** Keywords are compared on their first four characters. */
    private static boolean startsWith4(String input, String keyword) {
        // n is at most four: keyword "name" matches "names" but not "nam", and a two-letter
        // keyword such as "hi" matches any input starting "hi".
        int n = Math.min(4, keyword.length());
        return input.length() >= n && input.regionMatches(true, 0, keyword, 0, n);
    }

    /**
     * A hint chosen by the party's progress in the quest.
     */
    private String help() {
        Party p = state.party;
        // fullAvatar stays true only if every virtue's karma is zero, and partialAvatar becomes
        // true if any one is zero.
        boolean fullAvatar = true;
        boolean partialAvatar = false;
        for (int k : p.karma) {
            fullAvatar &= (k == 0);
            partialAvatar |= (k == 0);
        }
        // The checks run in order and the first unmet milestone gives the hint; for example, with
        // 5000 moves, three members and no runes, the rune hint is returned whatever the other
        // progress.
        if (state.moves() <= 1000) {
            return "To survive in this hostile land thou must first know thyself! "
                    + "Seek ye to master thy weapons and thy magical ability! "
                    + "Until thou dost well know thyself, travel not far from the safety of the townes!";
        }
        if (p.size() == 1) {
            return "Travel not the open lands alone. There are many worthy people in the diverse townes "
                    + "whom it would be wise to ask to Join thee! Build thy party unto eight travellers, "
                    + "for only a true leader can win the Quest!";
        }
        if (p.runes == 0) {
            return "Learn ye the paths of virtue. Seek to gain entry unto the eight shrines! "
                    + "Find ye the Runes, needed for entry into each shrine, and learn each chant or "
                    + "\"Mantra\" used to focus thy meditations.";
        }
        if (!partialAvatar) {
            return "Visit the Seer Hawkwind often and use his wisdom to help thee prove thy virtue. "
                    + "When thou art ready, Hawkwind will advise thee to seek the Elevation unto partial "
                    + "Avatarhood in a virtue. Seek ye to become a partial Avatar in all eight virtues, "
                    + "for only then shalt thou be ready to seek the codex!";
        }
        if (p.stones == 0) {
            return "Go ye now into the depths of the dungeons. Therein recover the 8 colored stones from "
                    + "the altar pedestals in the halls of the dungeons. Find the uses of these stones for "
                    + "they can help thee in the Abyss!";
        }
        if (!fullAvatar) {
            return "Thou art doing very well indeed on the path to Avatarhood! "
                    + "Strive ye to achieve the Elevation in all eight virtues!";
        }
        // items is a bit mask, so all three bits must be set; holding the bell and book without
        // the candle still gives this hint.
        int bellBookCandle = QuestItems.BELL | QuestItems.BOOK | QuestItems.CANDLE;
        if ((p.items & bellBookCandle) != bellBookCandle) {
            return "Find ye the Bell, Book and Candle! With these three things, one may enter the Great Stygian Abyss!";
        }
        if (!QuestItems.hasThreePartKey(p)) {
            return "Before thou dost enter the Abyss thou shalt need the Key of Three Parts, "
                    + "and the Word of Passage. Then might thou enter the Chamber of the Codex of Ultimate Wisdom!";
        }
        return "Thou dost now seem ready to make the final journey into the dark Abyss! "
                + "Go only with a party of eight! Good Luck, and may the powers of good watch over thee on this thy most perilous endeavor!";
    }
}
