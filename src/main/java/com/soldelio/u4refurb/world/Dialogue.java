package com.soldelio.u4refurb.world;

/**
 * One NPC talk record.  Keyword responses live in two topic slots; after the
 * reply selected by {@link #askAfter} the NPC asks a yes/no
 * {@link #question} whose yes/no lines continue the conversation.
 */
public record Dialogue(
        String name,
        String pronoun,
        String look,
        String job,
        String health,
        String response1,
        String response2,
        String question,
        String yes,
        String no,
        String topic1,
        String topic2,
        int askAfter,
        boolean humility,
        /** On each response the townsperson rolls 0..255 and turns away or
         *  turns hostile if below this. */
        int turnAway) {

    /**
     * askAfter is compared against these values. 0, or any value outside 3..6, means no question
     * follows.
     */
    public static final int ASK_NONE = 0;
    public static final int ASK_AFTER_JOB = 3;
    public static final int ASK_AFTER_HEALTH = 4;
    public static final int ASK_AFTER_TOPIC1 = 5;
    public static final int ASK_AFTER_TOPIC2 = 6;

    /**
     * A record with a null or empty name is unusable.
     */
    public boolean isUsable() { return name != null && !name.isEmpty(); }
}
