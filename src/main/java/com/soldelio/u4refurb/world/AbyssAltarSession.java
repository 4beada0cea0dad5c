package com.soldelio.u4refurb.world;

import java.util.ArrayList;
import java.util.List;

/**
 * The Abyss altar on a dungeon level: first asks for the level's virtue, then
 * for the colour of the stone to use. The right stone turns the altar into a
 * ladder, or on the last level opens the Chamber of the Codex.
 */
public class AbyssAltarSession {

    public AbyssAltarSession(GameState state) {
        this.state = state;
        // Masking with 7 keeps the index in 0..7 whatever the level, so level 9 asks for virtue 1,
        // and a negative level also lands in range (-1 & 7 = 7).
        virtue = Virtue.values()[state.dungeon.level & 7];
    }

    /** For the console's prompt label. */
    public String promptLabel() { return phase == Phase.COLOR ? "Color" : "Virtue"; }

    public boolean isDone() { return phase == Phase.DONE; }

    /** The opening question for this level's virtue. */
    public List<String> begin() {
        List<String> out = new ArrayList<>();
        // A zero result means the virtue has no base principle, so the fallback question is asked
        // instead.
        int source = QuestItems.baseVirtues(virtue);
        if (source > 0)
            out.add("As thou doth approach, a voice rings out: What virtue dost stem from "
                    + QuestItems.baseVirtueName(source) + "?");
        else
            out.add("A voice rings out: What virtue exists independently of Truth, Love, and Courage?");
        return out;
    }

    /** One typed answer; a wrong virtue or stone ends the session with no effect. */
    public List<String> respond(String rawInput) {
        List<String> out = new ArrayList<>();
        String input = rawInput == null ? "" : rawInput.trim();
        // There is no DONE case, so once the session has ended, respond returns an empty list.
        switch (phase) {
            case VIRTUE -> {
                if (virtue.matchesMeditation(input)) {
                    out.add("The Voice says: Use thy Stone. Color:");
                    phase = Phase.COLOR;
                } else {
                    out.add("Hmm...No effect!");
                    phase = Phase.DONE;
                }
            }
            case COLOR -> {
                // DONE is set before any check, so every path out of this case, including the
                // early return, ends the session.
                phase = Phase.DONE;
                int bit = QuestItems.stoneBit(input);
                // Zero means the colour wasn't recognised. Otherwise the party must also hold that
                // stone's bit.
                if (bit == 0 || (state.party.stones & bit) == 0) {
                    out.add("None owned!");
                    return out;
                }
                // Level n wants the stone with bit 1 << n. For example, level 3 wants bit 8. An
                // owned stone for another level has no effect.
                if (bit == (1 << state.dungeon.level)) {
                    // Levels below 7 get a ladder. The last level opens the Codex instead.
                    if (state.dungeon.level < 7) {
                        // the altar cell becomes a ladder down
                        state.dungeon.data.setCell(state.dungeon.level,
                                state.dungeon.x, state.dungeon.y, 32);
                        out.add("The altar changes before thyne eyes!");
                        state.journal.addEvent(state.moves(), "The Abyss",
                                "The " + QuestItems.STONE_NAMES[state.dungeon.level]
                                + " Stone answered level " + (state.dungeon.level + 1)
                                + " - the altar became a ladder down.");
                    } else {
                        out.add("The altar shudders - the Chamber of the Codex opens before thee!");
                        state.journal.addEvent(state.moves(), "The Abyss",
                                "The Black Stone opened the Chamber of the Codex.");
                        // Only a flag is set here; this class does not start the Codex session.
                        state.pendingCodex = true;
                    }
                } else {
                    out.add("Hmm...No effect!");
                }
            }
        }
        return out;
    }

    private enum Phase { VIRTUE, COLOR, DONE }

    private final GameState state;
    private final Virtue virtue;
    /**
     * Every session starts at the virtue question.
     */
    private Phase phase = Phase.VIRTUE;
}
