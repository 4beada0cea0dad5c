package com.soldelio.u4refurb.world;

import com.soldelio.u4refurb.dev.DevBridge;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Conversational state machine for talking to townspeople.  Typing a topic
 * keyword yields a reply and (optionally) a yes/no question; answer it to
 * continue.  Before each reply the townsperson may turn away or turn hostile,
 * which ends the conversation.
 *
 * Keyword matching compares only the first four letters, case ignored; a
 * topic shorter than four letters must be typed exactly.
 */
public class Conversation {

    /** Alms amount a beggar asks for. */
    public static final int BEGGAR_ALMS = 1;

    /** A topic keyword matches if the first four letters agree,
     * case-insensitively; a topic shorter than four letters must also have
     * been typed with exactly its length. */
    public static boolean topicMatches(String input, String topic) {
        // At most four letters are compared: topic "love" accepts "LOVELY". Topic "ask" (n = 3)
        // accepts "Ask" but not "asking", because of the exact-length rule below.
        int n = Math.min(4, topic.length());
        if (input.length() < n) return false;
        if (!input.regionMatches(true, 0, topic, 0, n)) return false;
        if (topic.length() < 4 && input.length() != topic.length()) return false;
        return true;
    }

    /** A beggar: "beg" appears in the name or job. */
    static boolean isBeggar(Dialogue d) {
        String name = d.name() == null ? "" : d.name().toLowerCase(Locale.ROOT);
        String job = d.job() == null ? "" : d.job().toLowerCase(Locale.ROOT);
        return name.contains("beg") || job.contains("beg");
    }

    /**
     * INTEREST waits for a topic, ASK waits for a yes/no answer, and DONE ends the talk. Only
     * respond and answerQuestion change the phase.
     */
    private enum Phase { INTEREST, ASK, DONE }

    /** Asks the world whether the named NPC may join; returns the line to
     * show, or null if they cannot. */
    public interface JoinHook { String tryJoin(String npcName); }

    /** Hook for "give" interactions with a beggar.  Returns the message to
     * print. */
    public interface GiveHook { String give(String npcName, int amount); }

    private final Dialogue d;
    private final Random rng;
    private final JoinHook joinHook;
    /**
     * Not final because withGiveHook sets it after construction. While it is null, "give" always
     * gets the refusal, even from a beggar.
     */
    private GiveHook giveHook;
    private Phase phase = Phase.INTEREST;

    /** Set when the townsperson becomes openly hostile. */
    public boolean turnedHostile;

    /** Set when the townsperson agreed to join the party. */
    public boolean joinedParty;

    /** A conversation entry that belongs in the player's journal. */
    public record LogEntry(String keyword, String text) {}

    /**
     * Each topic or job reply overwrites this, so an entry not taken before the next such reply is
     * lost.
     */
    private LogEntry pendingLog;
    // Karma outcome of answering a humility question, surfaced to the world.
    private String pendingKarma;
    private Party.KarmaAction pendingKarmaAction;

    /**
     * Set only by the dev trigger in respond, and only while DevBridge.present(). It stays set
     * until consumeDevTrigger.
     */
    private boolean devTriggered;

    public Conversation(Dialogue dialogue, Random rng) {
        this(dialogue, rng, null);
    }

    public Conversation(Dialogue dialogue, Random rng, JoinHook joinHook) {
        this.d = dialogue;
        this.rng = rng;
        this.joinHook = joinHook;
    }

    /** Allows the caller to wire the give handler. */
    public Conversation withGiveHook(GiveHook hook) { this.giveHook = hook; return this; }

    /** Opening line(s): what you see and a chance the name is volunteered. */
    public List<String> begin() {
        List<String> out = new ArrayList<>();
        out.add("You meet " + d.look());
        // One nextInt(2) draw, so the name is volunteered half the time. This draw comes before
        // any turn-away roll on the same Random.
        if (rng.nextInt(2) == 1) {
            out.add(d.pronoun() + " says: I am " + d.name());
        }
        return out;
    }

    public boolean isDone() { return phase == Phase.DONE; }

    /** Prompt label for the player's next typed line. */
    public String promptLabel() { return phase == Phase.ASK ? "You say" : "Your Interest"; }

    /** The NPC's display name. */
    public String npcName() { return d.name(); }

    /** Takes (and clears) the journal entry recorded for the last response, if
     * any - so each conversation line is noted down at most once. */
    public LogEntry takePendingLog() { LogEntry e = pendingLog; pendingLog = null; return e; }

    /** Takes (and clears) the queued karma line for the player's humility-question answer. */
    public String takePendingKarma() { String k = pendingKarma; pendingKarma = null; return k; }

    /**
     * Takes and clears the action paired with takePendingKarma. It is null when no humility
     * question was answered since the last take.
     */
    public Party.KarmaAction takePendingKarmaAction() { Party.KarmaAction a = pendingKarmaAction; pendingKarmaAction = null; return a; }

    /** Returns and clears whether the dev trigger fired. */
    public boolean consumeDevTrigger() {
        boolean t = devTriggered;
        devTriggered = false;
        return t;
    }

    /** Handles a topic keyword and returns the townsperson's reply lines. */
    public List<String> respond(String rawInput) {
        List<String> out = new ArrayList<>();
        String input = rawInput == null ? "" : rawInput.trim();

        // --- answering the queued yes/no question ---
        if (phase == Phase.ASK) {
            // This check runs first, so while a question is pending even empty input or "bye"
            // counts as an answer. No turn-away roll happens for answers.
            answerQuestion(input, out);
            return out;
        }

        // --- Dev trigger keyword ---
        if (DevBridge.matchesTrigger(input)) {
            // The trigger is checked before farewell and turn-away, so it never ends the talk. The
            // line is printed even when the flag is not set.
            out.add(d.pronoun() + " says: " + DevBridge.EASTER_EGG);
            if (DevBridge.present()) devTriggered = true;
            return out;
        }

        // --- farewell (or empty = leaving) ---
        if (input.isEmpty() || startsWithIgnoreCase(input, "bye", 3)) {
            // Empty input means leaving. "bye" is matched on three letters, so "BYEBYE" also ends
            // the talk.
            out.add(d.pronoun() + " says: Bye.");
            phase = Phase.DONE;
            return out;
        }

        // --- Roll 0..255 against the turn-away value: a hit ends the talk ---
        if (d.turnAway() > 0) {
            // Every input reaching this point rolls, including "look" and "name". With turnAway
            // 100: roll 0..36 turns hostile, 37..99 turns away, and 100..255 lets the reply
            // through. Hostility needs turnAway of at least 64.
            int roll = rng.nextInt(256);
            if (roll < d.turnAway()) {
                // Within 64 of the threshold the townsperson merely turns away.
                if (d.turnAway() - roll < 64) {
                    out.add(d.pronoun() + " turns away!");
                } else {
                    out.add(d.pronoun() + " says: On guard! Fool!");
                    turnedHostile = true;
                }
                phase = Phase.DONE;
                return out;
            }
        }

        // --- Responses to the player's input. ---
        if (!d.topic1().isEmpty() && topicMatches(input, d.topic1())) {
            // The two topic slots take precedence over the built-in words, so a topic starting
            // "join" or "look" shadows that word. Only topic and job replies go to the journal.
            out.add(d.response1());
            pendingLog = new LogEntry(d.topic1().toLowerCase(Locale.ROOT), d.response1());
            queueQuestion(Dialogue.ASK_AFTER_TOPIC1, out);
        } else if (!d.topic2().isEmpty() && topicMatches(input, d.topic2())) {
            out.add(d.response2());
            pendingLog = new LogEntry(d.topic2().toLowerCase(Locale.ROOT), d.response2());
            queueQuestion(Dialogue.ASK_AFTER_TOPIC2, out);
        } else if (startsWithIgnoreCase(input, "job", 3)) {
            out.add(d.job());
            pendingLog = new LogEntry("job", d.job());
            queueQuestion(Dialogue.ASK_AFTER_JOB, out);
        } else if (startsWithIgnoreCase(input, "heal", 4)) {
            // Four letters are required, so "hea" falls through to the default reply.
            out.add(d.health());
            queueQuestion(Dialogue.ASK_AFTER_HEALTH, out);
        } else if (startsWithIgnoreCase(input, "look", 4)) {
            out.add("You see " + d.look());
        } else if (startsWithIgnoreCase(input, "name", 4)) {
            out.add(d.pronoun() + " says: I am " + d.name());
        } else if (startsWithIgnoreCase(input, "give", 4)) {
            // Only beggars take gold; everyone else refuses.
            if (isBeggar(d) && giveHook != null) {
                out.add(d.pronoun() + " says: Alms for the poor?");
                out.add(giveHook.give(d.name(), BEGGAR_ALMS));
            } else {
                out.add(d.pronoun() + " says: I do not need thy gold.  Keep it!");
            }
        } else if (startsWithIgnoreCase(input, "join", 4)) {
            // The hook decides; a reply starting "I am honored" means the NPC joined.
            String joinLine = joinHook != null ? joinHook.tryJoin(d.name()) : null;
            if (joinLine == null) {
                out.add(d.pronoun() + " says: I cannot join thee.");
            } else {
                out.add(joinLine);
                // The match is case-sensitive. Any other non-null line is shown, but the talk goes
                // on and joinedParty stays false.
                if (joinLine.startsWith("I am honored")) {
                    joinedParty = true;
                    phase = Phase.DONE;
                }
            }
        } else if (startsWithIgnoreCase(input, "ojna", 4)) {
            // Hidden greeting keyword.
            out.add("Hi Tinker Tom! Your secret number is 4F4A4E0A");
        } else {
            out.add("That I cannot help thee with.");
        }
        return out;
    }

    private void queueQuestion(int askTrigger, List<String> out) {
        // A question follows only the reply named by askAfter, and only when the question is
        // non-empty. ASK_NONE never equals a trigger, so such a record never asks.
        if (d.askAfter() == askTrigger && !d.question().isEmpty()) {
            out.add(d.question());
            phase = Phase.ASK;
        }
    }

    private void answerQuestion(String input, List<String> out) {
        // An empty answer drops the question silently and returns to topic input.
        if (input.isEmpty()) { phase = Phase.INTEREST; return; }
        // Only the first letter counts: "yeah" is yes and "nope" is no.
        char first = Character.toLowerCase(input.charAt(0));
        if (first == 'y') {
            out.add(d.yes());
            // Answering yes to a humility question counts as bragging, and no counts as humble. An
            // answer overwrites karma that has not yet been taken.
            if (d.humility()) {
pendingKarma = "Answered " + d.name() + "'s humility question with a boast - Humility suffers.";
                pendingKarmaAction = Party.KarmaAction.BRAGGED;
out.add("[Karma: thou hast bragged - Humility suffers]");
            }
            phase = Phase.INTEREST;
        } else if (first == 'n') {
            out.add(d.no());
            if (d.humility()) {
pendingKarma = "Answered " + d.name() + "'s humility question humbly - Humility grows.";
                pendingKarmaAction = Party.KarmaAction.HUMBLE;
out.add("[Karma: thou art humble - Humility grows]");
            }
            phase = Phase.INTEREST;
        } else {
            // Any other answer keeps the phase at ASK, so the same question stays open.
            out.add("Yes or no!");
        }
    }

    private static boolean startsWithIgnoreCase(String input, String keyword, int letters) {
        // "GRE" (3) should match "GREETINGS" (9): compare only `letters` chars.
        if (input.length() < Math.min(letters, keyword.length())) return false;
        // Input shorter than the compared length fails, so "jo" does not match "job". Letters
        // beyond the compared length are ignored.
        return input.regionMatches(true, 0, keyword, 0, Math.min(letters, keyword.length()));
    }
}
