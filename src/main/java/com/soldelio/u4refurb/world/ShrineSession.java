package com.soldelio.u4refurb.world;

import com.soldelio.u4refurb.data.AvatarExe;
import com.soldelio.u4refurb.data.Shrines;

import java.util.ArrayList;
import java.util.List;

/**
 * The shrine meditation dialogue: virtue, number of cycles, then one mantra
 * per cycle. A wrong virtue, count or mantra ejects the party from the shrine.
 * Completing three cycles may elevate the party to partial Avatarhood.
 */
public class ShrineSession {

    /** Moves per meditation window; only one sitting is allowed per window. */
    public static final int MEDITATION_WINDOW = 100;

    private enum Phase { VIRTUE, CYCLES, MANTRA, DONE }

    private final Shrines.Shrine shrine;
    private final GameState state;
    private final Party party;

    /**
     * Phases only move forward, from VIRTUE through CYCLES and MANTRA to DONE. Once DONE, respond
     * returns an empty list.
     */
    private Phase phase = Phase.VIRTUE;
    private int cycles;
    private int completedCycles;
    /** Set when the engine should also award the virtue elevation. */
    public boolean elevated;

    public ShrineSession(Shrines.Shrine shrine, GameState state) {
        this.shrine = shrine;
        this.state = state;
        this.party = state.party;
    }

    public boolean isDone() {
        return phase == Phase.DONE;
    }

    /** Prompt label for the hosting UI's single input line. */
    public String promptLabel() {
        return switch (phase) {
            case VIRTUE -> "Virtue";
            case CYCLES -> "Cycles (0-3)";
            case MANTRA -> "Mantra";
            case DONE -> "";
        };
    }

    /**
     * Enter the shrine: first visits are recorded in the journal; returns the
     * virtue-prompt text.
     */
    public List<String> begin() {
        List<String> lines = new ArrayList<>();
        lines.add("You enter the ancient " + shrine.name() + " and sit before the altar...");
        lines.add("Upon which virtue dost thou meditate?");
        // The journal entry is written only when discover reports a first visit.
        if (state.exploration.discover(shrine.name())) {
            state.journal.addEvent(state.moves(), shrine.name(),
                    "First visit to the " + shrine.name() + ".");
        }
        return lines;
    }

    /** Feed one line of the dialogue; returns the response text and advances. */
    public List<String> respond(String rawInput) {
        List<String> lines = new ArrayList<>();
        // Null input is treated as empty, which fails the virtue check and ejects.
        String input = rawInput == null ? "" : rawInput.trim();
        switch (phase) {
            case VIRTUE -> {
                if (!shrine.virtue().matchesMeditation(input)) {
                    eject(lines, "Thou art unable to focus thy thoughts on this subject!");
                    return lines;
                }
                lines.add("For how many Cycles (0-3)?");
                phase = Phase.CYCLES;
            }
            case CYCLES -> {
                int n;
                try {
                    n = Integer.parseInt(input);
                } catch (NumberFormatException e) {
                    // Non-numeric input becomes 0 and ejects the same way as an explicit 0.
                    n = 0;
                }
                if (n <= 0 || n > 3) {
                    eject(lines, "Thou art unable to focus thy thoughts on this subject!");
                    return lines;
                }
                // The window index is stored as 16 bits; a repeat sitting in the
                // same window is refused while the index still fits.
                int window = (int) ((state.moves() / MEDITATION_WINDOW) & 0xFFFF);
                // Once moves / 100 reaches 0x10000, the repeat check is skipped entirely.
                if (state.moves() / MEDITATION_WINDOW < 0x10000 && window == party.lastMeditation) {
                    eject(lines, "Thy mind is still weary from thy last Meditation!");
                    return lines;
                }
                // The window is recorded before any mantra is spoken, so a failed sitting still
                // uses up the window.
                party.lastMeditation = window;
                cycles = n;
                completedCycles = 0;
                lines.add("Begin Meditation");
                meditate(lines);
            }
            case MANTRA -> {
                if (!input.equalsIgnoreCase(shrine.virtue().mantra)) {
                    // A wrong mantra costs karma and is noted in the journal.
                    String karma = party.adjustKarma(Party.KarmaAction.BAD_MANTRA,
                            state.moves(), state.rng());
                    state.journal.addEvent(state.moves(), shrine.name(),
                            "Meditation failed - a wrong mantra spoken at the "
                                    + shrine.name() + "."
                                    + (karma != null ? " (" + karma + ")" : ""));
                    eject(lines, "Thou art not able to focus thy thoughts with that Mantra!");
                    return lines;
                }
                completedCycles++;
                // Karma is granted for each correct mantra, not once per sitting.
                party.adjustKarma(Party.KarmaAction.MEDITATION, state.moves(), state.rng());
                if (completedCycles < cycles) {
                    meditate(lines);
                    return lines;
                }
                finishMeditation(lines);
            }
            default -> { }
        }
        return lines;
    }

    private void meditate(List<String> lines) {
        lines.add("................");
        lines.add("Mantra:");
        phase = Phase.MANTRA;
    }

    private void finishMeditation(List<String> lines) {
        // The && means attemptElevation is only called after exactly three completed cycles.
        elevated = completedCycles == 3 && party.attemptElevation(shrine.virtue());
        if (elevated) {
            lines.add("Thou hast achieved partial Avatarhood in the Virtue of "
                    + shrine.virtue().displayName + "!");
            lines.add("Thou art granted a vision!");
            state.journal.addEvent(state.moves(), shrine.name(),
                    "ELEVATED in " + shrine.virtue().displayName
                            + " - partial Avatarhood achieved at the " + shrine.name() + "!");
        } else {
            lines.add("Thy thoughts are pure. Thou art granted a vision!");
            String advice = AvatarExe.shrineAdvice(shrine.virtue().ordinal(), completedCycles);
            if (!advice.isEmpty()) lines.add("\"" + advice + "\"");
            state.journal.addConversation(state.moves(), shrine.name(), "vision",
                    "cycle" + completedCycles,
                    "Meditated " + completedCycles + " cycle" + (completedCycles > 1 ? "s" : "")
                    + " on " + shrine.virtue().displayName
                    + (advice.isEmpty() ? "." : ": \"" + advice + "\""));
        }
        eject(lines, "You are ejected from the shrine, back into Britannia.");
    }

    private void eject(List<String> lines, String message) {
        lines.add(message);
        phase = Phase.DONE;
    }

    public String shrineName() {
        return shrine.name();
    }

    public Virtue virtue() {
        return shrine.virtue();
    }

    /** Shrines may only be entered on foot or on horseback. */
    public static boolean transportAllowed(Transport t) {
        return t == Transport.FOOT || t == Transport.HORSE;
    }

    public static String runeRefusal() {
        return "Thou dost not bear the rune of entry! A strange force keeps you out!";
    }

}
