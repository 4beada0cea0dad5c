package com.soldelio.u4refurb.data;

import java.util.Locale;

/**
 * Tavern gossip topics. Each settlement's tavern starts at its own index into
 * the shared topic table, so it can tell only the topics from there on;
 * settlements without an entry tell nothing.
 */
public final class TavernGossip {

    /** One gossip topic: the keyword, its minimum tip, and the rumor string. */
    public record Topic(String keyword, int minTip, String rumor) {}

    /** The shared topic table. */
    public static final Topic[] TOPICS = {
            new Topic("black stone", 20, "Ah, the Black Stone. Yes I've heard of it. But, the only one who knows where it lies is the wizard Merlin."),
            new Topic("sextant", 30, "For navigation a Sextant is vital... Ask for item \"D\" in the Guild shops!"),
            new Topic("white stone", 10, "Now let me see... Yes it was the old Hermit... Sloven! He is tough to find, lives near Lock Lake I hear."),
            new Topic("mandrake", 40, "The last person I knew that had any Mandrake was an old alchemist named Calumny."),
            new Topic("skull", 99, "If thou must know of that evilest of all things... find the beggar Jude. He is very very poor!"),
            new Topic("nightshade", 25, "Of Nightshade I know but this... Seek out Virgil or thou shalt miss! Try in Trinsic!"),
    };

    /** The first topic index a settlement's tavern can tell. */
    private static int startIndexFor(String settlement) {
        return switch (settlement) {
            case "Britain" -> 0;
            case "Jhelom" -> 1;
            case "Trinsic" -> 2;
            case "Paws" -> 3;
            case "Buccaneers Den" -> 4;
            case "Vesper" -> 5;
            // Starting at TOPICS.length leaves both loops empty, so match returns null and
            // topicList reports nothing.
            default -> TOPICS.length;   // other taverns say nothing
        };
    }

    private TavernGossip() {}

    /**
     * The topic matched by typed input, or null. Input matches when it starts
     * with the keyword, is a prefix of the keyword, or equals the keyword's
     * first word.
     */
    public static Topic match(String settlement, String input) {
        if (input == null) return null;
        String in = input.trim().toLowerCase(Locale.ROOT);
        // Needed because every keyword starts with "", so empty input would match the first topic.
        if (in.isEmpty()) return null;
        // Topics are tried in table order and the first hit wins: in Britain "s" matches "sextant"
        // before "skull".
        for (int i = startIndexFor(settlement); i < TOPICS.length; i++) {
            String kw = TOPICS[i].keyword();
            // e.g. "black" matches through kw.startsWith, and "sextant please" through
            // in.startsWith.
            if (in.startsWith(kw) || kw.startsWith(in) || kw.split(" ")[0].equals(in)) return TOPICS[i];
        }
        return null;
    }

    /** Comma-separated list of what this tavern can be asked about. */
    public static String topicList(String settlement) {
        StringBuilder sb = new StringBuilder();
        for (int i = startIndexFor(settlement); i < TOPICS.length; i++) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(TOPICS[i].keyword());
        }
        return sb.length() == 0 ? "(nothing worth telling)" : sb.toString();
    }
}
