/*
 * A per-audience dialog with the seer. begin runs once: a disabled avatar gets a refusal and the
 * session ends at once; otherwise karma is adjusted for the visit, the audience is journaled and a
 * greeting is returned. Each later respond call either ends the session on empty input or "bye",
 * or answers a virtue name with counsel chosen by the party's karma. The done flag is the only
 * state the two calls share, and callers poll isDone to stop.
 */
package com.soldelio.u4refurb.world;

import com.soldelio.u4refurb.data.AvatarExe;

import java.util.ArrayList;
import java.util.List;

/**
 * The dialog with Hawkwind the Seer, who counsels the party on its standing
 * in each virtue.
 */
public class HawkwindSession {

    private final GameState state;
    private boolean done;

    public HawkwindSession(GameState state) {
        this.state = state;
    }

    public boolean isDone() {
        return done;
    }

    public String promptLabel() {
        return "Ask about";
    }

    public List<String> begin() {
        List<String> lines = new ArrayList<>();
        PartyMember avatar = state.party.avatar();
        // The refusal weaves the avatar's name between three seer lines and sets done, so no
        // respond call is expected after it.
        if (avatar.isDisabled()) {
            lines.add(AvatarExe.hawkwindLine(AvatarExe.HW_SPEAKONLYWITH) + " "
                    + avatar.name + " " + AvatarExe.hawkwindLine(AvatarExe.HW_RETURNWHEN) + " "
                    + avatar.name + " " + AvatarExe.hawkwindLine(AvatarExe.HW_ISREVIVED));
            done = true;
            return lines;
        }
        // The karma change runs before journaling so its returned text, when not null, can be
        // appended in parentheses to the entry.
        String karma = state.party.adjustKarma(Party.KarmaAction.HAWKWIND, state.moves(),
                state.rng());
        // addConversation keeps one entry per location, npc and keyword, so repeat audiences in
        // the same place are journaled only once.
        state.journal.addConversation(state.moves(), state.context().name,
                "Hawkwind", "audience", "Sought the counsel of Hawkwind the Seer."
                + (karma != null ? " (" + karma + ")" : ""));
        lines.add(AvatarExe.hawkwindLine(AvatarExe.HW_WELCOME) + " "
                + avatar.name + ". " + AvatarExe.hawkwindLine(AvatarExe.HW_GREETING));
        lines.add(AvatarExe.hawkwindLine(AvatarExe.HW_PROMPT_FIRST));
        return lines;
    }

    public List<String> respond(String rawInput) {
        List<String> lines = new ArrayList<>();
        String input = rawInput == null ? "" : rawInput.trim();
        // regionMatches ignores case over the first three characters, so "BYE" and "byebye" both
        // end the session.
        if (input.isEmpty() || input.regionMatches(true, 0, "bye", 0, 3)) {
            lines.add(AvatarExe.hawkwindLine(AvatarExe.HW_FAREWELL));
            done = true;
            return lines;
        }
        Virtue v = Virtue.byExactName(input);
        if (v == null) {
            lines.add(AvatarExe.hawkwindLine(AvatarExe.HW_DEFAULT));
        } else {
            lines.add(counsel(state.party, v));
        }
        lines.add(AvatarExe.hawkwindLine(AvatarExe.HW_PROMPT));
        return lines;
    }

    /** Hawkwind's counsel, selected by the party's karma in the virtue. */
    public static String counsel(Party party, Virtue v) {
        int level = party.karma[v.ordinal()];
        // Zero karma is read as already being an avatar in that virtue.
        if (level == 0) {
            return AvatarExe.hawkwindLine(AvatarExe.HW_ALREADYAVATAR);
        }
        if (level < 80) {
            // level / 20 picks the line: 0-19 gives 0, 20-39 gives 1, 40-59 gives 2 and 60-79
            // gives 3; for example, 45 gives 2. Karma of 80-98 also maps to 3, and 99 or more maps
            // to 4 plus the shrine advice.
            return AvatarExe.hawkwindCounsel(v.ordinal(), level / 20);
        }
        if (level < 99) {
            return AvatarExe.hawkwindCounsel(v.ordinal(), 3);
        }
        return AvatarExe.hawkwindCounsel(v.ordinal(), 4) + " "
                + AvatarExe.hawkwindLine(AvatarExe.HW_GOTOSHRINE);
    }
}
