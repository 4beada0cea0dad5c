/*
 * Runs the Codex chamber as a phase machine. begin checks for the Key of Three Parts and either
 * ejects or moves to WOP, and respond then advances through WOP, VIRTUES and INFINITY. Each phase
 * allows three tries through one shared counter, which is reset whenever a phase or question
 * starts. Every failure goes through eject, which leaves the dungeon and may teleport the party,
 * and success goes through winGame, which marks the game won. begin must run before respond or
 * promptLabel, because phase starts null and switching on a null enum throws.
 */
package com.soldelio.u4refurb.world;

import com.soldelio.u4refurb.data.AvatarExe;

import java.util.ArrayList;
import java.util.List;

/**
 * The Chamber of the Codex: Word of Passage, then the eight virtues and the
 * three principles, then the final question. Failing a virtue question casts
 * the party back near that virtue's beginnings; other failures cast it out of
 * the Abyss. Answering all plays the endgame text and wins the game.
 */
public class CodexSession {

    public CodexSession(GameState state) {
        this.state = state;
    }

    /**
     * Both end states count as done, and after either one respond matches no case and returns an
     * empty list.
     */
    public boolean isDone() { return phase == Phase.WON || phase == Phase.EJECTED; }
    public boolean isWon() { return phase == Phase.WON; }

    /** For the console's prompt label. */
    public String promptLabel() {
        // WON and EJECTED fall to the default case and give an empty label.
        return switch (phase) {
            case WOP -> "Word of Passage";
            case VIRTUES, INFINITY -> "Answer";
            default -> "";
        };
    }

    public List<String> begin() {
        List<String> out = new ArrayList<>();
        out.add("There is a sudden darkness, and you find yourself alone in an empty chamber.");
        // Without the key the party is ejected with index -1, which means plainly out of the
        // Abyss.
        if (!QuestItems.hasThreePartKey(state.party)) {
            out.add("Thou dost not have the Key of Three Parts.");
            eject(out, -1);
            return out;
        }
        out.add("You use your key of Three Parts.");
        out.add("A voice rings out: \"What is the Word of Passage?\"");
        phase = Phase.WOP;
        state.journal.addEvent(state.moves(), "The Abyss", "Stood before the Chamber of the Codex.");
        return out;
    }

    public List<String> respond(String rawInput) {
        List<String> out = new ArrayList<>();
        String input = rawInput == null ? "" : rawInput.trim();
        switch (phase) {
            case WOP -> {
                if (input.equalsIgnoreCase("Veramocor")) {
                    // prereq scan: 8 members, all karma 0
                    if (state.party.size() != 8) {
                        out.add("Thou hast not proved thy leadership in all eight virtues.");
                        out.add("Passage is not granted.");
                        eject(out, -1);
                        return out;
                    }
                    // A single nonzero karma entry is enough to refuse passage.
                    for (int k : state.party.karma) {
                        if (k != 0) {
                            out.add("Thou art not ready.");
                            out.add("Passage is not granted.");
                            eject(out, -1);
                            return out;
                        }
                    }
                    out.add("Passage is granted.");
                    phase = Phase.VIRTUES;
                    // questionIdx 0..7 asks for the virtues and 8..10 for the three principles.
                    questionIdx = 0;
                    tries = 0;
                    askQuestion(out);
                } else if (++tries < 3) {
                    out.add("Thy thoughts are not pure. I ask again.");
                    out.add("\"What is the Word of Passage?\"");
                } else {
                    out.add("Passage is not granted.");
                    eject(out, -1);
                }
            }
            case VIRTUES -> {
                // Answers are compared case-insensitively after trimming, with principle indices
                // mapped to masks 1 << (questionIdx - 8), for example index 9 giving mask 2.
                boolean right = questionIdx < 8
                        ? input.equalsIgnoreCase(Virtue.values()[questionIdx].displayName)
                        : input.equalsIgnoreCase(QuestItems.baseVirtueName(1 << (questionIdx - 8)));
                if (right) {
                    tries = 0;
                    questionIdx++;
                    // This message appears only once, between the eighth virtue and the first
                    // principle question.
                    if (questionIdx == 8) out.add("Thou art well versed in the virtues of the Avatar.");
                    // Once questionIdx reaches 11 all three principles are answered and the final
                    // question follows.
                    if (questionIdx < 11) {
                        askQuestion(out);
                    } else {
                        out.add("The ground rumbles beneath your feet.");
                        out.add("Above the din, the voice asks:");
                        out.add("If all eight virtues of the Avatar combine into and are derived from the "
                                + "Three Principles of Truth, Love and Courage...");
                        out.add("Then what is the one thing which encompasses and is the whole of all "
                                + "undeniable Truth, unending Love, and unyielding Courage?");
                        phase = Phase.INFINITY;
                        tries = 0;
                    }
                } else if (++tries < 3) {
                    out.add("Thy thoughts are not pure. I ask again.");
                    askQuestion(out);
                } else {
                    out.add("Thy quest is not yet complete.");
                    // Failing a virtue question sends the party to that virtue's start, while
                    // failing a principle question ejects with -1.
                    eject(out, questionIdx < 8 ? questionIdx : -1);
                }
            }
            case INFINITY -> {
                if (input.equalsIgnoreCase("Infinity")) {
                    winGame(out);
                } else if (++tries < 3) {
                    out.add("Thy thoughts are not pure. I ask again.");
                    out.add("Then what is the one thing which encompasses and is the whole of all "
                            + "undeniable Truth, unending Love, and unyielding Courage?");
                } else {
                    out.add("Thou dost not know the true nature of the Universe.");
                    eject(out, -1);
                }
            }
        }
        return out;
    }

    /**
     * Reads the text for the current questionIdx, so the index must be updated before this is
     * called.
     */
    private void askQuestion(List<String> out) {
        out.add("The voice asks:");
        out.add(AvatarExe.codexQuestion(questionIdx));
    }

    /**
     * Adds the first seven endgame lines and the first three of the second set, skipping any empty
     * ones, then ends with the fourth line of the second set followed by the move count.
     */
    private void winGame(List<String> out) {
        for (int i = 0; i < 7; i++) {
            String s = AvatarExe.codexEndgame1(i);
            if (!s.isEmpty()) out.add(s);
        }
        for (int i = 0; i < 3; i++) {
            String s = AvatarExe.codexEndgame2(i);
            if (!s.isEmpty()) out.add(s);
        }
        out.add(AvatarExe.codexEndgame2(3) + " " + state.moves() + " turns!");
        phase = Phase.WON;
        // Mirrors phase == WON in a public field and in state.gameWon.
        won = true;
        state.gameWon = true;
        state.journal.addEvent(state.moves(), "The Codex",
                "THE QUEST OF THE AVATAR IS COMPLETE - the Codex of Ultimate Wisdom revealed, in "
                + state.moves() + " turns.");
    }

    /** Leave the chamber: to the start of the given virtue (0..7), or for any
     *  other index simply out of the Abyss. */
    private void eject(List<String> out, int virtueIndex) {
        phase = Phase.EJECTED;
        // The party leaves the dungeon before any teleport happens.
        if (state.inDungeon()) state.exitDungeon("cast out of the Chamber of the Codex");
        // Any index outside 0..7, such as -1, takes the plain cast-out branch.
        if (virtueIndex >= 0 && virtueIndex < 8) {
            state.teleport(VIRTUE_START[virtueIndex][0], VIRTUE_START[virtueIndex][1]);
            out.add("You find yourself cast back to the lands near "
                    + Virtue.values()[virtueIndex].displayName + "'s beginnings ("
                    + VIRTUE_START[virtueIndex][0] + "," + VIRTUE_START[virtueIndex][1] + ").");
        } else {
            out.add("You are cast out of the Abyss!");
        }
    }

    private enum Phase { WOP, VIRTUES, INFINITY, WON, EJECTED }

    /** Virtue beginnings [x, y], indexed by Virtue ordinal. */
    private static final int[][] VIRTUE_START = {
            {231, 136},
            {83, 105},
            {35, 221},
            {59, 44},
            {158, 21},
            {105, 183},
            {23, 129},
            {186, 171},
    };

    private final GameState state;
    /**
     * Stays null until begin sets it.
     */
    private Phase phase;
    /**
     * Runs from 0 to 11 while the VIRTUES phase is active.
     */
    private int questionIdx;
    /**
     * Counts wrong answers in the current phase or question, and its third increment ejects.
     */
    private int tries;
    public boolean won;
}
